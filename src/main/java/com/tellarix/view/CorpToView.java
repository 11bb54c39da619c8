package com.tellarix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows one image turned about its centre and a crop frame over it. One matrix maps source pixels
 * to view pixels; the frame is kept in view pixels.
 */
public class CorpToView extends View {
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;

    public interface hadChangeCallback {
        void setNoChange(boolean hadChange);
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    /** Area the unturned-by-tilt image is fitted into; its centre is the turning centre. */
    private final RectF area = new RectF();
    private Bitmap bitmap;
    private int angle;
    /** The quarter-turn part of angle, changed only by the quarter-turn buttons. */
    private int quarter;
    private int type;
    private int edges;
    private float lastX, lastY;
    private hadChangeCallback callback;

    public CorpToView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
    }

    public void setHadChangeCallback(hadChangeCallback callback) {
        this.callback = callback;
    }

    public void showImage(String path) {
        bitmap = BitmapFactory.decodeFile(path);
        angle = 0;
        quarter = 0;
        resetFrame();
    }

    /** 0: rotate mode, the frame is fixed; 1: crop mode, its corners and edges can be dragged. */
    public void changeType(int type) {
        this.type = type;
    }

    public void setJiaodu(int degrees) {
        if (degrees == angle) {
            return;
        }
        angle = degrees;
        update();
        notifyChange(true);
    }

    public void setRogateClick(int degrees) {
        if (bitmap == null) {
            return;
        }
        int delta = degrees - angle;
        float oldScale = baseScale();
        quarter += delta;
        angle = degrees;
        // Turn the frame with the image, resized to the new fit so a whole-image frame stays whole
        Matrix m = new Matrix();
        m.setRotate(delta, area.centerX(), area.centerY());
        m.postScale(baseScale() / oldScale, baseScale() / oldScale, area.centerX(), area.centerY());
        m.mapRect(frame);
        update();
        notifyChange(true);
    }

    public void rotate90() {
        setRogateClick(angle + 90);
    }

    public void fuwei() {
        angle = 0;
        quarter = 0;
        resetFrame();
        notifyChange(false);
    }

    /**
     * The part of the image inside the frame, turned, at the source resolution.
     */
    public Bitmap getClipRectImage() {
        if (bitmap == null) {
            return null;
        }
        float[] v = new float[9];
        matrix.getValues(v);
        float scale = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
        int w = Math.max(1, Math.round(frame.width() / scale));
        int h = Math.max(1, Math.round(frame.height() / scale));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Matrix m = new Matrix(matrix);
        m.postTranslate(-frame.left, -frame.top);
        m.postScale(1 / scale, 1 / scale);
        new Canvas(out).drawBitmap(bitmap, m, bitmapPaint);
        return out;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        canvas.save();
        canvas.clipRect(frame, Region.Op.DIFFERENCE);
        canvas.drawColor(0x99000000);
        canvas.restore();
        canvas.drawRect(frame, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (type != 1 || bitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Grab the edges within reach of the finger; near a corner that is two of them
            float slop = 24 * density;
            boolean inX = x > frame.left - slop && x < frame.right + slop;
            boolean inY = y > frame.top - slop && y < frame.bottom + slop;
            edges = 0;
            if (inY && Math.abs(x - frame.left) < slop) {
                edges |= LEFT;
            } else if (inY && Math.abs(x - frame.right) < slop) {
                edges |= RIGHT;
            }
            if (inX && Math.abs(y - frame.top) < slop) {
                edges |= TOP;
            } else if (inX && Math.abs(y - frame.bottom) < slop) {
                edges |= BOTTOM;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            moveEdges(x - lastX, 0);
            moveEdges(0, y - lastY);
        }
        lastX = x;
        lastY = y;
        return edges != 0;
    }

    /**
     * Moves the grabbed edges, halving the step until the frame stays inside the image.
     */
    private void moveEdges(float dx, float dy) {
        for (int i = 0; i < 6 && (dx != 0 || dy != 0); i++, dx /= 2, dy /= 2) {
            RectF f = new RectF(frame);
            if ((edges & LEFT) != 0) f.left += dx;
            if ((edges & RIGHT) != 0) f.right += dx;
            if ((edges & TOP) != 0) f.top += dy;
            if ((edges & BOTTOM) != 0) f.bottom += dy;
            if (insideImage(f)) {
                frame.set(f);
                invalidate();
                notifyChange(true);
                return;
            }
        }
    }

    private boolean insideImage(RectF f) {
        float min = 48 * density;
        if (f.width() < min || f.height() < min) {
            return false;
        }
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = {f.left, f.top, f.right, f.top, f.left, f.bottom, f.right, f.bottom};
        inverse.mapPoints(p);
        for (int i = 0; i < p.length; i += 2) {
            if (p[i] < -0.5f || p[i] > bitmap.getWidth() + 0.5f
                    || p[i + 1] < -0.5f || p[i + 1] > bitmap.getHeight() + 0.5f) {
                return false;
            }
        }
        return true;
    }

    /** Scale that fits the image, turned by quarter, into area. */
    private float baseScale() {
        boolean odd = quarter / 90 % 2 != 0;
        int w = odd ? bitmap.getHeight() : bitmap.getWidth();
        int h = odd ? bitmap.getWidth() : bitmap.getHeight();
        return Math.min(area.width() / w, area.height() / h);
    }

    /** Fits the image into the view and sets the frame to the whole of it. */
    private void resetFrame() {
        if (bitmap == null) {
            return;
        }
        float pad = 20 * density;
        if (getWidth() > 2 * pad && getHeight() > 2 * pad) {
            area.set(pad, pad, getWidth() - pad, getHeight() - pad);
        } else {
            // Not laid out yet: work in source pixels until onSizeChanged
            area.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        float s = baseScale();
        boolean odd = quarter / 90 % 2 != 0;
        float w = (odd ? bitmap.getHeight() : bitmap.getWidth()) * s / 2;
        float h = (odd ? bitmap.getWidth() : bitmap.getHeight()) * s / 2;
        frame.set(area.centerX() - w, area.centerY() - h, area.centerX() + w, area.centerY() + h);
        update();
    }

    /**
     * Turns the image to angle about the area centre, at the least scale (not below the fit) at
     * which every frame corner lies on the image.
     */
    private void update() {
        if (bitmap == null) {
            return;
        }
        float cx = area.centerX(), cy = area.centerY();
        float[] p = {frame.left - cx, frame.top - cy, frame.right - cx, frame.top - cy,
                frame.left - cx, frame.bottom - cy, frame.right - cx, frame.bottom - cy};
        Matrix unturn = new Matrix();
        unturn.setRotate(-angle);
        unturn.mapPoints(p);
        float scale = baseScale();
        for (int i = 0; i < p.length; i += 2) {
            scale = Math.max(scale, 2 * Math.abs(p[i]) / bitmap.getWidth());
            scale = Math.max(scale, 2 * Math.abs(p[i + 1]) / bitmap.getHeight());
        }
        matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(angle);
        matrix.postScale(scale, scale);
        matrix.postTranslate(cx, cy);
        invalidate();
    }

    private void notifyChange(boolean hadChange) {
        if (callback != null) {
            callback.setNoChange(hadChange);
        }
    }
}
