/*
 * Shows a full-screen preview of the video whose path arrives under KEY_VIDEO_URL. onCreate builds
 * the layout in code: a black RelativeLayout holding a centred AutoVideoView with a loading label
 * on top. The label is hidden once the player is prepared and playback starts. Tapping the layout
 * closes the screen, and onResume and onPause forward to the view so it can store and restore the
 * playback position.
 */
package com.velrotor.album.component;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotor.album.component.view.AutoVideoView;

public class VelrotorVideoPreviewActivity extends AppCompatActivity {
    /**
     * Extra key the caller fills with the video path; it is read once in onCreate.
     */
    public static final String KEY_VIDEO_URL = "KEY_VIDEO_URL";
    private AutoVideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.BLACK);
        // The root is built in code rather than inflated, so the video view and the loading label
        // are sized and centred only by their LayoutParams.
        setContentView(layout);

        mVideoView = new AutoVideoView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoView.setLayoutParams(params);
        layout.addView(mVideoView);

        //设置视频路径
        String videoUrl = getIntent().getStringExtra(KEY_VIDEO_URL);
        mVideoView.setVideoPath(videoUrl);

        final TextView loadingView = new TextView(this);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(params);
        loadingView.setTextColor(Color.WHITE);
        loadingView.setTextSize(18);
        loadingView.setText("正在努力加载中...");
        layout.addView(loadingView);

        // This replaces the prepared listener that AutoVideoView sets in its constructor, so
        // playback has to be started again here.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.start();
                loadingView.setVisibility(View.GONE);
            }
        });
        // Completion takes no action, and the preview stays open until the user taps it.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback restarts from the stored position only after the first frame has rendered; see
        // AutoVideoView.onResume.
        mVideoView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
