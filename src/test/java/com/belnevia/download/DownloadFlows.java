package com.belnevia.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevia.dowmload.R;

import dowmload.belnevia.com.ui.Main2Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps that the link and download tests share: parse a link, pick files, reach rows of the 下载 tab. */
public abstract class DownloadFlows extends AppTestSupport {
    static final String CITY = "c68149965a11f6daf476b0d5534b65ccd3c6b052";
    static final String JAZZ = "9297a87c6cfdeb588363d6c26fb526ddc95fe4b5";
    static final String OCEAN = "82e17c762a32e2edb624a7075f2b72902478d112";
    static final String SPACE = "e04b9666f3587130044d93281c58c60eee5a32eb";

    /** Types the link on the link tab and taps 解析. */
    static void typeAndParse(Main2Activity main, String link) {
        ((EditText) main.findViewById(R.id.link)).setText(link);
        main.findViewById(R.id.parse).performClick();
    }

    /** Parses the link and returns the file selector that opens. */
    static AlertDialog selector(Main2Activity main, String link) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        typeAndParse(main, link);
        AlertDialog d = waitFor(() -> {
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            return a != before && a != null && a.isShowing() ? a : null;
        });
        assertEquals("选择下载文件", shadowOf(d).getTitle().toString());
        return d;
    }

    /** Switches the bottom navigation to a tab as a tap on it does. */
    static void tab(Main2Activity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parses the link, unticks the given rows of the selector, taps 下载 and waits for the 下载 tab.
     * The 下载 tab is opened once before, so that its first (slow) inflation does not eat into the
     * few seconds that the download runs.
     */
    static void download(Main2Activity main, String link, int... untick) {
        tab(main, R.id.navigation_dashboard);
        tab(main, R.id.navigation_home);
        AlertDialog d = selector(main, link);
        for (int i : untick) {
            d.getListView().performItemClick(null, i, i);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDownloads(main);
    }

    /** Waits until the app has switched to the 下载 tab. */
    static Main2Activity waitForDownloads(Main2Activity main) {
        waitFor(() -> ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId()
                == R.id.navigation_dashboard && main.findViewById(R.id.viewpager) != null && page(main, 1) != null);
        return main;
    }

    /** Page 0 (正在下载) or 1 (下载完成) of the 下载 tab. */
    static ListView page(Main2Activity main, int i) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        return (ListView) pager.getChildAt(i);
    }

    /** The row view at a position, once the list shows it. */
    static View row(ListView list, int position) {
        return waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row and then an item of the ListDialog that opens. */
    static void tapRow(ListView list, int position, int item) {
        list.performItemClick(row(list, position), position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Taps the item of the latest list dialog that has this label. */
    static void clickItem(String label) {
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        d.clickOnItem(Arrays.asList(d.getItems()).indexOf(label));
    }

    /** The first view of a class in a view tree. */
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The latest dialog's button (support AlertDialogs too). */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File videoDir(String hash) {
        return new File(AppPaths.videoDir, hash);
    }

    /** Removes what earlier runs left of a torrent: its download folder and its kept .torrent. */
    static void clean(String hash) throws IOException {
        new File(AppPaths.torrentDir, hash + ".torrent").delete();
        if (videoDir(hash).exists()) {
            try (Stream<java.nio.file.Path> s = Files.walk(videoDir(hash).toPath())) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** The downloaded file has exactly the content of the swarm's file ("folder/name"). */
    static void assertSameAsSwarm(String swarmFile, File downloaded) throws IOException {
        File source = new File(System.getProperty("swarm.dir"), swarmFile);
        assertTrue(downloaded + " missing", downloaded.exists());
        assertEquals(-1L, Files.mismatch(source.toPath(), downloaded.toPath()));
    }
}
