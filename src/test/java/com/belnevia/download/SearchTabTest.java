/*
 * Exercises the search tab of Main2Activity together with Main3Activity, the screen that takes the
 * keyword and the chosen site. search plays the whole round trip: the tap on the tab's search
 * entry is captured as a start-for-result, and Main3Activity is built from that intent, filled in
 * and confirmed. Its result code and intent are then handed back to the main screen, which loads
 * the list. Results are read from the list's laid-out rows, and pull imitates the refresh layout's
 * pull-up and pull-down gestures for paging.
 */
package com.belnevia.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevia.dowmload.R;
import com.belnevia.download.model.UserInfo;

import dowmload.belnevia.com.ui.LoginActivity;
import dowmload.belnevia.com.ui.Main2Activity;
import dowmload.belnevia.com.ui.Main3Activity;
import dowmload.belnevia.com.ui.Main6Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTabTest extends AppTestSupport {
    /**
     * Info hash of the ocean-documentary entry; the magnet that the link tab must show is built
     * from it.
     */
    private static final String OCEAN = "82e17c762a32e2edb624a7075f2b72902478d112";

    // Search job, each of the four sites (check1..4): a matching keyword lists the entry with its size,
    // a keyword without match shows the empty view.
    @Test
    public void eachSiteListsMatchesOrShowsEmpty() {
        Main2Activity main = searchTab();
        ListView list = (ListView) main.findViewById(R.id.list);
        View empty = main.findViewById(R.id.empty);
        // Sites are numbered 1 to 4 to match the check1 to check4 buttons, which search picks by
        // site - 1.
        for (int site = 1; site <= 4; site++) {
            search(main, site, "OCEAN");
            waitFor(() -> list.getChildCount() == 1);
            // The single row must show the entry's title and its size, and the empty view stays
            // hidden while the list has rows.
            assertEquals("site " + site, "ocean-documentary\n46.24KB\n", screenText(list));
            assertEquals(View.GONE, empty.getVisibility());
            search(main, site, "nothing-like-this");
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals("site " + site, 0, list.getAdapter().getCount());
        }
    }

    // Paging: "e" matches all four torrents (2 a page); pull up appends page 2, pull down shows page 1 again.
    @Test
    public void pullUpLoadsNextPagePullDownStartsAgain() {
        Main2Activity main = searchTab();
        ListView list = (ListView) main.findViewById(R.id.list);
        // Results come two to a page, so the four matches for "e" fill exactly two pages.
        search(main, 2, "e");
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("city-timelapse\njazz-session\n", titles(list));
        // A negative dy drags upward, which loads and appends the next page; the positive drag
        // below reloads from page 1 and drops page 2.
        pull(main.findViewById(R.id.refresh), -200);
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("city-timelapse\njazz-session\nocean-documentary\nspace-lecture\n", titles(list));
        pull(main.findViewById(R.id.refresh), 200);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("city-timelapse\njazz-session\n", titles(list));
    }

    // Tapping a result: the link tab shows its magnet and the torrent's file selector opens.
    @Test
    public void tappingResultFillsLinkTabAndOpensSelector() {
        Main2Activity main = searchTab();
        ListView list = (ListView) main.findViewById(R.id.list);
        search(main, 4, "ocean");
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The tap switches to the link tab, whose views exist only once that fragment is attached,
        // which is why the test waits.
        waitFor(() -> main.findViewById(R.id.link) != null);
        assertEquals("magnet:?xt=urn:btih:" + OCEAN, ((EditText) main.findViewById(R.id.link)).getText().toString());
        // The lambda yields null until the newest dialog is a showing AlertDialog, so the wait
        // ends only when the file selector is open.
        AlertDialog selector = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(2, selector.getListView().getCount());
        assertTrue(selector.getListView().getItemAtPosition(0).toString().startsWith("ocean.mp4"));
    }

    // Main3Activity refuses an empty and a forbidden keyword; its VIP button leads to login or to activation.
    @Test
    public void searchScreenChecksKeywordAndVipButton() {
        Main3Activity search = Robolectric.buildActivity(Main3Activity.class,
                new Intent(app, Main3Activity.class)).setup().get();
        EditText key = (EditText) search.findViewById(R.id.search);
        click(search, "搜索");
        assertEquals("请输入关键词", key.getError().toString());
        // This keyword is refused for its content rather than for being empty, and the screen
        // stays open after both refusals.
        key.setText("看赌博片");
        click(search, "搜索");
        assertEquals("内容含有违规词", key.getError().toString());
        assertFalse(search.isFinishing());

        ShadowActivity shadow = shadowOf(search);
        // With no user signed in, the VIP button opens LoginActivity; once the user is set below,
        // it opens Main6Activity and shows the activation toast instead.
        search.findViewById(R.id.check).performClick();
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        App.setUserInfo(new UserInfo("anna", "pw", "t", true, 0, null));
        search.findViewById(R.id.check).performClick();
        assertEquals(Main6Activity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("请先激活会员！", ShadowToast.getTextOfLatestToast());
    }

    private static Main2Activity searchTab() {
        Main2Activity main = launch();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notifications);
        waitFor(() -> main.findViewById(R.id.refresh) != null);
        return main;
    }

    /** Taps the search entry, types the keyword on the chosen site and hands Main3Activity's result back. */
    private static void search(Main2Activity main, int site, String keyword) {
        main.findViewById(R.id.search).performClick();
        // Robolectric records the request without starting it, so Main3Activity is built from the
        // recorded intent, which keeps it tied to that request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Main3Activity search = Robolectric.buildActivity(Main3Activity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.search)).setText(keyword);
        search.findViewById(new int[]{R.id.check1, R.id.check2, R.id.check3, R.id.check4}[site - 1]).performClick();
        click(search, "搜索");
        // Finishing is how Main3Activity reports an accepted keyword; receiveResult then delivers
        // its result to the main screen as the system would.
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private static void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Only laid-out rows are read, so the titles are those of the rows currently on screen.
     */
    private static String titles(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append('\n');
        }
        return s.toString();
    }

    /** A finger drag of dy pixels across the refresh layout. */
    private static void pull(View layout, int dy) {
        long t = SystemClock.uptimeMillis();
        // An upward pull presses low, at y 300, and a downward one near the top, at y 20.
        int y = dy < 0 ? 300 : 20;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int step = 1; step <= 4; step++) {
            // Four moves of dy/4 each, 20 ms apart: for dy -200 the finger goes 300, 250, 200,
            // 150, 100. Multiplying before dividing keeps each step's integer offset exact.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, 100, y + dy * step / 4, 0));
        }
        // The release lands at y + dy, the position of the last move, 100 ms after the press.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }
}
