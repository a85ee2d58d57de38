/*
 * Stand-in for BDCloudVideoView of Baidu Cloud's video SDK, which no package registry serves: a plain
 * android.widget.VideoView that passes its MediaPlayer callbacks on to IMediaPlayer listeners.
 */
package com.baidu.cloud.videoplayer.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.baidu.cloud.media.player.IMediaPlayer;

import java.util.Map;

public class BDCloudVideoView extends VideoView implements IMediaPlayer {
    private int scalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    // Set once by the caller before playback; kept, nothing here reads it.
    private boolean option;
    private Uri uri;
    private Map<String, String> headers;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener;
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnInfoListener infoListener;

    public BDCloudVideoView(Context context) {
        super(context);
        init();
    }

    public BDCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setVideoScalingMode(scalingMode);
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        if (bufferingListener != null) {
                            bufferingListener.onBufferingUpdate(BDCloudVideoView.this, percent);
                        }
                    }
                });
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if (seekCompleteListener != null) {
                            seekCompleteListener.onSeekComplete(BDCloudVideoView.this);
                        }
                    }
                });
                if (preparedListener != null) {
                    preparedListener.onPrepared(BDCloudVideoView.this);
                }
            }
        });
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion(BDCloudVideoView.this);
                }
            }
        });
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return infoListener != null && infoListener.onInfo(BDCloudVideoView.this, what, extra);
            }
        });
    }

    /** A MediaPlayer.VIDEO_SCALING_MODE_* value, applied to the player when it is prepared. */
    public void setVideoScalingMode(int mode) {
        scalingMode = mode;
    }

    public void a(boolean on) {
        option = on;
    }

    /** Releases the player (the caller's onDestroy). */
    public void c() {
        stopPlayback();
    }

    @Override
    public void setVideoPath(String path) {
        uri = Uri.parse(path);
        if (headers == null) {
            super.setVideoPath(path);
        } else {
            setVideoURI(uri, headers);
        }
    }

    /** Sends these request headers with the video: reopens the current one with them, and with later ones. */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
        if (uri != null) {
            setVideoURI(uri, headers);
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        bufferingListener = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        infoListener = l;
    }
}
