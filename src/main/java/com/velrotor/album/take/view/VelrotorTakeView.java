/*
 * A FrameLayout capture button that shows either a photo button or a video button, built in code
 * from drawables, and reports taps through OnTakeListener. setTakeType chooses which button is
 * visible. Tapping the video button toggles a small overlay inside it and passes the new state to
 * the listener. setTakeVideoStatus sets that overlay directly. With no listener set, taps only
 * change the overlay.
 */
package com.velrotor.album.take.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.velrotor.album.R;

public class VelrotorTakeView extends FrameLayout {

    private FrameLayout mTakePhotoBgLayout = null;
    private FrameLayout mTakeVideoBgLayout = null;
    private FrameLayout mTakeVideoPauseBgLayout = null;

    public VelrotorTakeView(Context context) {
        this(context, null);
    }

    public VelrotorTakeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Until setTakeType is called, only the video button shows: the photo layer starts GONE and
     * the video layer visible. The photo layer is inset 4dp on each side.
     */
    public VelrotorTakeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int margin = dp2px(4);
        int pause = dp2px(6);

        mTakePhotoBgLayout = new FrameLayout(context);
        mTakePhotoBgLayout.setBackgroundResource(R.drawable.velrotor_take_photo_bg);

        FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        photoParams.setMargins(margin, margin, margin, margin);
        photoParams.gravity = Gravity.CENTER;
        mTakePhotoBgLayout.setLayoutParams(photoParams);
        mTakePhotoBgLayout.setVisibility(View.GONE);
        addView(mTakePhotoBgLayout);

        mTakeVideoBgLayout = new FrameLayout(context);
        mTakeVideoBgLayout.setBackgroundResource(R.drawable.velrotor_take_video_bg);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mTakeVideoBgLayout.setLayoutParams(videoParams);
        addView(mTakeVideoBgLayout);

        mTakeVideoPauseBgLayout = new FrameLayout(context);
        mTakeVideoPauseBgLayout.setBackgroundResource(R.drawable.velrotor_take_video_pause_bg);
        FrameLayout.LayoutParams videoPauseParams = new FrameLayout.LayoutParams(dp2px(27), dp2px(27));
        videoPauseParams.gravity = Gravity.CENTER;
        mTakeVideoPauseBgLayout.setLayoutParams(videoPauseParams);
        mTakeVideoPauseBgLayout.setVisibility(View.GONE);
        // The overlay is a 27dp square that is a child of the video layer, so it is hidden
        // together with it.
        mTakeVideoBgLayout.addView(mTakeVideoPauseBgLayout);

        mTakePhotoBgLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTakeListener != null) {
                    mOnTakeListener.onTakePhoto();
                }
            }
        });

        mTakeVideoBgLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay's visibility holds the toggle state: when it is GONE the tap shows
                // it and reports true, otherwise it hides it and reports false.
                boolean pause = (mTakeVideoPauseBgLayout.getVisibility() == View.GONE);
                mTakeVideoPauseBgLayout.setVisibility(pause ? View.VISIBLE : View.GONE);
                if (mOnTakeListener != null) {
                    mOnTakeListener.onTakeVideo(pause);
                }
            }
        });
    }

    public interface OnTakeListener {
        void onTakePhoto();

        void onTakeVideo(boolean pause);
    }

    private OnTakeListener mOnTakeListener = null;

    public void setOnTakeListener(OnTakeListener listener) {
        mOnTakeListener = listener;
    }

    public static final int TYPE_TAKE_VIDEO = 1;
    public static final int TYPE_TAKE_PHOTO = 2;

    public void setTakeType(int type) {
        // Any value other than TYPE_TAKE_VIDEO shows the photo button.
        if (type == TYPE_TAKE_VIDEO) {
            mTakePhotoBgLayout.setVisibility(View.GONE);
            mTakeVideoBgLayout.setVisibility(View.VISIBLE);
        } else {
            mTakePhotoBgLayout.setVisibility(View.VISIBLE);
            mTakeVideoBgLayout.setVisibility(View.GONE);
        }
    }

    public void setTakeVideoStatus(boolean pause) {
        // Sets the overlay without notifying the listener; the next tap toggles from this state.
        mTakeVideoPauseBgLayout.setVisibility(pause ? View.VISIBLE : View.GONE);
    }

    public int dp2px(float dp) {
        // Converts dp to pixels with the display density and truncates: 27dp at density 2.75 gives
        // 74.25, stored as 74.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
}
