/*
 * Clips whatever the children draw to a rounded rectangle the size of the layout, rebuilding the
 * path on each draw so size changes need no extra hook.
 */
package com.velrotor.album.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose children are clipped to rounded corners of setRound pixels.
 */
public class RoundRelativeLayout extends RelativeLayout {
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private int mRound;

    public RoundRelativeLayout(Context context) {
        this(context, null);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRound(int round) {
        this.mRound = round;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.reset();
        // The same radius is used on both axes; 0, the default, gives square corners.
        mPath.addRoundRect(mRect, mRound, mRound, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mPath);
        // The layout's own background is drawn before dispatchDraw, so it stays unclipped.
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
