/*
 * Shows search results in a list and starts each search from the keyword screen's result. Tapping
 * the search text opens Main3Activity for a result. That result comes back through a listener
 * registered on BaseActivity. The listener clears the list and hands the keyword, type and views
 * to SearchTask. Results are maps with hash, title and size keys, which ResultAdapter reads for
 * its rows. A tapped row's hash becomes a magnet link, which is posted on the EventBus after a tab
 * switch.
 */
package com.belnevia.download.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevia.dowmload.R;
import com.belnevia.download.event.TaskEvent;
import com.belnevia.download.network.SearchTask;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import dowmload.belnevia.com.ui.BaseActivity;
import dowmload.belnevia.com.ui.Main3Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The search tab: the keyword comes from Main3Activity, the results from SearchTask; a tapped
 * result goes to the parse tab as a magnet link.
 */
public class SearchFragment extends Fragment {
    /**
     * The result listener matches this request code, so results meant for other screens are
     * ignored.
     */
    private static final int REQUEST_SEARCH = 14276;

    private View rootView;
    private TextView searchText;
    private ListView listView;
    private TwinklingRefreshLayout refreshLayout;
    private View emptyView;
    /**
     * This list is shared by SearchTask and ResultAdapter. Every entry needs the keys "hash",
     * "title" and "size".
     */
    private List<Map<String, String>> results = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only on the first call, and later calls return that same
        // view. This means each fragment instance adds its activity listener only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
            searchText = (TextView) rootView.findViewById(R.id.search);
            listView = (ListView) rootView.findViewById(R.id.list);
            refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refresh);
            emptyView = rootView.findViewById(R.id.empty);
            listView.setAdapter(new ResultAdapter());
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity starts the screen, not the fragment, so the result goes to
                    // BaseActivity and arrives through the listener added below.
                    getActivity().startActivityForResult(new Intent(getActivity(), Main3Activity.class), REQUEST_SEARCH);
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A hash H gives the link "magnet:?xt=urn:btih:H".
                    String magnet = "magnet:?xt=urn:btih:" + results.get(position).get("hash");
                    // Switch tabs first and let the switch happen now: the parse tab needs its
                    // activity to handle the link.
                    EventBus.getDefault().post(new TaskEvent("fragment_to", R.id.navigation_home));
                    getFragmentManager().executePendingTransactions();
                    EventBus.getDefault().post(new TaskEvent("push_hash", magnet));
                }
            });
            ((BaseActivity) getActivity()).addListener(new BaseActivity.OnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != REQUEST_SEARCH || resultCode != Activity.RESULT_OK) {
                        return;
                    }
                    String key = data.getStringExtra("key");
                    searchText.setText(key);
                    // Clearing and refreshing first empties the visible list at once, before the
                    // new search fills it.
                    results.clear();
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    // When the result intent carries no typeViewId, 1 is used instead.
                    new SearchTask().load(getActivity(), listView, refreshLayout, results, key,
                            data.getIntExtra("typeViewId", 1), 0, emptyView);
                }
            });
        }
        return rootView;
    }

    class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's position serves as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is offered. Both text fields are set on every
            // call, so a reused row never shows old values.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.list_item2, null);
            }
            ((TextView) convertView.findViewById(R.id.title)).setText(results.get(position).get("title"));
            ((TextView) convertView.findViewById(R.id.size)).setText(results.get(position).get("size"));
            return convertView;
        }
    }
}
