package com.belnevia.download;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.download.util.DbHelper;

import com.belnevia.dowmload.R;

import dowmload.belnevia.com.ui.FullscreenActivity;
import dowmload.belnevia.com.ui.Main4Activity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Main4ActivityTest extends DownloadFlows {

    /** Opens Main4Activity with the intent Main5Activity builds for a collection entry. */
    private Main4Activity open() {
        Intent intent = new Intent(app, Main4Activity.class)
                .putExtra("hash", "magnet:?xt=urn:btih:" + OCEAN).putExtra("title", "海洋");
        return Robolectric.buildActivity(Main4Activity.class, intent).setup().get();
    }

    /** Lets the activity's delayed checks (1 s apart) run. */
    private static void tick() {
        // Each call moves the main looper's clock 250 ms, so four polls cover one 1 s check
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    // Job: the torrent's video files are listed (not its other files); a tap downloads the file
    // and opens FullscreenActivity with the local file once 3 KB are there.
    @Test
    public void tappedVideoDownloadsAndPlays() throws Exception {
        clean(OCEAN);
        Main4Activity screen = open();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Time moves only inside the condition; without tick() the delayed checks never fire and
        // the wait cannot end.
        waitFor(() -> {
            tick();
            return list.getChildCount() > 0;
        });
        // The torrent holds other files too, so one row proves only video files are listed.
        assertEquals(1, list.getCount());
        assertEquals("ocean.mp4", text(row(list, 0), R.id.title));
        list.performItemClick(row(list, 0), 0, 0);
        // Ticking continues until the start happens, which needs at least 3 KB on disk.
        Intent play = waitFor(() -> {
            tick();
            return shadowOf(screen).getNextStartedActivity();
        });
        assertEquals(FullscreenActivity.class.getName(), play.getComponent().getClassName());
        File local = new File(play.getStringExtra("url"));
        assertEquals(new File(videoDir(OCEAN), "0/ocean.mp4"), local);
        assertTrue(local.length() >= 3 * 1024);
        assertEquals("ocean.mp4", play.getStringExtra("title"));
    }

    // Job: the toolbar's 收藏 saves the torrent's hash and title to the Live table.
    @Test
    public void favouriteSavesToLive() {
        Main4Activity screen = open();
        TextView item = waitFor(() -> find(screen.findViewById(R.id.toolbar),
                android.support.v7.view.menu.ActionMenuItemView.class));
        assertEquals("收藏", item.getText().toString());
        item.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // query joins columns with "|" and rows with ","; a single "hash|title" means exactly one
        // row was saved.
        assertEquals(OCEAN + "|海洋", DbHelper.query("select hash,name from Live", "|", ","));
    }
}
