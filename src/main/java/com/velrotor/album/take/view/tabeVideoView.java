/*
 * Hosts a camera preview in a frame layout and forwards camera, capture and recording commands to
 * a SurfacePreview, with a recording-time label and a tap-focus circle drawn over it. initSubView
 * must run first: it creates the preview and label, wires the touch listener and opens the camera,
 * and most other methods use the preview or label without a null check. While recording, a
 * runnable on a TimeTaskHandler ticks once a second, reports the count through VelrotorTakeManager
 * and redraws the label. stopRecordAction cancels the runnable and resets both the count and the
 * text.
 */
package com.velrotor.album.take.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrotor.album.component.view.FocusCirceView;
import com.velrotor.album.take.TimeTaskHandler;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.uts.velrotorAlbumUtsCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class tabeVideoView extends FrameLayout {
    private SurfacePreview surface = null;
    private TextView textView = null;
    private Context mContext;
    private  FocusCirceView focusCirceView;

    public tabeVideoView(Context context) {
        this(context, null);
    }

    public tabeVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public tabeVideoView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }
    public void updateSize(int width,int height){

        // A zero in either dimension skips the resize entirely, and the preview keeps its previous
        // layout size.
        if (width != 0 && height != 0){
            Log.e("TAG", "updateSize = width" + width + "height" + height);
            surface.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int orientation = newConfig.orientation;
        Log.e("TAG", "orientation = " + orientation);
        // The preview angle is reset before resizing, and then the preview is stretched to the
        // full display size read from the window manager; the cast requires this view's context to
        // be an Activity.
        surface.setDisplayOrientation();//重设预览角度

        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int width = outSize.x;
        int height = outSize.y;
        surface.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        super.onConfigurationChanged(newConfig);
    }
    public void initSubView(int width, int height) {
        surface = new  SurfacePreview(getContext());
        surface.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        this.addView(surface);


        textView = new TextView(getContext());
        FrameLayout.LayoutParams txtParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Layout margins are in pixels, so the label sits 1200 px below the top of this layout; it
        // stays hidden until changeType(2).
        txtParams.topMargin = 1200;
        textView.setLayoutParams(txtParams);
        textView.setGravity(Gravity.CENTER);
        textView.setText("00:00:00");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(15);
        this.addView(textView);
        textView.setVisibility(View.GONE);
        focusCirceView = new FocusCirceView(getContext());
        focusCirceView.setVisibility(View.INVISIBLE);
        this.addView(focusCirceView);
         // Every touch event goes to the preview's focus handling, but the focus circle animates
         // only on ACTION_DOWN; returning false leaves the event unconsumed.
         this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                    float touchX = event.getX();
                    float touchY = event.getY();
                   if (focusCirceView != null) {
                      focusCirceView.myViewScaleAnimation(focusCirceView);
                        focusCirceView.setPoint(touchX, touchY);
                    }
                }
                surface.focusOnTouch(event);
                return false;
            }
        });
        openCamera();
    }

    public void openCamera() {
        surface.openCamera();
    }

    public void useFrontCamera(Boolean front) {
        surface.useFrontCamera(front);
    }
    public void setUtsEventCallback(velrotorAlbumUtsCallback callback) {
        surface.setUtsEventCallback(callback);
    }
    public void setEventCallback(UniJSCallback callback) {
        // The component calls this before the user answers the permission request and again after setup.
        if (surface != null) surface.setEventCallback(callback);
    }
    public void flashLightAction(Boolean flashLightActionOn) {
        surface.flashLightAction(flashLightActionOn);
    }
    public void takePicture() {
        surface.takePicture();
    }
    private TimeTaskHandler mHandler = new TimeTaskHandler();
    private int mTimeCount = 0;
    /**
     * Each tick adds one second and formats it as hours, minutes and seconds, e.g. 3725 gives
     * 3725/3600 = 1, 125/60 = 2 and 3725%60 = 5, shown as 01:02:05. The runnable reposts itself,
     * so it keeps running until it is removed.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mTimeCount++;
            VelrotorTakeManager.getInstance().onTakeCallback("recordingTime",mTimeCount);
            textView.setText(String.format("%02d:%02d:%02d", mTimeCount / 3600, (mTimeCount % 3600) / 60, mTimeCount % 60));
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The first tick fires one second after recording starts, so the label reads 00:00:01 at the
     * one-second mark.
     */
    public void startRecordAction() {
        // The timer runs only when recording really started.
        if (surface.startRecordAction()) mHandler.postDelayed(mTimeRunnable, 1000);


    }

    public void stopRecordAction() {
        surface.stopRecordAction();
        // The count and label are reset here, so the next recording starts again from 00:00:00.
        mHandler.removeCallback(mTimeRunnable);
        textView.setText("00:00:00");
        mTimeCount = 0;
    }

    /**
     * Type 1 hides and clears the timer label, and type 2 shows it; any other value changes
     * nothing.
     */
    public void changeType(int type) {
        if (type == 1) {
            textView.setVisibility(GONE);
            textView.setText("00:00:00");
        }else if (type == 2) {
            textView.setVisibility(VISIBLE);
        }
    }
 /**
     * 是否连拍
     * */
    public void continueTake(boolean continuous) {
        surface.continueTake(continuous);
    }

    public void resetCameraPreview() {
        surface.resetCameraPreview();
    }
}
