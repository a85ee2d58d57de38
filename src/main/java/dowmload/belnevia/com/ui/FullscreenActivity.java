/*
 * Plays a video from the intent's url extra full screen and lets the user control it by touch.
 * initViews, called once from onCreate, reads the url, hash, title, from and cookie extras and
 * wires the buttons, player callbacks and touch listener. It then starts playback and the
 * one-second progressHandler loop, which refreshes the time labels and bars until onDestroy clears
 * its messages. Drags on the video are routed by where they start to adjustBrightness,
 * adjustVolume or adjustProgress, which preview the change in tipLayout while moving and apply it
 * on release. Side buttons record the item through App and either enqueue a system download or
 * copy the hash to the clipboard.
 */
package dowmload.belnevia.com.ui;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.util.MessageUtils;
import app.download.util.StringUtils;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.belnevia.dowmload.R;
import com.belnevia.download.App;
import com.belnevia.download.AppPaths;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FullscreenActivity extends BaseActivity {
    private BDCloudVideoView videoView;
    private View readingView;
    private View bufferView;
    private View topView;
    private View bottomView;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    /**
     * Holds at most one preview child during a gesture: the adjust methods add a layout only when
     * it is empty, and onTouch empties it on press and on release.
     */
    private ViewGroup tipLayout;
    private View startView;
    /**
     * Inflated lazily by getProgressLayout and reused for every seek gesture.
     */
    private View progressLayout;
    /**
     * Inflated lazily by getChangedLayout and shared by the volume and brightness previews, which
     * set different maxima on its bar.
     */
    private View changedLayout;
    private DownloadManager downloadManager;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Self-rescheduling refresher on the main looper, so it may touch views. Each message reads
     * position and duration, updates both time labels and the bars' maximum, and posts the next
     * message one second later. The loop runs from the first send in initViews until onDestroy
     * clears the queue.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int position = videoView.getCurrentPosition();
            int duration = videoView.getDuration();

            TextView currentTv = (TextView) findViewById(R.id.current_id);
            TextView totalTv = (TextView) findViewById(R.id.total_id);
            setTimeText(currentTv, position);
            setTimeText(totalTv, duration);

            progressBar.setMax(duration);
            seekBar.setMax(duration);
            // Progress moves only while playing, so while paused the bars keep whatever the user
            // last dragged them to.
            if (videoView.isPlaying()) {
                progressBar.setProgress(position);
                seekBar.setProgress(position);
            }
            progressHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    /**
     * Brightness moves one percent for every 10 pixels of vertical drag, with an upward drag
     * brightening. The start value comes from screenBrightness, or from the system setting while
     * the window follows it (screenBrightness -1). Starting from 0.5, a 300 px upward drag gives
     * 50 + 30 = 80.
     */
    private void adjustBrightness(int deltaX, int deltaY, float originY, boolean isFinished) {
        int threshold = deltaY / 10;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // originY is on the window's 0..1 scale, so multiplying by 100 puts it on the same percent
        // scale as threshold.
        int delta = (int) (originY * 100);
        delta = -threshold + delta;
        if (delta <= 0) {
            delta = 0;
        }
        if (delta >= 100) {
            delta = 100;
        }
        // Only the release changes the window; while moving, just the preview shows the percent,
        // so the screen stays as it was until the finger lifts.
        if (isFinished) {
            lp.screenBrightness = delta / 100f;
            getWindow().setAttributes(lp);
        } else {
            // The max of 100 is set only when the shared layout is added, which happens once per
            // gesture because onTouch empties tipLayout at press.
            if (tipLayout.getChildCount() == 0) {
                tipLayout.addView(getChangedLayout());
                ((ProgressBar) getChangedLayout().findViewById(R.id.volume_progressbar)).setMax(100);
            }
            ((ImageView) getChangedLayout().findViewById(R.id.volume_image_tip)).setImageDrawable(getResources().getDrawable(R.drawable.jc_brightness_video));
            ((ProgressBar) getChangedLayout().findViewById(R.id.volume_progressbar)).setProgress(delta);
            ((TextView) getChangedLayout().findViewById(R.id.tv_volume)).setText(String.valueOf(delta));
        }
    }

    /**
     * Maps a vertical drag to the music-stream volume, one step per 30 px with an upward drag
     * raising it, clamped to 0..stream max. With max 15 and a start of 7, a 150 px upward drag
     * gives threshold -5 and 7 + 5 = 12, while 300 px up gives 17, clamped to 15.
     */
    private void adjustVolume(int deltaX, int deltaY, int originY, boolean isFinished) {
        int threshold = deltaY / 30;

        int max = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int delta = -threshold + originY;
        if (delta <= 0) {
            delta = 0;
        }
        if (delta >= max) {
            delta = max;
        }
        if (isFinished) {
            // Flags of 0 set the volume without showing the system volume panel, so the in-app
            // preview is the only feedback.
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, delta, 0);
        } else {
            if (tipLayout.getChildCount() == 0) {
                tipLayout.addView(getChangedLayout());
                ((ProgressBar) getChangedLayout().findViewById(R.id.volume_progressbar)).setMax(max);
            }
            ((ImageView) getChangedLayout().findViewById(R.id.volume_image_tip)).setImageDrawable(getResources().getDrawable(R.drawable.jc_volume_icon));
            ((ProgressBar) getChangedLayout().findViewById(R.id.volume_progressbar)).setProgress(delta);
            ((TextView) getChangedLayout().findViewById(R.id.tv_volume)).setText(String.valueOf(delta));
        }
    }

    private void setTimeText(TextView textView, int time) {
        textView.setText(formatTime(time));
    }

    /**
     * Formats milliseconds as mm:ss, truncating to whole seconds, and never folds minutes into
     * hours. 9500 gives 00:09, 75000 gives 01:15, and 3725000 gives 62:05.
     */
    private String formatTime(int time) {
        String text;
        if (time < 60 * 1000) {
            if (time < 10 * 1000) {
                text = "00:0" + (time / 1000);
            } else {
                text = "00:" + (time / 1000);
            }
        } else {
            int minute = time / (60 * 1000);
            int second = (time % (60 * 1000)) / 1000;

            text = minute < 10 ? ("0" + minute) : ("" + minute);
            text += ":";
            text += second < 10 ? ("0" + second) : ("" + second);
        }
        return text;
    }

    /**
     * Seeks one second per 2 px of horizontal drag, relative to the position captured at press.
     * From 60000 ms, a 100 px rightward drag gives delta 50 and a target of 110000, previewed as
     * 01:50/ with 50 in the delta label, and sought to only when isFinished.
     */
    private void adjustProgress(int deltaX, int deltaY, int originX, boolean isFinished) {
        int delta = deltaX / 2;
        if (isFinished) {
            videoView.seekTo(originX + delta * 1000);
        } else {
            if (tipLayout.getChildCount() == 0) {
                tipLayout.addView(getProgressLayout());
                ((ProgressBar) getProgressLayout().findViewById(R.id.duration_progressbar)).setMax(videoView.getDuration());
            }
            // A delta of zero would show the backward icon, but onTouch calls here only after more
            // than 30 px, so delta is always at least 15 in size.
            if (delta > 0) {
                ((ImageView) getProgressLayout().findViewById(R.id.duration_image_tip)).setImageDrawable(getResources().getDrawable(R.drawable.jc_forward_icon));
            } else {
                ((ImageView) getProgressLayout().findViewById(R.id.duration_image_tip)).setImageDrawable(getResources().getDrawable(R.drawable.jc_backward_icon));
            }

            ProgressBar progressBar = (ProgressBar) getProgressLayout().findViewById(R.id.duration_progressbar);
            progressBar.setProgress(originX + delta * 1000);

            TextView currentTv = (TextView) getProgressLayout().findViewById(R.id.tv_current);
            currentTv.setText(formatTime(originX + delta * 1000) + "/");

            TextView totalTv = (TextView) getProgressLayout().findViewById(R.id.tv_duration);
            totalTv.setText(formatTime(videoView.getDuration()));

            TextView deltaTv = (TextView) getProgressLayout().findViewById(R.id.tv_delta);
            deltaTv.setText(delta + "秒");
        }
    }

    private int screenWidth = 0;

    /**
     * The width is read on first use and cached for the activity's life; 0 means it has not been
     * read yet.
     */
    private int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        }
        return screenWidth;
    }

    private void hideReadingView() {
        readingView.setVisibility(View.GONE);
    }

    private void showReadingView() {
        readingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews looks its views up by id, so the content view must be set first.
        setContentView(R.layout.activity_fullscreen);

        hideSystemUi();
        initViews();
        // The result is RESULT_OK however the activity ends, since none of the shown paths change
        // it.
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the queue stops the one-second loop, which would otherwise keep reposting
        // itself and reading the views of a destroyed activity.
        progressHandler.removeCallbacksAndMessages(null);
        videoView.c();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    public View getProgressLayout() {
        if (progressLayout == null) {
            progressLayout = View.inflate(getActivity(), R.layout.video_progress, null);
        }

        return progressLayout;
    }

    public View getChangedLayout() {
        if (changedLayout == null) {
            changedLayout = View.inflate(getActivity(), R.layout.video_changed, null);
        }

        return changedLayout;
    }

    public AudioManager getAudioManager() {
        return (AudioManager) getActivity().getSystemService(AUDIO_SERVICE);
    }

    public void initViews() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final String url = getIntent().getStringExtra("url");
        final String hash = getIntent().getStringExtra("hash");
        final String title = getIntent().getStringExtra("title");
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // History is recorded only when a non-empty hash was passed.
        if (hash != null && !TextUtils.isEmpty(hash)) {
            App.saveHistory(hash, title);
        }
        findViewById(R.id.live_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favourite stores the hash extracted from url, not the hash extra.
                App.saveLive(StringUtils.extractHash(url), title);
                MessageUtils.showSnackbar(FullscreenActivity.this, "收藏成功");
            }
        });
        findViewById(R.id.down_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A nonzero from extra enqueues a system download of url; otherwise the hash extra
                // is copied to the clipboard and nothing is downloaded here.
                int from = getIntent().getIntExtra("from", 0);
                if (from != 0) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    // With hash abc and title clip.mp4, the file lands at videoDir/abc/clip.mp4.
                    request.setDestinationUri(Uri.fromFile(new File(AppPaths.videoDir + "/" + hash + "/" + title)));
                    request.setVisibleInDownloadsUi(true);
                    request.setTitle(title);
                    request.setDescription("正在下载");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);
                    MessageUtils.showSnackbar(FullscreenActivity.this, "添加下载");
                } else {
                    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(hash);
                    MessageUtils.showSnackbar(FullscreenActivity.this, "已复制链接，请到首页下载!");
                }
            }
        });
        videoView = (BDCloudVideoView) findViewById(R.id.xxx);
        videoView.setVideoScalingMode(1);
        videoView.a(false);
        readingView = findViewById(R.id.video_reading);
        bufferView = findViewById(R.id.video_buffer);
        topView = findViewById(R.id.video_top);
        bottomView = findViewById(R.id.video_bottom);
        progressBar = (ProgressBar) findViewById(R.id.progress_id);
        seekBar = (SeekBar) findViewById(R.id.seek_idc);
        tipLayout = (ViewGroup) findViewById(R.id.video_tip);
        startView = findViewById(R.id.video_start);
        topView.findViewById(R.id.back_id).setOnClickListener(backClickListener);
        TextView titleTv = (TextView) topView.findViewById(R.id.title_id);
        titleTv.setText(title);
        videoView.setVideoPath(url);
        videoView.start();

        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!videoView.isPlaying()) {
                    videoView.start();
                    ((ImageView) startView.findViewById(R.id.start_id)).setImageDrawable(getResources().getDrawable(R.drawable.jc_pause_pressed));
                } else {
                    videoView.pause();
                    ((ImageView) startView.findViewById(R.id.start_id)).setImageDrawable(getResources().getDrawable(R.drawable.jc_play_normal));
                }
            }
        });
        // Starts the refresh loop; each tick schedules the next.
        progressHandler.sendEmptyMessageDelayed(0, 1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The refresh loop's setProgress also lands here, with fromUser false. Seeking
                // only on user changes keeps that loop from re-seeking playback every second.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
                readingView.setVisibility(View.GONE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // Preparation finishing hides the loading view, as the info codes 10001 and 10002
                // do.
                hideReadingView();
            }
        });
        videoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
                TextView tip = (TextView) bufferView.findViewById(R.id.buffer_id);
                tip.setText(percent + "%");
            }
        });
        videoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {

            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Reaching the end closes the player, returning RESULT_OK to the caller.
                finish();
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                // Rendering start shows the loading view, buffering start and end show and hide the
                // buffering view, and 10001 and 10002 hide the loading view. Other codes are
                // ignored but still reported as handled.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        showReadingView();
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        bufferView.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        bufferView.setVisibility(View.GONE);
                        break;
                    case 10001:
                    case 10002:
                        hideReadingView();
                        break;
                }
                return true;
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is synced to the real state first, because playback can start or stop
                // without startView being pressed, as with the start call above.
                if (videoView.isPlaying()) {
                    ((ImageView) startView.findViewById(R.id.start_id)).setImageDrawable(getResources().getDrawable(R.drawable.jc_pause_pressed));
                } else {
                    ((ImageView) startView.findViewById(R.id.start_id)).setImageDrawable(getResources().getDrawable(R.drawable.jc_play_normal));
                }
                // The full controls and the thin progressBar alternate: showing top and bottom
                // hides progressBar and the start button, and the reverse.
                if (topView.getVisibility() == View.VISIBLE) {
                    topView.setVisibility(View.GONE);
                    bottomView.setVisibility(View.GONE);

                    progressBar.setVisibility(View.VISIBLE);
                    startView.setVisibility(View.GONE);
                } else {
                    topView.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);

                    progressBar.setVisibility(View.GONE);
                    startView.setVisibility(View.VISIBLE);
                }
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            // The press coordinates and the position, volume and brightness captured at press.
            // Moves measure from these, so each gesture is relative to its own start.
            private int x;
            private int y;
            private int deltaX;
            private int deltaY;
            private int currentPosition;
            private int currentVolume;
            private float currentBrightness;
            private int gestureMode = 0;
            private static final int SEEKING_PROGRESS = 0;
            private static final int SEEKING_VOLUME = 1;
            private static final int SEEKING_BRIGHTNESS = 2;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each gesture is decided once on ACTION_DOWN by where it starts: the left fifth
                // of the screen changes brightness, the right fifth changes volume, and the middle
                // seeks. deltaX and deltaY start again at 0, so a tap applies nothing.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Emptying the tip makes the next adjust call re-add its layout and reset
                        // the bar's max, which matters because volume and brightness share one
                        // layout with different maxima.
                        tipLayout.removeAllViews();
                        x = (int) event.getRawX();
                        y = (int) event.getRawY();
                        deltaX = deltaY = 0;
                        currentPosition = videoView.getCurrentPosition();
                        currentVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
                        currentBrightness = getWindow().getAttributes().screenBrightness;
                        if (currentBrightness < 0) {
                            // A negative value means the window follows the system, so the system
                            // setting on its 0..255 scale is read instead, with 128 when absent;
                            // 204 becomes 0.8.
                            currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
                        }
                        // With a 1080 px width, x below 216 selects brightness and x above 864
                        // selects volume, while x of exactly 0 or 216 falls through to seeking.
                        if (x > 0 && x < getScreenWidth() / 5) {
                            gestureMode = SEEKING_BRIGHTNESS;
                        } else if (x < getScreenWidth() && x > getScreenWidth() / 5 * 4) {
                            gestureMode = SEEKING_VOLUME;
                        } else {
                            gestureMode = SEEKING_PROGRESS;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        tipLayout.removeAllViews();
                        // Release applies a change only past the same 30 px dead zone used while
                        // moving, on the axis the mode uses, with the deltas left by the last move
                        // event.
                        if (gestureMode == SEEKING_PROGRESS) {
                            if (Math.abs(deltaX) > 30) {
                                adjustProgress(deltaX, deltaY, currentPosition, true);
                            }
                        } else if (gestureMode == SEEKING_VOLUME) {
                            if (Math.abs(deltaY) > 30) {
                                adjustVolume(deltaX, deltaY, currentVolume, true);
                            }
                        } else {
                            if (Math.abs(deltaY) > 30) {
                                adjustBrightness(deltaX, deltaY, currentBrightness, true);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Raw coordinates keep the deltas in screen pixels, matching the
                        // screen-width zones chosen at press.
                        deltaX = (int) event.getRawX() - x;
                        deltaY = (int) event.getRawY() - y;
                        if (gestureMode == SEEKING_PROGRESS) {
                            if (Math.abs(deltaX) > 30) {
                                adjustProgress(deltaX, deltaY, currentPosition, false);
                            }
                        } else if (gestureMode == SEEKING_VOLUME) {
                            if (Math.abs(deltaY) > 30) {
                                adjustVolume(deltaX, deltaY, currentVolume, false);
                            }
                        } else {
                            if (Math.abs(deltaY) > 30) {
                                adjustBrightness(deltaX, deltaY, currentBrightness, false);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the view's own touch handling continue, and that is what
                // delivers taps to the click listener above.
                return false;
            }
        });
        String cookie = getIntent().getStringExtra("cookie");
        // When given, the cookie is passed to the player as a Cookie request header.
        if (cookie != null && !TextUtils.isEmpty(cookie)) {
            final Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", cookie);
            videoView.setHeaders(headers);
        }
    }
}
