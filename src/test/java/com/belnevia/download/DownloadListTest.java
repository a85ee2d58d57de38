package com.belnevia.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import app.download.util.DbHelper;

import com.belnevia.dowmload.R;

import dowmload.belnevia.com.ui.Main2Activity;
import dowmload.belnevia.com.ui.Main6Activity;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadListTest extends DownloadFlows {

    /**
     * Waits until a row of 正在下载 shows 暂停 (paused) or not; the probe redraws the list as the
     * app's own once-a-second refresh does, so the row never shows a stale state.
     */
    static void waitPaused(ListView running, int position, boolean paused) {
        waitFor(() -> {
            ((BaseAdapter) running.getAdapter()).notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
            return paused == "暂停".equals(text(row(running, position), R.id.l_message));
        });
    }

    /** From a clean start, downloads city.mkv, then lecture.mp4 alone, pausing each: rows 0 and 1 of 正在下载. */
    static ListView cityAndLecturePaused() throws IOException {
        clean(CITY);
        clean(SPACE);
        Main2Activity main = launch();
        download(main, "magnet:?xt=urn:btih:" + CITY);
        main.findViewById(R.id.stopall).performClick();
        waitPaused(page(main, 0), 0, true);
        download(main, "magnet:?xt=urn:btih:" + SPACE, 1, 2);
        main.findViewById(R.id.stopall).performClick();
        ListView running = page(main, 0);
        waitPaused(running, 1, true);
        return running;
    }

    // Job: 全部暂停 / 继续/暂停 stop a running row, 继续/暂停 / 全部开始 go on from where the file stopped,
    // and a restart of the app resumes the unfinished row until the file is complete.
    @Test
    public void pauseResumeAndRestart() throws Exception {
        clean(CITY);
        File file = new File(videoDir(CITY), "city.mkv");
        Main2Activity main = launch();
        download(main, "magnet:?xt=urn:btih:" + CITY);
        main.findViewById(R.id.stopall).performClick(); // 全部暂停
        ListView running = page(main, 0);
        waitPaused(running, 0, true);
        long stopped = file.length();
        tapRow(running, 0, 1); // 继续/暂停
        waitPaused(running, 0, false);
        waitFor(() -> file.length() > stopped);
        tapRow(running, 0, 1);
        waitPaused(running, 0, true);
        main.findViewById(R.id.startall).performClick(); // 全部开始
        waitPaused(running, 0, false);
        main.findViewById(R.id.stopall).performClick();
        waitPaused(running, 0, true);
        assertTrue(file.length() < 38214);

        Main2Activity again = launch();
        tab(again, R.id.navigation_dashboard);
        assertEquals(1, page(again, 0).getAdapter().getCount());
        waitFor(() -> page(again, 1).getAdapter().getCount() == 1);
        assertSameAsSwarm("city-timelapse/city.mkv", file);
    }

    // Job: 删除记录 → 保留文件 drops the row and keeps the file; 删除全部 also deletes the file.
    @Test
    public void deleteRecordKeepsOrDeletesFile() throws Exception {
        ListView running = cityAndLecturePaused();

        tapRow(running, 0, 2);
        press(DialogInterface.BUTTON_POSITIVE); // 保留文件
        waitFor(() -> running.getChildCount() == 1);
        assertTrue(new File(videoDir(CITY), "city.mkv").exists());
        assertEquals("lecture.mp4", DbHelper.query("select name from Task", "", ","));

        tapRow(running, 0, 2);
        press(DialogInterface.BUTTON_NEGATIVE); // 删除全部
        waitFor(() -> running.getChildCount() == 0);
        assertFalse(new File(videoDir(SPACE), "lecture.mp4").exists());
        assertTrue(new File(videoDir(CITY), "city.mkv").exists());
        assertEquals("", DbHelper.query("select name from Task", "", ","));
    }

    // Rule: a row that can't go on at the next start (清除缓存 took its .torrent) shows its title.
    @Test
    public void rowThatCannotResumeKeepsItsTitle() throws Exception {
        clean(CITY);
        Main2Activity main = launch();
        download(main, "magnet:?xt=urn:btih:" + CITY);
        main.findViewById(R.id.stopall).performClick();
        waitPaused(page(main, 0), 0, true);
        clean(CITY);
        Main2Activity again = launch();
        tab(again, R.id.navigation_dashboard);
        ListView running = page(again, 0);
        waitPaused(running, 0, true);
        assertEquals("city.mkv", text(row(running, 0), R.id.l_title));
    }

    // Rule: a row's 删除记录 acts on that row's task even after another task finished and left the
    // list while its dialog was open.
    @Test
    public void deleteRecordAfterAnotherTaskFinished() throws Exception {
        ListView running = cityAndLecturePaused();

        running.performItemClick(row(running, 1), 1, 1); // lecture.mp4's dialog
        row(running, 0).findViewById(R.id.l_controller).performClick(); // city.mkv goes on to the end
        waitFor(() -> running.getAdapter().getCount() == 1);
        clickItem("删除记录");
        press(DialogInterface.BUTTON_POSITIVE); // 保留文件
        assertEquals(0, running.getAdapter().getCount());
        assertEquals("city.mkv", DbHelper.query("select name from Task", "", ","));
    }

    // Job: 打开/预览播放(VIP) on a video row, signed out (no VIP), opens the VIP screen.
    @Test
    public void previewWithoutVipOpensVipScreen() throws Exception {
        clean(OCEAN);
        Main2Activity main = launch();
        download(main, "magnet:?xt=urn:btih:" + OCEAN);
        tapRow(page(main, 0), 0, 0);
        assertEquals(Main6Activity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // Jobs: 重命名文件 on a finished row refuses an empty name, then renames the file and its Task row;
    // 打开/播放 hands a file that is not a video to the system, or nothing once the file is gone.
    @Test
    public void renameAndOpenFinishedFile() throws Exception {
        clean(JAZZ);
        Main2Activity main = launch();
        download(main, "magnet:?xt=urn:btih:" + JAZZ);
        ListView finished = page(main, 1);
        waitFor(() -> finished.getChildCount() == 3);
        int pos = 0;
        while (!text(row(finished, pos), R.id.l_title).equals("track1.mp3")) {
            pos++;
        }
        String taskId = DbHelper.query("select taskId from Task where name='track1.mp3'", "", "");
        File old = new File(videoDir(JAZZ), "track1.mp3");

        tapRow(finished, pos, 1);
        EditText name = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals("track1.mp3", name.getText().toString());
        name.setText(" ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("名称不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(old.exists());

        tapRow(finished, pos, 1);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("song.mp3");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(old.exists());
        assertSameAsSwarm("jazz-session/track1.mp3", new File(videoDir(JAZZ), "song.mp3"));
        int at = pos;
        waitFor(() -> text(row(finished, at), R.id.l_title).equals("song.mp3"));
        assertEquals("song.mp3", DbHelper.query("select name from Task where taskId='" + taskId + "'", "", ""));

        tapRow(finished, pos, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        assertTrue(new File(videoDir(JAZZ), "song.mp3").delete());
        tapRow(finished, pos, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
