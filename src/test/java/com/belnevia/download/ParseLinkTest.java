package com.belnevia.download;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import app.download.util.DbHelper;

import com.belnevia.dowmload.R;
import com.belnevia.download.dialog.LoadingDialog;

import dowmload.belnevia.com.ui.Main2Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.Swarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParseLinkTest extends DownloadFlows {

    // Job: a magnet link opens the selector with every file ticked; 下载 lists them on the 下载 tab
    // and they move to 下载完成 with the files on disk.
    @Test
    public void magnetDownloadsToFinishedList() throws Exception {
        clean(JAZZ);
        Main2Activity main = launch();
        AlertDialog d = selector(main, "magnet:?xt=urn:btih:" + JAZZ);
        ListView files = d.getListView();
        // The label is the file name with its size in KB to two decimals.
        assertEquals("cover.jpg (10.53KB)", files.getItemAtPosition(0));
        for (int i = 0; i < 3; i++) {
            assertTrue(files.isItemChecked(i));
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView finished = page(waitForDownloads(main), 1);
        // Both sides are awaited, so rows have left 下载 as well as reached 下载完成.
        waitFor(() -> finished.getAdapter().getCount() == 3 && page(main, 0).getAdapter().getCount() == 0);
        assertEquals("下载完成", text(row(finished, 2), R.id.l_message));
        for (String name : new String[]{"cover.jpg", "track1.mp3", "track2.mp3"}) {
            assertSameAsSwarm("jazz-session/" + name, new File(videoDir(JAZZ), name));
        }
        // One status per Task row, joined by ","; all three files end with status 2.
        assertEquals("2,2,2", DbHelper.query("select status from Task", "", ","));
    }

    // Job: a bare 32-character base32 hash, a thunder:// link wrapping a magnet and an ed2k:// link
    // holding a hash reach the selector.
    @Test
    public void hashAndThunderLinksReachSelector() {
        Main2Activity main = launch();
        AlertDialog d = selector(main, "Y2AUTFS2CH3NV5DWWDKVGS3FZTJ4NMCS"); // city-timelapse
        assertEquals("city.mkv (37.32KB)", d.getListView().getItemAtPosition(0));
        // Closes this selector so the next lookup finds the new one.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The thunder payload wraps the magnet in "AA" and "ZZ", which parsing must strip.
        String wrapped = "AAmagnet:?xt=urn:btih:" + OCEAN + "ZZ";
        d = selector(main, "thunder://" + Base64.getEncoder().encodeToString(wrapped.getBytes()));
        assertEquals("ocean.mp4 (35.95KB)", d.getListView().getItemAtPosition(0));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // ed2k fields: file name, size in bytes, hash. 38214 / 1024 = 37.32, matching the label.
        d = selector(main, "ed2k://|file|city.mkv|38214|" + CITY + "|/");
        assertEquals("city.mkv (37.32KB)", d.getListView().getItemAtPosition(0));
    }

    // Job: a .torrent picked from storage through 选择BT种子 (into a folder) reaches the selector;
    // 下载 keeps a copy in the torrent folder, named by its hash, that resuming reads.
    @Test
    public void torrentFromStorageReachesSelector() throws Exception {
        clean(SPACE);
        File seed = new File(STORAGE, "seeds/space.torrent");
        seed.getParentFile().mkdirs();
        // The picker lists real files, so the torrent's metainfo must exist in storage first.
        Files.write(seed.toPath(), Swarm.byHash(SPACE).metainfo());
        Main2Activity main = launch();
        main.findViewById(R.id.select_bt).performClick();
        // Opens the folder, then picks the file inside it.
        clickItem("seeds/");
        clickItem("space.torrent");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择下载文件", shadowOf(d).getTitle().toString());
        assertEquals("lecture.mp4 (32.33KB)", d.getListView().getItemAtPosition(0));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDownloads(main);
        assertTrue(new File(AppPaths.torrentDir, SPACE + ".torrent").exists());
    }

    // Error paths of parseLink: empty link, agreement unticked, a link of no known kind, an unknown hash,
    // a thunder link that isn't base64.
    @Test
    public void badInputIsRefused() {
        Main2Activity main = launch();
        EditText link = (EditText) main.findViewById(R.id.link);
        CheckBox agree = (CheckBox) main.findViewById(R.id.checkbox);
        // A link of only spaces counts as empty.
        typeAndParse(main, "  ");
        assertEquals("请输入链接", link.getError().toString());
        // Unticks the agreement; the second click below ticks it again.
        agree.performClick();
        typeAndParse(main, "magnet:?xt=urn:btih:" + CITY);
        assertEquals("请阅读并勾选协议", ShadowToast.getTextOfLatestToast());
        agree.performClick();
        typeAndParse(main, "https://example.com/city.mkv");
        assertEquals("请输入正确的链接", link.getError().toString());
        // A well-formed hash no swarm knows: parsing fails, the loading dialog closes and no
        // selector opens.
        typeAndParse(main, "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("解析失败"));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Clears the last toast so the wait below matches only this attempt's.
        ShadowToast.reset();
        typeAndParse(main, "thunder://@@not-base64@@");
        waitFor(() -> "解析失败-1".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }
}
