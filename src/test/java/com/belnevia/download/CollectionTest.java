/*
 * Drives the Me tab's grid entries through the Main5Activity lists and checks both the screen text
 * and the app's database tables. Each test starts from meTab(), which launches the app and waits
 * for the grid to lay out. open() sets the "share" preference before each tap so that locked items
 * start their screen, then builds that screen from the recorded intent. menu() and add() work the
 * toolbar and the add dialog, and idle the main looper so toasts and list refreshes land before
 * the assertions run.
 */
package com.belnevia.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import app.download.util.DbHelper;

import com.belnevia.dowmload.R;

import dowmload.belnevia.com.ui.Main2Activity;
import dowmload.belnevia.com.ui.Main4Activity;
import dowmload.belnevia.com.ui.Main5Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CollectionTest extends AppTestSupport {
    /**
     * Forty-character hex hashes used as btih values; the lists show them back exactly as saved.
     */
    private static final String OCEAN = "82e17c762a32e2edb624a7075f2b72902478d112";
    private static final String CITY = "c68149965a11f6daf476b0d5534b65ccd3c6b052";

    // 收藏夹 (Me tab, unlocked): the add dialog refuses an empty title and a link without hash,
    // saves two entries; tapping one opens Main4Activity with its magnet.
    @Test
    public void collectionAddsCheckedEntriesAndOpensThem() {
        Main2Activity main = meTab();
        Main5Activity collection = open(main, (GridView) main.findViewById(R.id.grid2), 2);
        add(collection, "海洋纪录片", "magnet:?xt=urn:btih:" + OCEAN);
        // A lone space counts as an empty title, so this entry is refused with a toast and only
        // one entry exists afterwards.
        add(collection, " ", "magnet:?xt=urn:btih:" + CITY);
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        add(collection, "城市", "magnet:?xt=urn:btih:nohash");
        assertEquals("链接不正确", ShadowToast.getTextOfLatestToast());
        // A bare hash without the magnet prefix is accepted, and the list shows it in upper case
        // exactly as typed, as the screenText check below expects.
        add(collection, "城市", CITY.toUpperCase());
        ListView list = (ListView) collection.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("海洋纪录片\n" + OCEAN + "\n城市\n" + CITY.toUpperCase() + "\n", screenText(list));

        // Position 0 is the first saved entry; the "hash" extra carries the full magnet link even
        // though the row shows only the hash.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = shadowOf(collection).getNextStartedActivity();
        assertEquals(Main4Activity.class.getName(), details.getComponent().getClassName());
        assertEquals("magnet:?xt=urn:btih:" + OCEAN, details.getStringExtra("hash"));
        assertEquals("海洋纪录片", details.getStringExtra("title"));
    }

    // 我的收藏 / 我的历史 list what Live / History hold; 删除 empties the list and the table.
    @Test
    public void favouritesAndHistoryListAndDelete() {
        App.saveLive(OCEAN, "ocean-documentary");
        App.saveHistory(CITY, "city-timelapse");
        Main2Activity main = meTab();
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // Indexed by grid position: 0 opens the Live list and 1 the History list; each pair holds
        // the table to query and the list text expected.
        String[][] cases = {{"Live", "ocean-documentary\n" + OCEAN + "\n"}, {"History", "city-timelapse\n" + CITY + "\n"}};
        for (int type = 0; type < 2; type++) {
            Main5Activity screen = open(main, grid, type);
            ListView list = (ListView) screen.findViewById(R.id.list);
            waitFor(() -> list.getChildCount() == 1);
            assertEquals(cases[type][1], screenText(list));
            menu(screen, R.id.delete);
            waitFor(() -> list.getChildCount() == 0);
            // An empty result means the table has no row left, so 删除 clears the table and not only
            // the view.
            assertEquals("", DbHelper.query("select * from " + cases[type][0], ",", ";"));
        }
    }

    // 清除缓存 (Me tab grid item 3) deletes the video and torrent folders; the database still saves and lists.
    @Test
    public void clearCacheEmptiesFoldersKeepsDatabase() throws Exception {
        // One file sits in a subfolder of videoDir and one directly in torrentDir, so the clear is
        // checked on a nested and a flat folder.
        for (String dir : new String[]{AppPaths.videoDir + "/x", AppPaths.torrentDir}) {
            new File(dir).mkdirs();
            Files.write(new File(dir, "f.torrent").toPath(), new byte[]{1});
        }
        Main2Activity main = meTab();
        GridView grid = (GridView) main.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        waitFor(() -> "清理完毕".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(AppPaths.videoDir + "/x/f.torrent").exists());
        assertFalse(new File(AppPaths.torrentDir + "/f.torrent").exists());

        // Saved after the clear, so a listed row shows the database still writes and reads.
        App.saveHistory(OCEAN, "ocean-documentary");
        ListView list = (ListView) open(main, grid, 1).findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("ocean-documentary\n" + OCEAN + "\n", screenText(list));
    }

    private static Main2Activity meTab() {
        Main2Activity main = launch();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_me);
        // Needs more than three children because another test taps child 3, and getChildAt returns
        // null until the grid has laid those children out.
        waitFor(() -> main.findViewById(R.id.grid) != null && ((GridView) main.findViewById(R.id.grid)).getChildCount() > 3);
        return main;
    }

    /** Unlocks as two completed shares would, taps the grid item and opens the screen it starts. */
    private static Main5Activity open(Main2Activity main, GridView grid, int position) {
        // commit() writes synchronously, so the preference is stored before the tap that follows.
        main.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putString("share", "true").commit();
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Robolectric only records the started intent, so the test builds Main5Activity from it
        // itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Main5Activity.class, intent).setup().get();
    }

    private static void menu(Activity screen, int id) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Menu items exist only once the toolbar menu is inflated, so this wait keeps
        // performIdentifierAction from failing early.
        waitFor(() -> toolbar.getMenu().findItem(id) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    /** The add dialog: title field first, link second; its 添加 button is the negative one. */
    private static void add(Main5Activity collection, String title, String link) {
        menu(collection, R.id.add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<TextInputEditText> fields = new ArrayList<>();
        collect(shadowOf(dialog).getView(), fields);
        fields.get(0).setText(title);
        fields.get(1).setText(link);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the posted work so the toast or list update is in place before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The depth-first walk adds fields in layout order, which add() relies on for title first and
     * link second.
     */
    private static void collect(View view, List<TextInputEditText> fields) {
        if (view instanceof TextInputEditText) {
            fields.add((TextInputEditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }
}
