/*
 * Plays a local file under the video folder in FullscreenActivity and checks it through the video
 * view's Robolectric shadow. The shadow's listeners stand in for the player's prepare and
 * completion callbacks, and its duration and seek position drive the time labels. Touch events
 * dispatched to the view exercise the seek, volume and brightness gestures. open must run first in
 * each test, because it sets the controller, activity and view fields that the helpers read.
 */
package com.belnevia.download;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.util.DbHelper;

import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.belnevia.dowmload.R;

import dowmload.belnevia.com.ui.FullscreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import static com.belnevia.download.AccountTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the player (FullscreenActivity) on a local video from the download list. */
public class PlayerTest extends AppTestSupport {
    /**
     * Used as the folder name under videoDir and as the key that the History and Live rows and the
     * clipboard text are checked against.
     */
    private static final String HASH = "c68149965a11f6daf476b0d5534b65ccd3c6b052";

    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity player;
    private BDCloudVideoView video;

    private void open() {
        Intent intent = new Intent(app, FullscreenActivity.class)
                .putExtra("url", AppPaths.videoDir + "/" + HASH + "/city.mkv")
                .putExtra("title", "city.mkv").putExtra("hash", HASH);
        controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        player = controller.get();
        video = (BDCloudVideoView) player.findViewById(R.id.xxx);
    }

    private ShadowVideoView shadow() {
        return shadowOf(video);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Reports which drawable resource the play button was given, so the icon is compared by
     * resource id.
     */
    private int icon() {
        return shadowOf(((ImageView) player.findViewById(R.id.start_id)).getDrawable()).getCreatedFromResId();
    }

    private boolean visible(int id) {
        return player.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Job: title, history, play/pause, 收藏, 下载 (copies the hash), bars on tap, closing at the end.
    @Test
    public void playsLocalVideo() {
        open();
        assertEquals("city.mkv", text(R.id.title_id));
        // The History row exists right after setup, so opening the screen records it with no tap.
        assertEquals("city.mkv", DbHelper.query("select name from History where hash='" + HASH + "'", ",", ";"));
        assertTrue(video.isPlaying());
        // Firing the prepared listener by hand stands in for the player finishing its load, after
        // which the loading indicator must be hidden.
        shadow().getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(visible(R.id.video_reading));

        player.findViewById(R.id.video_start).performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.jc_play_normal, icon());
        player.findViewById(R.id.video_start).performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.jc_pause_pressed, icon());

        player.findViewById(R.id.live_id).performClick();
        assertEquals("city.mkv", DbHelper.query("select name from Live where hash='" + HASH + "'", ",", ";"));
        player.findViewById(R.id.down_id).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(HASH, clip.getText().toString());

        // The bars' starting visibility is read, not assumed; each tap must flip the top and
        // bottom bars, while the progress bar takes the opposite state.
        boolean bars = visible(R.id.video_top);
        video.performClick();
        assertEquals(!bars, visible(R.id.video_top));
        assertEquals(!bars, visible(R.id.video_bottom));
        assertEquals(bars, visible(R.id.progress_id));
        video.performClick();
        assertEquals(bars, visible(R.id.video_top));

        // The completion callback alone is enough to close the screen.
        shadow().getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(player.isFinishing());
    }

    // Rule: the time labels (refreshed once a second) read mm:ss, minutes not wrapped into hours;
    // once the screen is closed they are no longer refreshed.
    @Test
    public void timeLabels() {
        open();
        // 3723000 ms is 3723 s, that is 62 minutes and 3 seconds, so the total label must read
        // 62:03 and not wrap into an hour.
        shadow().setDuration(3723000);
        int[] at = {5000, 42000, 65000, 754000};
        String[] shown = {"00:05", "00:42", "01:05", "12:34"};
        for (int i = 0; i < at.length; i++) {
            video.seekTo(at[i]);
            // Each one-second idle lets one refresh run; 754000 ms is 754 s, shown as 12:34.
            idle(1000);
            assertEquals(shown[i], text(R.id.current_id));
        }
        assertEquals("62:03", text(R.id.total_id));
        // After destroy, the seek to 5 s must not reach the label, so it keeps the last value
        // written, 12:34.
        controller.pause().stop().destroy();
        video.seekTo(5000);
        idle(1000);
        assertEquals("12:34", text(R.id.current_id));
    }

    // Rules: a horizontal drag in the middle seeks deltaX/2 seconds with a tip while moving, and a
    // tap after it seeks nothing; a vertical drag on the right fifth sets the music volume, one
    // step per 30 px, and on the left fifth the brightness, starting from the system's.
    @Test
    public void dragSeeksAndSetsVolume() {
        open();
        shadow().setDuration(600000);
        video.seekTo(10000);
        int w = player.getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup tip = (ViewGroup) player.findViewById(R.id.video_tip);
        // A 100 px horizontal drag is 100 / 2 = 50 seconds; from the 10 s position the target is
        // 60 s, shown as 01:00 during the move and applied only on release.
        drag(w / 2, 200, w / 2 + 100, 200);
        assertEquals("50秒", ((TextView) tip.findViewById(R.id.tv_delta)).getText().toString());
        assertEquals("01:00/", ((TextView) tip.findViewById(R.id.tv_current)).getText().toString());
        up(w / 2 + 100, 200);
        assertEquals(60000, video.getCurrentPosition());
        // Releasing empties the tip, and the next tap at the same spot leaves the position at
        // 60000.
        assertEquals(0, tip.getChildCount());
        video.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, w / 2, 200, 0));
        up(w / 2, 200);
        assertEquals(60000, video.getCurrentPosition());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // An x of w - w/10 lies in the right fifth; an upward drag of 150 px is 150 / 30 = 5
        // steps, so volume 7 becomes 12, shown during the move but set on the stream only on
        // release.
        drag(w - w / 10, 300, w - w / 10, 150);
        assertEquals("12", ((TextView) tip.findViewById(R.id.tv_volume)).getText().toString());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        up(w - w / 10, 150);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(60000, video.getCurrentPosition());

        // System brightness 102 on the 0 to 255 scale is the start; a 300 px upward drag in the
        // left fifth shows 70 and, after release, sets the window brightness to 0.7.
        Settings.System.putInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        drag(w / 10, 400, w / 10, 100);
        assertEquals("70", ((TextView) tip.findViewById(R.id.tv_volume)).getText().toString());
        up(w / 10, 100);
        assertEquals(0.7f, player.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /**
     * A drag is a press and a single move with no release, so the tip can be read mid-gesture
     * before up ends it.
     */
    private void drag(int x0, int y0, int x1, int y1) {
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
    }

    private void up(int x, int y) {
        video.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
