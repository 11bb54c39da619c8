/*
 * Opens and drives one legacy android.hardware.Camera at a time. openCamera takes the first camera
 * with the wanted facing, picks a preview size, turns on continuous-picture focus when offered and
 * sets the display rotation, caching the preview size for callers. startPreview needs a camera
 * already opened; releaseCamera frees the device, and switchCamera closes and reopens on the other
 * facing.
 */
package com.velrotor.album.take;

import android.app.Activity;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * The camera of the take screens. Every method does nothing while no camera is open.
 */
public class CameraProxy {
    private final static String TAG = CameraProxy.class.getSimpleName();
    // Longer preview sides are skipped, because the video screen records at the preview size.
    private final static int MAX_PREVIEW_SIDE = 1920;

    private Activity mActivity;
    private Camera mCamera;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    public CameraProxy(Activity activity) {
        mActivity = activity;
    }

    public void openCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            int cameraId = findCameraId(mFacing);
            // No camera faces this way: mCamera stays null, so the other methods do nothing.
            if (cameraId < 0) {
                return;
            }
            mCamera = Camera.open(cameraId);
            // Fills mCameraInfo for the opened id; setDisplayOrientation reads its facing and
            // sensor orientation.
            Camera.getCameraInfo(cameraId, mCameraInfo);
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = getBestPreviewSize(parameters);
            parameters.setPreviewSize(size.width, size.height);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // setParameters throws when the device rejects a value; the catch below then releases
            // the camera so it is not left half set up.
            mCamera.setParameters(parameters);
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            setDisplayOrientation();
        } catch (Exception e) {
            // Camera.open throws while another app holds the camera.
            Log.e(TAG, "openCamera failed", e);
            releaseCamera();
        }
    }

    public void startPreview(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "startPreview failed", e);
            }
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void switchCamera() {
        // The other facing is checked before anything is closed, so on a device with one camera
        // the open camera stays as it is.
        int facing = isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (findCameraId(facing) < 0) {
            return;
        }
        stopPreview();
        releaseCamera();
        // Facing changes before opening, so if openCamera fails the proxy stays on the new facing
        // with no camera open. The preview is not restarted here, so callers call startPreview
        // again.
        mFacing = facing;
        openCamera();
    }

    public Camera getCamera() {
        return mCamera;
    }

    public boolean isFrontCamera() {
        return mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    private int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // An id whose info cannot be read is skipped; the first match wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            try {
                Camera.getCameraInfo(i, info);
            } catch (Exception e) {
                continue;
            }
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported size whose long-to-short ratio is closest to the screen's, the larger one on
     * a tie.
     */
    private Camera.Size getBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // If no supported size passes the side limit, this current preview size is what is
        // returned.
        Camera.Size best = parameters.getPreviewSize();
        if (sizes == null) {
            return best;
        }
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        // Long side over short side, so the result does not depend on orientation; 2340x1080 gives
        // about 2.167. Math.max(1, ...) avoids dividing by zero.
        float screenRatio = (float) Math.max(metrics.widthPixels, metrics.heightPixels) / Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (Math.max(size.width, size.height) > MAX_PREVIEW_SIDE) {
                continue;
            }
            float diff = Math.abs((float) Math.max(size.width, size.height) / Math.min(size.width, size.height) - screenRatio);
            // Ratio gaps within 0.01 count as a tie, and then the larger area wins: with a screen
            // ratio of 1.778, 1920x1080 (gap 0) replaces 1280x720 (gap 0), while 1440x1080 (gap
            // 0.444) loses.
            if (diff < bestDiff - 0.01f || (diff < bestDiff + 0.01f && size.width * size.height > best.width * best.height)) {
                bestDiff = Math.min(diff, bestDiff);
                best = size;
            }
        }
        return best;
    }

    /**
     * Same rule as SurfacePreview: for the usual sensors in portrait this gives 90 for both
     * cameras, the front one mirrored by the system.
     */
    private void setDisplayOrientation() {
        int degrees = 0;
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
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
            // The front camera adds the screen angle to the sensor's and negates the sum to undo
            // the mirror: sensor 270 in portrait gives 90. The back camera subtracts it: sensor 90
            // with the screen at 90 gives 0.
            result = (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        } else {
            result = (mCameraInfo.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
    }
}
