/*
 * A SurfaceView that shows a live preview from the android.hardware.Camera API, takes JPEG
 * pictures and records MP4 video, handing each result to the VelrotorTakeManager singleton. The
 * surface callbacks drive the camera's life: surfaceCreated frees any open camera, reopens the one
 * chosen by mCameraId, configures it in initConfig and starts the preview, while surfaceDestroyed
 * releases it. The fields mPreviewWidth, mPreviewHeight and mPreviewScale are shared by size
 * selection, recording and tap focus, and the first two change meaning once initConfig has run.
 * Recording needs an open camera: startRecordAction unlocks it for MediaRecorder, and
 * stopRecordAction finishes the file and saves a cover image.
 */
package com.velrotor.album.take.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.take.util.BitmapUtil;
import com.velrotor.album.uts.velrotorAlbumUtsCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SurfacePreview extends SurfaceView implements SurfaceHolder.Callback {
    private final static String TAG = SurfacePreview.class.getSimpleName();
    private Context mContext;
    private Camera mCamera;
    /**
     * Index passed to Camera.open. useFrontCamera sets 1 for front and 0 otherwise, and
     * startRecordAction picks its orientation hint from it.
     */
    private int mCameraId = 0;
    private SurfaceHolder mHolder;
    /**
     * Filled by Camera.getCameraInfo in openCamera. Its facing and orientation drive display
     * rotation, picture rotation and isFrontCamera.
     */
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    /**
     * Read in initConfig and reused by surfaceChanged, so surfaceChanged depends on initConfig
     * having run for the current camera.
     */
    private Camera.Parameters mParameters;
    private MediaRecorder mMediaRecorder = null;
    /**
     * One fixed path, set in the constructor, so each new recording is written to the same file.
     */
    private String mVideoPath = "";

    /**
     * Replaced in the constructor by the display size and later by the camera preview size in
     * initConfig.
     */
    private int mPreviewWidth = 1440;
    private int mPreviewHeight = 1080;

    /**
     * Height-over-width ratio that getSuitableSize uses to keep only picture sizes with the
     * display's shape.
     */
    private float mPreviewScale = 1080 * 1.0f / 1440;

    private int mLatestRotation = 0;

    private LinearLayout mainLayout = null;
    /**
     * Set by continueTake. True saves on a background thread and restarts the preview at once so
     * more shots can follow. False saves on the callback thread and leaves the preview stopped.
     */
    private boolean continuePhoto = true;

    /**
     * Receives the JPEG bytes from takePicture. Both branches decode them, pass them through
     * BitmapUtil.fixedImage with the camera's facing, and scale them to the manager's bitmapWidth
     * x bitmapHeight. They then write a JPEG to the manager's image path and report type image
     * with that path under the key imageType.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
            if (continuePhoto) {
                 // The decode and disk work runs off the callback thread so the preview can
                 // restart below without waiting for it.
                 new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                        try {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            Bitmap saveBitmap;
                            File picture = new File(path);
                            BufferedOutputStream bufferOutStream = new BufferedOutputStream(new FileOutputStream(picture));
                            int w = VelrotorTakeManager.getInstance().bitmapWidth;
                            int h = VelrotorTakeManager.getInstance().bitmapHeight;
                            boolean isFront = isFrontCamera();
                            bitmap = BitmapUtil.fixedImage(bitmap, isFront);
                            saveBitmap = BitmapUtil.scaleBitmap(bitmap, w, h);
                            // Continuous shots save at quality 89, against 100 for single shots.
                            saveBitmap.compress(Bitmap.CompressFormat.JPEG, 89, bufferOutStream);
                            bufferOutStream.flush();
                            bufferOutStream.close();

                            JSONObject result = new JSONObject();
                            result.put("type", "image");
                            result.put("path", path);
                            VelrotorTakeManager.getInstance().onTakeCallback("imageType", result);

                            // Only the continuous branch also inserts the scaled bitmap into the
                            // system image collection. The callback has already fired by then, so
                            // a failure here is only printed.
                            MediaStore.Images.Media.insertImage(mContext.getContentResolver(), saveBitmap, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                 }).start();
                // takePicture stops the preview, so it is restarted here. This runs right after
                // the thread starts, before the save finishes.
                mCamera.startPreview();

            } else {
                // The single-shot path does not restart the preview; resetCameraPreview does that.
                String path = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Bitmap saveBitmap = null;
                    File picture = new File(path);
                    BufferedOutputStream bufferOutStream = new BufferedOutputStream(new FileOutputStream(picture));
                    int w = VelrotorTakeManager.getInstance().bitmapWidth;
                    int h = VelrotorTakeManager.getInstance().bitmapHeight;
                    boolean isFront = isFrontCamera();
                    bitmap = BitmapUtil.fixedImage(bitmap, isFront);
                    saveBitmap = BitmapUtil.scaleBitmap(bitmap, w, h);
                    saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferOutStream);
                    bufferOutStream.flush();
                    bufferOutStream.close();

                    JSONObject result = new JSONObject();
                    result.put("type", "image");
                    result.put("path", path);
                    VelrotorTakeManager.getInstance().onTakeCallback("imageType", result);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    };

    public SurfacePreview(Context context) {
        super(context);
        // Needs an Activity context: the cast for the window manager here and in
        // setDisplayOrientation fails otherwise.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        // Camera sizes are landscape, so the display is taken that way too: the long side is the
        // width, whatever the current orientation.
        mPreviewWidth = Math.max(outSize.x, outSize.y);
        mPreviewHeight = Math.min(outSize.x, outSize.y);
        // This is height over width, for example 1080 / 2340 = 0.4615.
        mPreviewScale = mPreviewHeight * 1.0f / mPreviewWidth;
        // If the package lookup throws, both names stay empty and the path below is still built
        // from them.
        String packageName = "";
        String appPackageName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            appPackageName = applicationInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Directory for the video and its cover. stopRecordAction rebuilds the same path the same
        // way, so the cover lands beside the video.
        String doc = "/storage/emulated/0/Android/data/" + packageName + "/apps/" + appPackageName + "/doc";
        File path = new File(doc);

        if (!path.exists()) {
            path.mkdirs();
        }
        mVideoPath = doc + "/candoo_video.mp4";
        File file = new File(mVideoPath);
        // Deletes a video left at this path from before this view was created.
        if (file.exists()) {
            file.delete();
        }
        mContext = context;
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Passes device orientation in degrees to setPictureRotate; releaseCamera disables it.
        mOrientationEventListener = new OrientationEventListener((Activity) context) {
            @Override
            public void onOrientationChanged(int rotation) {
                setPictureRotate(rotation);
            }
        };
    }


    /**
     * Runs for each new surface. Stopping and releasing first frees a camera still held from an
     * earlier surface before Camera.open, which fails while the camera is in use.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        stopPreview();
        releaseCamera();
        openCamera();
        startPreview(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a camera (it failed to open) there is nothing to reconfigure.
        if (mHolder.getSurface() == null || mCamera == null) {
            return;
        }

        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            Camera.Size size = getSuitableSize(mParameters.getSupportedPictureSizes());
            // As in initConfig: the supported preview size that fits the chosen picture size.
            Camera.Size preview = getBestPreviewSize(size.width, size.height);
            mParameters.setPreviewSize(preview.width, preview.height);
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
        } catch (Exception e) {
            // On failure the preview restarts with whatever parameters the camera already had.
            mCamera.startPreview();
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Picks the supported preview size whose long-to-short ratio is closest to that of width x
     * height, ignoring orientation. Example: for a 4000x3000 picture the target is 1.333, so
     * 1440x1080 (difference 0) beats 1920x1080 (difference 0.444). On a tie the first listed size
     * wins, since only a strictly smaller difference replaces it.
     */
    private Camera.Size getBestPreviewSize(int width, int height) {
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size result = null;
        float previewRatio = (float) Math.max(width, height) / (float) Math.min(width, height);
        float minDiffRatio = -1;
        float rate = 0;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            rate = (float) Math.max(size.width, size.height) / (float) Math.min(size.width, size.height);
            rate = Math.abs(rate - previewRatio);
            // A negative minDiffRatio marks the first size, which seeds the best match.
            if (minDiffRatio < 0) {
                minDiffRatio = rate;
                result = size;
            }

            if (rate < minDiffRatio) {
                minDiffRatio = rate;
                result = size;
            }
        }
        return result;
    }


    /**
     * Frees the camera when the surface goes away. mCamera becomes null, so the guarded methods do
     * nothing until surfaceCreated reopens it.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        Log.d(TAG, "surfaceDestroyed() is called");
    }

    /**
     * Stored on the VelrotorTakeManager singleton, not on this view; the same holds for
     * setEventCallback.
     */
    public void setUtsEventCallback(velrotorAlbumUtsCallback callback) {
        VelrotorTakeManager.getInstance().setUtsEventCallback(callback);
    }

    public void setEventCallback(UniJSCallback callback) {
        VelrotorTakeManager.getInstance().setEventCallback(callback);
    }

    /**
     * Any failure, such as a camera id the device lacks or a camera held elsewhere, is only
     * printed. Since callers release first, mCamera then stays null, and most methods check for
     * that.
     */
    public void openCamera() {
        try {
            mCamera = Camera.open(mCameraId);
            if (mCamera != null) {
                // CameraInfo is read before initConfig and setDisplayOrientation because both
                // consult its facing and orientation.
                Camera.getCameraInfo(mCameraId, mCameraInfo);
                initConfig();
                setDisplayOrientation();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * autoFocus is only valid while a preview runs, so it comes after startPreview.
     */
    public void startPreview(SurfaceHolder holder) {
        if (mCamera != null) {
            Log.v(TAG, "startPreview");
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.startPreview();

            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean result, Camera camera) {

                }
            });
        }
    }

    /**
     * Must run after mCamera is open and mCameraInfo is filled. An exception part way through
     * leaves the later settings unapplied and only prints a stack trace.
     */
    private void initConfig() {
        Log.v(TAG, "initConfig");

        try {
            // Set Configuration for CameraParameter
            mParameters = mCamera.getParameters();
            List<String> focusModes = mParameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mParameters.setPreviewFormat(ImageFormat.NV21);
            mParameters.setPictureFormat(ImageFormat.JPEG);
            mParameters.setExposureCompensation(0);
            // Rotation for saved JPEGs is fixed per camera facing: 270 front, 90 back. It is not
            // taken from device orientation.
            if (isFrontCamera()) {
                mParameters.setRotation(270);
            } else {
                mParameters.setRotation(90);
            }

            // Set Preview Size for CameraParameter
            Camera.Size size = getSuitableSize(mParameters.getSupportedPictureSizes());
            mPreviewWidth = getBestPreviewSize(size.width, size.height).width;
            mPreviewHeight = getBestPreviewSize(size.width, size.height).height;

            mCamera.stopPreview();
            mParameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            // From here on, mPreviewWidth and mPreviewHeight hold the camera size rather than the
            // display size. Recording and tap focus read them. The picture size is the supported
            // one chosen above.
            mParameters.setPictureSize(size.width, size.height);

            // Configuration CameraParameter
            mCamera.setParameters(mParameters);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the clockwise preview rotation from sensor orientation and display rotation.
     * Example: a back sensor at 90 with the display at ROTATION_90 gives (90 - 90 + 360) % 360 =
     * 0. A front sensor at 270 with ROTATION_0 gives 270, then (360 - 270) % 360 = 90; that second
     * step offsets the front camera's mirrored preview.
     */
    public void setDisplayOrientation() {
        int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (mCameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (mCameraInfo.orientation - degrees + 360) % 360;
        }

        if (mCamera != null) {
            mCamera.setDisplayOrientation(result);
        }
    }

    public boolean isFrontCamera() {
        return mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Returns the size whose height equals width times mPreviewScale and whose width is nearest
     * mPreviewWidth, stopping early on an exact width match. Example: scale 0.75 and width 1440
     * return 1440x1080 at once. If only 1600x1200 and 1280x960 fit, both deltas are 160 and the
     * earlier one stays. If none fit, index stays 0 and the first listed size is returned. An
     * empty list throws.
     */
    private Camera.Size getSuitableSize(List<Camera.Size> sizes) {
        int minDelta = Integer.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            Log.v(TAG, "SupportedSize, width: " + size.width + ", height: " + size.height);
            if (size.width * mPreviewScale == size.height) {
                int delta = Math.abs(mPreviewWidth - size.width);
                if (delta == 0) {
                    return size;
                }

                if (minDelta > delta) {
                    minDelta = delta;
                    index = i;
                }
            }
        }
        return sizes.get(index);
    }

    public void stopPreview() {
        if (mCamera != null) {
            Log.v(TAG, "stopPreview");
            // Drops any pending focus from startPreview or a tap before the preview stops.
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            Log.v(TAG, "releaseCamera");
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // The orientation listener is disabled even when no camera was open.
        mOrientationEventListener.disable();
    }

    private OrientationEventListener mOrientationEventListener = null;
    private void setPictureRotate(int orientation) {
        // -1 is the listener's unknown-orientation value, reported for example when the device
        // lies flat.
        if (orientation == -1) {
            return;
        }
        // Rounds to the nearest multiple of 90: 44 gives 0, 45 gives 90, and 350 gives 360, which
        // the % 360 below folds back to the sensor angle.
        int nearestAngle = (orientation + 45) / 90 * 90;

        // Front and back apply the angle with opposite signs. Examples: a back sensor at 90 with
        // angle 90 gives (90 + 90) % 360 = 180; a front sensor at 270 with angle 90 gives (270 -
        // 90 + 360) % 360 = 180.
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mLatestRotation = (mCameraInfo.orientation - nearestAngle + 360) % 360;
        } else {
            mLatestRotation = (mCameraInfo.orientation + nearestAngle) % 360;
        }
    }

    /**
     * take picture
     */
    public void takePicture() {
        if (mCamera != null) {
            // No shutter or raw callback is passed, so only the JPEG data reaches mPicture.
            mCamera.takePicture(null, null, mPicture);
        }
    }

    /**
     * use front camera and back camera
     */
    public void useFrontCamera(Boolean front) {
        // The camera is reopened from scratch, so flash and focus settings return to what
        // initConfig sets. The preview reuses the surface held in mHolder.
        if (front) {
            mCameraId = 1;
        } else {
            mCameraId = 0;
        }
        releaseCamera();
        openCamera();
        startPreview(mHolder);
    }

    /**
     * open OR close the flash light in camera
     */
    public void flashLightAction(Boolean open) {
        if (mCamera == null) return;
        // Fresh parameters are read so settings made since initConfig are kept. Torch mode keeps
        // the flash lit without taking a picture.
        Camera.Parameters parameters = mCamera.getParameters();
        if (open) {

            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        mCamera.setParameters(parameters);
    }

    /**
     * start record video. Returns whether recording started; on failure the recorder is freed and
     * the camera taken back.
     */
    public boolean startRecordAction() {
        // The calls follow MediaRecorder's required order: camera and sources, then output format,
        // then encoders, size and bit rate, then output file, prepare and start. Any exception,
        // including a null camera at unlock, lands in the catch.
        try {
            // unlock hands the camera to MediaRecorder; the catch relocks it on failure.
            mCamera.unlock();
            if (mMediaRecorder == null) {
                mMediaRecorder = new MediaRecorder();
                mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        Log.d(TAG, "onInfo: ");
                    }
                });
                mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        Log.d(TAG, "onError: ");
                    }
                });
            }
            // reset clears the recorder's camera, so it comes before setCamera.
            mMediaRecorder.reset();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (mCameraId == 1) {
                // The hint is fixed per camera id, matching the picture rotations set in
                // initConfig.
                mMediaRecorder.setOrientationHint(270);
            } else {
                mMediaRecorder.setOrientationHint(90);
            }
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Uses the camera preview size chosen in initConfig. The bit rate is five times the
            // pixel count, for example 1440 x 1080 x 5 = 7,776,000.
            int width = mPreviewWidth;
            int height = mPreviewHeight;
            mMediaRecorder.setVideoSize(width, height);
            mMediaRecorder.setVideoEncodingBitRate(width * height * 5);

            mMediaRecorder.setOutputFile(mVideoPath);
            mMediaRecorder.setPreviewDisplay(getHolder().getSurface());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (mMediaRecorder != null) mMediaRecorder.release();
            mMediaRecorder = null;
            if (mCamera != null) mCamera.lock();
            return false;
        }
    }

    /**
     * stop record video
     */
    public void stopRecordAction() {
        // Does nothing when no recorder exists, either because recording never started or because
        // it failed.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.setOnInfoListener(null);
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setPreviewDisplay(null);
                mMediaRecorder.stop();
                mMediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
                // stop throws when nothing was recorded, e.g. right after start: the recorder is
                // freed and no video is reported.
                mMediaRecorder.release();
                mMediaRecorder = null;
                return;
            }
            // The recorder is dropped after each recording, so the next start builds a fresh one.
            mMediaRecorder = null;

            // After a successful stop, the video is registered through the manager and a cover
            // frame is saved beside it. The callback then receives the video and cover paths
            // joined by a comma.
            VelrotorTakeManager.getInstance().updateVideoMedia(mContext, mVideoPath);
            String packageName = "";
            String appPackageName = "";
            try {
                PackageManager packageManager = mContext.getPackageManager();
                PackageInfo info = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                packageName = info.packageName;
                ApplicationInfo applicationInfo = mContext.getApplicationInfo();
                appPackageName = applicationInfo.packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            String doc = "/storage/emulated/0/Android/data/" + packageName + "/apps/" + appPackageName + "/doc";
            String iconPath = doc + "/candoo_video_cover.jpg";

            Bitmap bitmap = BitmapUtil.getVideoThumb(mVideoPath);
            BitmapUtil.saveBitmap(bitmap, iconPath, 100);

            VelrotorTakeManager.getInstance().updateImageMedia(mContext, iconPath);
            JSONObject result = new JSONObject();
            result.put("type", "video");
            result.put("path", mVideoPath + "," + iconPath);
            VelrotorTakeManager.getInstance().onTakeCallback("videoType", mVideoPath + "," + iconPath);
        }
    }

    /**
     * Maps the tap into camera area coordinates twice: a focus area at the preview size and a
     * metering area 1.5 times larger, both weighted 1000. It then starts a one-shot autofocus.
     */
    protected void focusOnRect(MotionEvent event) {
        if (mCamera != null) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            Rect rect = calculateTapArea(mPreviewWidth, mPreviewHeight, 1f, event.getRawX(), event.getRawY(), location[0], location[0] + getWidth(), location[1], location[1] + getHeight());
            Rect currentArea = calculateTapArea(mPreviewWidth, mPreviewHeight, 1.5f, event.getRawX(), event.getRawY(), location[0], location[0] + getWidth(), location[1], location[1] + getHeight());

            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // Areas are set only when the camera supports at least one; otherwise only the focus
            // mode changes.
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(focusAreas);
            }

            if (parameters.getMaxNumMeteringAreas() > 0){
                List<Camera.Area> meteringAreas = new ArrayList<>();
                meteringAreas.add(new Camera.Area(currentArea, 1000));
                parameters.setMeteringAreas(meteringAreas);
            }

            // A rejected parameter set is ignored, and autofocus still runs with the previous
            // settings.
            try {
                mCamera.setParameters(parameters);
            } catch (Exception ex) {

            }

            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean result, Camera camera) {

                }
            });

        }
    }

    public void focusOnTouch(MotionEvent event) {
        focusOnRect(event);
    }

    public void onTouch(Rect rect) {

    }

    /**
     * Converts a tap in screen pixels into a Rect in the camera's -1000..1000 space centred on the
     * view. The area is the preview size times the ratio, taken as screen pixels and then scaled.
     * Example: a view at 0..1080 wide, preview 1440x1080, ratio 1, tap x 540. pixelsPerUnitX is
     * 0.54, centerX = (540 - 720 - 540) / 0.54 = -1333, and left clamps to -1000. right = -1000 +
     * 1440 / 0.54 = 1666, which clamps to 1000.
     */
    public Rect calculateTapArea(int previewWidth, int previewHeight, float focusAreaRadiusRatio, float tapX, float tapY, int screenLocationX, int screenRight, int screenLocationY, int screenBottom) {

        int areaWidth = (int) ((float) previewWidth * focusAreaRadiusRatio);
        int areaHeight = (int) ((float) previewHeight * focusAreaRadiusRatio);

        int screenCenterX = (screenLocationX + screenRight) / 2;
        int screenCenterY = (screenLocationY + screenBottom) / 2;
        // scale from screen pixels to the camera's -1000..1000 area coordinates
        double pixelsPerUnitX = ((double) screenRight - screenLocationX) / 2000;
        double pixelsPerUnitY = ((double) screenBottom - screenLocationY) / 2000;

        int centerX = (int) ((tapX - areaWidth / 2 - screenCenterX) / pixelsPerUnitX);
        int centerY = (int) ((tapY - areaHeight / 2 - screenCenterY) / pixelsPerUnitY);
        int left = clamp(centerX, -1000, 1000);
        int top = clamp(centerY, -1000, 1000);
        int right = (int) (left + areaWidth / pixelsPerUnitX);
        int bottom = (int) (top + areaHeight / pixelsPerUnitY);
        left = clamp(left, -1000, 1000);
        right = clamp(right, -1000, 1000);
        top = clamp(top, -1000, 1000);
        bottom = clamp(bottom, -1000, 1000);

        return new Rect(left, top, right, bottom);
    }

    /**
     * Limits x to a..b inclusive, testing the upper bound first. For example, clamp(1666, -1000,
     * 1000) = 1000.
     */
    public int clamp(int x, int a, int b) {
        if (x > b) {
            return b;
        }

        if (x < a) {
            return a;
        }
        return x;
    }


    /**
     * mPicture reads the flag when each JPEG arrives, so the change also applies to a shot already
     * in progress.
     */
    public void continueTake(boolean continuous) {
        continuePhoto = continuous;
    }

    /**
     * Restarts a preview stopped by a single-shot picture; continuous mode restarts it itself.
     */
    public void resetCameraPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }
}
