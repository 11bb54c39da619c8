package com.velrotor.album.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Focus ring drawn over the camera preview. The view fills its parent and the ring is drawn
 * around the last point given to setPoint.
 */
public class FocusCirceView extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mX = 0;
    private float mY = 0;
    private float mRadius;

    public FocusCirceView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 36 * density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(Color.WHITE);
    }

    public void setPoint(float x, float y) {
        mX = x;
        mY = y;
        // The scale animation shrinks towards the ring's centre.
        setPivotX(x);
        setPivotY(y);
        invalidate();
    }

    /**
     * Shows the view, shrinks it from 1.5 times to its own size, then hides it. A newer call
     * cancels the running animation together with its hiding.
     */
    public void myViewScaleAnimation(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setScaleX(1.5f);
        view.setScaleY(1.5f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mX, mY, mRadius, mPaint);
    }
}
