/*
 * Drives the Me tab of Main2Activity through its two grids and checks what each item does. A
 * share-locked item asks for a share that never completes, unlocked items open a chooser, view
 * intents or AboutActivity, and the update item only shows a toast. tap finds an item by its
 * title, clicks it and drains the main looper, and opened then reads the activity that the click
 * started. Tests that need unlocked items write the "share" flag into the "Config" preferences
 * before launch.
 */
package com.belnevia.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevia.dowmload.R;
import com.belnevia.download.model.SessionStore;

import dowmload.belnevia.com.ui.AboutActivity;
import dowmload.belnevia.com.ui.Main2Activity;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belnevia.download.AccountTest.meTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the Me tab's grids. */
public class MeTabTest extends AppTestSupport {

    /** Taps the grid item with this title, as a user would. */
    static void tap(Main2Activity main, String title) {
        // Both grids are searched in turn, but only their laid-out children, so an item scrolled
        // out of view counts as missing.
        for (int id : new int[]{R.id.grid, R.id.grid2}) {
            GridView grid = (GridView) main.findViewById(id);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View item = grid.getChildAt(i);
                if (title.equals(((TextView) item.findViewById(R.id.title)).getText().toString())) {
                    // The click passes the adapter position from getPositionForView and the child
                    // index as the id, as a real tap on a grid item would.
                    grid.performItemClick(item, grid.getPositionForView(item), i);
                    // Idling runs the work the click posted to the main looper, so dialogs, toasts
                    // and started activities are in place when tap returns.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        fail("no item " + title);
    }

    private Intent opened(Main2Activity main) {
        // Takes the started intent off Robolectric's queue, so each call sees a later start; null
        // means the last tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private Main2Activity unlocked() {
        // commit writes synchronously, so the flag is stored before launch builds the tab.
        app.getSharedPreferences("Config", 0).edit().putString("share", "true").commit();
        return meTab(launch());
    }

    // Job: a share-locked item asks for a share; the QQ share never completes, so nothing unlocks.
    @Test
    public void lockedItemShareStaysUnconfirmed() {
        Main2Activity main = meTab(launch());
        tap(main, "我的收藏");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts the share; here the share reports cancellation, which the
        // awaited toast shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "分享取消".equals(ShadowToast.getTextOfLatestToast()));
        // An unset preference reads as "" and 0, so these check that nothing was recorded for the
        // cancelled share.
        assertEquals("", main.getStringPref("share"));
        assertEquals(0, main.getIntPref("shareCount"));
        assertNull(opened(main));
    }

    // Job: 分享大白 opens the system chooser with the app's address.
    @Test
    public void shareAppOpensChooser() {
        Main2Activity main = meTab(launch());
        tap(main, "分享大白");
        Intent chooser = opened(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://download.example/app/"));
    }

    // Job: 加入QQ群 opens QQ with the group key that the start-up update check brought.
    @Test
    public void joinQqGroupUsesKeyFromUpdateCheck() throws Exception {
        Properties update = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/replacement/update.properties")) {
            update.load(in);
        }
        // Clearing the key first means the wait below can only end once this launch's update check
        // has stored a new one.
        SessionStore.setQqGroupKey("");
        Main2Activity main = meTab(launch());
        waitFor(() -> !SessionStore.getQqGroupKey().isEmpty());
        tap(main, "加入QQ群");
        Intent qq = opened(main);
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        assertTrue(qq.getDataString(), qq.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        // "%26k%3D" is the URL-encoded "&k=", so the key from the stub update file must end the
        // encoded address as its last query parameter.
        assertTrue(qq.getDataString().endsWith("%26k%3D" + update.getProperty("qqKey")));
    }

    // Job: 磁力导航, unlocked (as two completed shares leave it), offers the engines and opens the chosen one.
    @Test
    public void magnetNavigationOpensChosenEngine() {
        Main2Activity main = unlocked();
        tap(main, "磁力导航");
        ListView engines = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Five engines are offered; index 1 is the one clicked, and its address is what the view
        // intent must carry.
        assertEquals(5, engines.getAdapter().getCount());
        assertEquals("magnet搜", engines.getAdapter().getItem(1));
        engines.performItemClick(engines.getChildAt(1), 1, 1);
        Intent view = opened(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://magnet.so/", view.getDataString());
    }

    // Job: 磁力转种子, unlocked, opens its site.
    @Test
    public void magnetToTorrentOpensSite() {
        Main2Activity main = unlocked();
        tap(main, "磁力转种子");
        assertEquals("http://www.torrent.org.cn/", opened(main).getDataString());
    }

    // Job: 检查更新 says there is no newer version (the service offers the app's own versionCode).
    @Test
    public void checkUpdateSaysLatest() {
        Main2Activity main = meTab(launch());
        tap(main, "检查更新");
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // No dialog at all may appear when the offered versionCode equals the app's own.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Job: 关于我们 opens AboutActivity with the app's version and the usage agreement.
    @Test
    public void aboutShowsVersion() {
        Main2Activity main = meTab(launch());
        tap(main, "关于我们");
        Intent about = opened(main);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Robolectric records the start but does not run it, so AboutActivity is built here from
        // the captured intent in order to read its text.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String text = screenText(screen.getWindow().getDecorView());
        assertTrue(text, text.contains("版本 1.0") && text.contains(app.getString(R.string.app_name))
                && text.contains(app.getString(R.string.agreement)));
    }
}
