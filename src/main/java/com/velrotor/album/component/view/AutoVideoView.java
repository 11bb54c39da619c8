/*
 * A VideoView that starts playing as soon as it is prepared and tracks whether a first frame has
 * rendered. The constructor installs prepared, info and error listeners. The info listener sets
 * canPlay, which onResume needs before it will seek to the position onPause saved and restart
 * playback. Detaching from the window stops and suspends playback and clears all four listeners.
 */
package com.velrotor.album.component.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AutoVideoView extends VideoView{

    public AutoVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                start();
            }
        });

        setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The background turns transparent only once frames are being drawn, and canPlay
                // flips here and never back.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                    setBackgroundColor(Color.TRANSPARENT);
                    canPlay = true;
                }
                return true;
            }
        });

        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });

    }

    public AutoVideoView(Context context) {
        this(context, null);
    }

    public AutoVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    // 是否可播放
    private boolean canPlay = false;
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isPlaying()){
            pause();
        }
        // stopPlayback and suspend release the player whenever the view leaves the window, even
        // though the hosting activity's onDestroy does nothing itself.
        stopPlayback();
        suspend();
        setOnErrorListener(null);
        setOnPreparedListener(null);
        setOnInfoListener(null);
        setOnCompletionListener(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // 记录播放停止位置，在Activity的onResume恢复播放
    private int mStopSeek = 0;

    /**
     * 在Activity的onResume方法中恢复播放
     */
    public void onResume(){
        // Before the first frame has rendered, resume does nothing and playback is left to the
        // prepared listener.
        if (!canPlay) return;
        if (!isPlaying()){
            // Example: playback paused at 12340 ms stored 12340, so resume seeks there and starts;
            // if onPause never saved a position, mStopSeek is 0 and playback restarts from the
            // beginning.
            seekTo(mStopSeek);
            start();
        }
    }

    /**
     * 在Activity的onPause方法中保存当前状态
     */
    public void onPause(){
        // Nothing is saved while the video is not playing, so an earlier saved position is kept.
        if (!isPlaying()) return;
        pause();
        // The position is read after pause so it matches the point where playback stopped.
        mStopSeek = getCurrentPosition();
    }

}
