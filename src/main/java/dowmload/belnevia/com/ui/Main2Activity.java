/*
 * Hosts the main screen, where a bottom navigation bar swaps four fragments, each created once in
 * onCreate, into the root container. Other code can switch tabs by posting a "fragment_to"
 * TaskEvent that carries a menu item id to this EventBus subscriber. When no network is reported,
 * onCreate shows a toast and calls finish. It then tints the bar, shows the parse fragment first
 * and starts an update check, and onDestroy unregisters the activity and two of the fragments from
 * the default bus.
 */
package dowmload.belnevia.com.ui;

import android.app.FragmentTransaction;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import app.download.util.MessageUtils;
import app.download.util.NetworkUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.event.TaskEvent;
import com.belnevia.download.fragment.DownloadListFragment;
import com.belnevia.download.fragment.MeFragment;
import com.belnevia.download.fragment.ParseFragment;
import com.belnevia.download.fragment.SearchFragment;
import com.belnevia.download.network.UpdateChecker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Main2Activity extends BaseActivity
{
    /**
     * Each tab keeps one fragment instance that is made in onCreate and reused on every switch,
     * not rebuilt.
     */
    private ParseFragment parseFragment;
    private SearchFragment searchFragment;
    private DownloadListFragment downloadListFragment;
    private MeFragment meFragment;
    /**
     * Reassigned on every switch, because a FragmentTransaction can be committed only once.
     */
    private FragmentTransaction fragmentTransaction;
    private TextView messageText;
    private BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        if (!NetworkUtils.isConnected(getActivity()))
        {
            MessageUtils.showToast(getActivity(), "请开启网络数据或WIFI！");
            finish();
        }
        EventBus.getDefault().register(this);

        messageText = (TextView) findViewById(R.id.message);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

        // ColorStateList uses the first state set that matches, so checked items take
        // R.color.check and every other item takes R.color.uncheck; the states and colors pair up
        // by index.
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_checked }, // checked
            new int[] { -android.R.attr.state_checked } // unchecked
        };

        int[] colors = new int[] {
            getResources().getColor(R.color.check),
            getResources().getColor(R.color.uncheck)
        };

        ColorStateList itemColors = new ColorStateList(states, colors);
        bottomNavigation.setItemTextColor(itemColors);
        bottomNavigation.setItemIconTintList(itemColors);

        // 创建 fragment
        downloadListFragment = DownloadListFragment.newInstance(getActivity());
        parseFragment = ParseFragment.newInstance(getActivity());
        meFragment = MeFragment.newInstance(getActivity());
        searchFragment = new SearchFragment();
        // The parse tab is the first content shown, before any navigation item is tapped.
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.root, parseFragment);
        fragmentTransaction.commit();

        new UpdateChecker().checkUpdate(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(parseFragment);
        EventBus.getDefault().unregister(meFragment);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
            new BottomNavigationView.OnNavigationItemSelectedListener()
            {
                @Override
                public boolean onNavigationItemSelected(MenuItem item)
                {
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    // An item id not listed here leaves the transaction empty; it is still
                    // committed, and returning true still marks the item as selected.
                    switch (item.getItemId())
                    {
                        case R.id.navigation_home:
                            fragmentTransaction.replace(R.id.root, parseFragment);
                            break;
                        case R.id.navigation_dashboard:
                            fragmentTransaction.replace(R.id.root, downloadListFragment);
                            break;
                        case R.id.navigation_notifications:
                            fragmentTransaction.replace(R.id.root, searchFragment);
                            break;
                        case R.id.navigation_me:
                            fragmentTransaction.replace(R.id.root, meFragment);
                            break;
                    }
                    fragmentTransaction.commit();
                    return true;
                }
            };

    /**
     * 切换事件
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(TaskEvent event)
    {
        // Only "fragment_to" is handled and other event names are ignored; ThreadMode.POSTING runs
        // this on whichever thread posted the event.
        switch (event.getName())
        {
            case "fragment_to":
                    // The event data must be an Integer menu item id, or this cast throws.
                    int id = (int) event.getData();
                    // Selecting an item in code goes through navigationListener just like a tap,
                    // so the matching fragment swap follows.
                    bottomNavigation.setSelectedItemId(id);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // Back sends the whole task to the background instead of finishing, so this activity
            // and its fragments stay alive.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
