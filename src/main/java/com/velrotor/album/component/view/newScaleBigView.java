/*
 * Shows a photo fitted inside the view with a marker point on it and, once a point exists, a
 * square magnifier near the top that enlarges the photo around that point. A tap places the point,
 * a drag that starts near the point moves it within the photo, a drag elsewhere pans the photo,
 * and two fingers zoom it about their midpoint. onLayout fits the photo and puts the point into
 * view coordinates; onTouchEvent updates the shared bounds, scale, bitMatrix and point fields;
 * onDraw paints from them. setBitmap must be called before the first layout, and the Callback is
 * told the point's bitmap-pixel position and each change in magnifier visibility.
 */
package com.velrotor.album.component.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velrotor.album.R;

public class newScaleBigView extends ViewGroup {
    private Bitmap mBitmap;
    private TextPaint mCommonPaint;
    private Paint mPaint;
    private float imageW, imageH;//代表照片显示的宽和高 相当于用户实际看到的大小
    private float imageX, imageY;//代表照片显示的左边位置上的x和y
    private Shader shader = null;
    private Matrix matrix = new Matrix();//代表中间叠加图的的转换matrix
    private Matrix bitMatrix = new Matrix();//代表拍摄的原图片
    /**
     * Reset to 0 on every down and up. The magnifier content follows the point only in states 1
     * and 4, and the point callback is skipped in state 2.
     */
    private int touchType = 1;// -1 代表不处理 0代表初始化 1代表点动 2代表双指 3代表单指拖动 4代表拖动定位点
    /**
     * Built lazily on the first draw after setBitmap, at ratio times the fitted display size; the
     * magnifier shader samples it.
     */
    private Bitmap scaledBitmap; //放大2倍的bitmap
    float ratio = 2;//bitmap放大倍数
    /**
     * While true, a down does not test the distance to the point, so isInPoint keeps its default
     * and the first drag moves the point instead of panning.
     */
    private boolean isfirstClick = true;//是否是第一次点击
    private boolean hadMove;//是否已经移动
    private boolean isInPoint = true;//默认点在点内部
    private PointF moveStartPoint;//单指点击的起始点
    /**
     * During a pan this holds the photo's would-be left and top. onDraw shifts the marker by
     * movingPoint minus imageX so it follows the photo before the pan is committed on up.
     */
    private PointF movingPoint = new PointF();//单指点击滑动的中间点在左上角的位置
    /**
     * Snapshot of bitMatrix taken when the second finger goes down; every pinch move rescales from
     * it, so zoom steps do not compound across move events.
     */
    private Matrix currentMatrix = new Matrix();

    private float twoFingerDistanceBeforeZoom;//代表放大前的两指之间的距离
    private PointF centerPointForZoom;//代表放大和缩小的点
    /**
     * View pixels per bitmap pixel for the current display; 0 until the first layout, which
     * onLayout uses to tell a bitmap-pixel point from a view one.
     */
    private float oldScalex;//代表开始的缩放比
    /**
     * Fit scale from the last layout, so oldScalex / placeScalex is the pinch zoom applied since
     * then.
     */
    private float placeScalex;//代表固定按比
    /**
     * In view coordinates after layout; onLayout treats (0, 0) or any non-positive value as no
     * point.
     */
    private float pointx, pointy;//代表固定点的x
    private PointF centerPoint;//代表图像中心点
    private boolean showBig = false;

    public interface Callback {
        //定位点移动后的回调，给出放大区域的中心以及定位点在原图上的坐标
        void setPointPosition(float pointx, float pointy, float moveBitMX, float moveBitMY);

        void onShowBigChanged(boolean showBig);
    }

    public newScaleBigView(Context context) {
        this(context, null);
    }

    public newScaleBigView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public newScaleBigView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public newScaleBigView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // A view group skips onDraw unless told otherwise, and this one draws the photo there.
        setWillNotDraw(false);
        initPaint();
        // fangBitmap is centred on the magnifier and pointBitmap on the point; both are decoded
        // once per view.
        fangBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.magnifier);
        pointBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.magnifier_quan);
    }

    private void initPaint() {
        mCommonPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mCommonPaint.setAntiAlias(true);
        mCommonPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mCommonPaint.setStrokeCap(Paint.Cap.ROUND);
        mCommonPaint.setFilterBitmap(true);
        mCommonPaint.setDither(true);
        // dp2px already works here because mDM is a field initializer, and Java runs those before
        // the constructor body that follows super.
        mCommonPaint.setStrokeWidth(dp2px(20));

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
        // The magnifier's copy is rebuilt from the new photo, and the layout fits it anew.
        scaledBitmap = null;
        requestLayout();
        setClickable(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // onLayout divides by the bitmap size, so setBitmap must be called before the first
        // layout. After the first layout the point is in view coordinates: it goes back to bitmap
        // pixels first, so every pass converts it once.
        if (oldScalex > 0) {
            // Undo the previous pass's mapping to get bitmap pixels, e.g. with imageX 40 and
            // oldScalex 0.5, pointx 140 becomes 200.
            pointx = (pointx - imageX) / oldScalex;
            pointy = (pointy - imageY) / oldScalex;
        }
        float aspectRatio = mBitmap.getWidth() * 1.0f / mBitmap.getHeight();
        // Fit the whole photo inside the view. For example, a 2000x1000 bitmap in a 1000x1000 view
        // has aspectRatio 2 > 1, so imageW = 1000, imageH = 500 and imageY = 250.
        if (aspectRatio > getWidth() * 1.0f / getHeight()) {//图片比控件更宽时按宽度铺满
            imageW = getWidth();
            imageH = imageW / aspectRatio;
            imageY = (getHeight() - imageH) / 2;
        } else {
            imageH = getHeight();
            imageW = imageH * aspectRatio;
            imageX = (getWidth() - imageW) / 2;
        }
        // Uses the bitmap-pixel value; a point on the photo's left or top edge (0) counts as
        // absent and hides the magnifier.
        if (pointx > 0 && pointy > 0) {
            //存在
            showBig = true;
        } else {
            showBig = false;
        }
        if (callback != null)
            callback.onShowBigChanged(showBig);
        // Only the horizontal scale is kept, since a fitted photo keeps its aspect ratio and
        // scaleY differs from it only by rounding.
        oldScalex = imageW / mBitmap.getWidth();
        placeScalex = oldScalex;
        pointx = pointx * oldScalex + imageX;
        pointy = pointy * oldScalex + imageY;
        float scaleY = imageH / mBitmap.getHeight();
        //固定显示图片,
        bitMatrix.setValues(new float[]{oldScalex, 0, imageX, 0, scaleY, imageY, 0, 0, 1});
    }

    private Bitmap fangBitmap;
    private Bitmap pointBitmap;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width < 1 || height < 1) {
            return;
        }
        if (scaledBitmap == null) {
            // Sized from imageW/imageH at the first draw, so a later pinch does not rebuild it;
            // the shader matrix's scale makes up the difference.
            scaledBitmap = Bitmap.createScaledBitmap(mBitmap, (int) (imageW * ratio), (int) (imageH * ratio), true);
            shader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        float dstLeft = dp2px(95), dstRight = getWidth() - dp2px(95);
        //判断是否绘制左侧还是又侧
        float dst = getWidth() * 1.0f / 2;
        //缩放的中心位置
        float x = dstLeft;
        // The magnifier sits on the half opposite the point so it does not cover it. For example,
        // in a 1080-wide view the split is 540, and a point at x 300 puts the magnifier 95dp from
        // the right edge.
        if (pointx < dst) {
            x = dstRight;
        }
        float y = dp2px(95);
        //非双指缩放时回调定位点位置
        if (touchType != 2 && callback != null)
            callback.setPointPosition(x, y, (pointx - imageX) / oldScalex, (pointy - imageY) / oldScalex);
        //放大区域,oldScalex位置的放大
        if ((touchType == 1 || touchType == 4) && showBig) {//点动为1 拖动定位点为4
            // Maps the shader so the point lands on the magnifier centre. A point d display pixels
            // from the photo's left sits at 2d in the doubled copy; with pinch zoom z, the offset
            // is z·d and the copy is scaled by z, so z·2d + x − 2·z·d = x. The enlargement stays
            // twice the current display.
            matrix.setValues(new float[]{oldScalex / placeScalex, 0, x - (pointx - imageX) * ratio, 0, oldScalex / placeScalex, y - (pointy - imageY) * ratio, 0, 0, 1});
            shader.setLocalMatrix(matrix);
        }
        //1.绘制图片
        int sc = canvas.save();
        canvas.drawBitmap(mBitmap, bitMatrix, null);
        if (showBig) {
            //2.绘制放大区域
            mPaint.setColor(Color.parseColor("#30b889"));
            // A 152dp square one dp larger on each side than the shaded 150dp square drawn next,
            // so a 1dp green border shows around it.
            canvas.drawRect(x - dp2px(76), dp2px(19), x + dp2px(76), dp2px(171), mPaint);
            mPaint.setShader(shader);
            //绘制实际区域
            canvas.drawRect(x - dp2px(75), dp2px(20), x + dp2px(75), dp2px(170), mPaint);
            //取消滤镜
            mPaint.setShader(null);
            canvas.drawBitmap(fangBitmap, x - fangBitmap.getWidth() * 1f / 2, y - fangBitmap.getHeight() * 1f / 2, null);
        }
        //绘制实际点
        if (touchType == 3 && hadMove) {
            // During a committed-to-be pan the point has not yet been shifted, so the marker is
            // drawn offset by the pan distance.
            canvas.drawBitmap(pointBitmap, pointx - pointBitmap.getWidth() * 1f / 2 + movingPoint.x - imageX, pointy - pointBitmap.getHeight() * 1f / 2 + movingPoint.y - imageY, null);
        } else {
            canvas.drawBitmap(pointBitmap, pointx - pointBitmap.getWidth() * 1f / 2, pointy - pointBitmap.getHeight() * 1f / 2, null);
        }
        canvas.restoreToCount(sc);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchType = 0;
                //判断是否触摸到图像内部
                if (x < imageX || x > imageX + imageW || y < imageY || y > imageY + imageH) {
                    touchType = -1;
                    return true;
                }
                {
                    Log.d("TAG", "~~~~~~~~~~~~~~~~~~ ACTION_DOWN");
                    //判断是否移到中心区域
                    if (!isfirstClick) {
                        // A drag counts as moving the point when it starts within 80 px of it on
                        // both axes; otherwise it pans the photo.
                        if (Math.abs(pointx - x) < 80 && Math.abs(pointy - y) < 80) {
                            isInPoint = true;
                        } else {
                            isInPoint = false;
                        }
                    }
                    moveStartPoint = new PointF(x, y);
                    isfirstClick = false;
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (touchType == -1) {
                    return false;
                }
                touchType = 0;
                hadMove = false;
                Log.d("TAG", "~~~~~~~~~~~~~~~~~~ ACTION_UP");
                // More than 2 px of travel on either axis means a drag; anything less is a tap
                // that places the point.
                if (Math.abs(x - moveStartPoint.x) > 2 || Math.abs(y - moveStartPoint.y) > 2) {
                    //当移动当中
                    //判断是否还原到初始化位置
                    if (isInPoint) {
                        showBig = true;
                        if (callback != null) {
                            callback.onShowBigChanged(showBig);
                        }
                        invalidate();
                        return true;
                    }
                    float[] arr = new float[9];
                    bitMatrix.getValues(arr);
                    float x1 = arr[2];
                    float y1 = arr[5];
                    // Commits the pan: the photo's new offset comes from bitMatrix's translation,
                    // and the point moves by the same amount. This path returns without
                    // invalidating because the last move already drew this state.
                    pointx = pointx + x1 - imageX;
                    pointy = pointy + y1 - imageY;
                    imageX = x1;
                    imageY = y1;
                    return false;
                } else {
                    touchType = 1;
                    // The tap position becomes the point, in view coordinates.
                    pointx = event.getX();
                    pointy = event.getY();
                    showBig = true;
                    if (callback != null) {
                        callback.onShowBigChanged(showBig);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.d("TAG", "~~~~~~~~~~~~~~~~~~ ACTION_POINTER_UP");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchType = 2;
                //1.计算两指之间的距离
                twoFingerDistanceBeforeZoom = calculateFingersSlideDistance(event);
                // Fingers 10 px apart or closer would give an unstable ratio, so no centre or
                // snapshot is taken.
                if (twoFingerDistanceBeforeZoom > 10) {
                    centerPointForZoom = calculateCenterPointForZoom(event);
                    //2.记录当前的matrix值
                    currentMatrix.set(bitMatrix);
                }
                Log.d("TAG", "~~~~~~~~~~~~~~~~~~ ACTION_POINTER_DOWN");
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchType == -1) {
                    return false;
                }
                Log.d("TAG", "~~~~~~~~~~~~~~~~~~ ACTION_MOVE");
                float dx, dy;
                // Panning needs a single finger, a start away from the point and no pinch in
                // progress; after a pinch touchType stays 2 until the next down.
                if ((!isInPoint && pointerCount == 1) && touchType != 2) {//点击而不是触摸到定位点
                    touchType = 3;
                    dx = event.getX() - moveStartPoint.x;
                    dy = event.getY() - moveStartPoint.y;
                    if (!hadMove && (Math.abs(dx) > 2 || Math.abs(dy) > 2)) {
                        hadMove = true;
                    }
                    Log.d("TAG", "~~~~~~~~~~~~~~~~~~ ACTION_MOVE" + dx + "~~~~~~" + dy);
                    // Rebuilt from the committed offset plus the total drag since down, not added
                    // to the previous move, so moves do not accumulate.
                    bitMatrix.setValues(new float[]{oldScalex, 0, imageX + dx, 0, oldScalex, imageY + dy, 0, 0, 1});
                    movingPoint.x = imageX + dx;
                    movingPoint.y = imageY + dy;
                } else if (isInPoint && pointerCount == 1) {
                    // The point is clamped to the photo's current bounds.
                    if (x < imageX) {//在图片外
                        x = imageX;
                    }
                    if (x > imageX + imageW) {
                        x = imageX + imageW;
                    }
                    if (y < imageY) {//在图片外
                        y = imageY;
                    }
                    if (y > imageY + imageH) {
                        y = imageY + imageH;
                    }
                    pointx = x;
                    pointy = y;
                    touchType = 4;
                }
                if (touchType == 2 && pointerCount == 2) {
                    //当处于放大缩小情况下的移动
                    //1. 手指移动的时候计算两指之间的距离
                    float twoFingerDistanceAfterZoom = calculateFingersSlideDistance(event);
                    //计算两指移动后和移动前的差值
                    dx = event.getX() - moveStartPoint.x;
                    dy = event.getY() - moveStartPoint.y;
                    Log.e("~~~", "onTouchEvent: " + dx + "~~~~~" + dy);
                    if (twoFingerDistanceAfterZoom > 10) {
                        //2. 计算后的两指的距离与之前的两指距离的比，就是缩放的倍数
                        float zoom = twoFingerDistanceAfterZoom / twoFingerDistanceBeforeZoom;
                        //3. 通过matrix的放大缩小API，对图片进行处理，
                        bitMatrix.set(currentMatrix);
                        bitMatrix.postScale(zoom, zoom, centerPointForZoom.x, centerPointForZoom.y);
                        float[] arr = new float[9];
                        bitMatrix.getValues(arr);
                        float x1 = arr[2];
                        float y1 = arr[5];
                        // The point's relative place is read before the bounds change and
                        // reapplied after. For example, a point 250 px into a 1000-wide photo at
                        // imageX 0, zoomed 2× about 500, gives imageX −500, imageW 2000 and pointx
                        // 0.25·2000 − 500 = 0.
                        float pointWidthRatio = (pointx - imageX) / imageW;
                        float pointHeightRatio = (pointy - imageY) / imageH;
                        oldScalex = arr[0];
                        imageW = mBitmap.getWidth() * oldScalex;
                        imageH = mBitmap.getHeight() * oldScalex;
                        imageX = x1;
                        imageY = y1;
                        pointx = pointWidthRatio * imageW + x1;
                        pointy = pointHeightRatio * imageH + y1;
                        Log.d("~~~~~~~~", "onTouchEvent: " + pointWidthRatio + "old scale : " + pointHeightRatio);
                    }
                }
                break;

        }
        // Every handled event that did not return early redraws.
        invalidate();
        return super.onTouchEvent(event);
    }

    private float calculateFingersSlideDistance(MotionEvent event) {
        // Distance between the first two pointers, e.g. offsets of 3 and 4 give 5.
        float moveX = event.getX(1) - event.getX(0);
        float moveY = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(moveX * moveX + moveY * moveY);
    }

    /**
     * Midpoint of the first two pointers, used as the pinch pivot.
     */
    private PointF calculateCenterPointForZoom(MotionEvent event) {
        float x = event.getX(1) + event.getX(0);
        float y = event.getY(1) + event.getY(0);
        return new PointF(x / 2, y / 2);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // Redraws when the pressed state changes.
        postInvalidate();
    }

    /**
     * 转换为像素值
     */
    public float dp2px(float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, mDM);
    }

    public void setPoint(float x, float y) {
        // Adds imageX/imageY, so the arguments are offsets from the photo's left and top in
        // whatever units pointx holds at that moment. Before the first layout, oldScalex and
        // imageX are 0, so onLayout reads them as bitmap pixels.
        pointx = x + imageX;
        pointy = y + imageY;
    }

    public void cancelBig() {
        // Flips the magnifier's visibility instead of always hiding it, then redraws and notifies.
        showBig = !showBig;
        invalidate();
        if (callback != null)
            callback.onShowBigChanged(showBig);
    }

    /**
     * Read once per view; dp2px converts with these metrics.
     */
    private final DisplayMetrics mDM = getResources().getDisplayMetrics();
}
