/*
 * Turns JSON commands of the form {"type": ..., "data": {...}} into calls on one camera view, and
 * passes that view's own JSON events back out. callMethod stores the parent and its context on
 * every call, so it must run before initCameraView, which builds the view inside the parent stored
 * last. Each command method except checkPermission forwards only when the view exists, so commands
 * sent before initCameraView have no effect. The host must pass its activity and permission
 * results to onActivityResult and onRequestPermissionsResult, which hand them to PermissionUtil.
 */
package com.velrotor.album.uts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.take.view.tabeVideoView;

/**
 * Bridges JSON commands from the host to a single tabeVideoView. Events go out through the
 * velrotorCameraManager singleton's callback, not through the callback passed to callMethod.
 */
public class velrotorCameraKitViewImpl {

    private static final String ZM_KEY_TYPE = "type";
    private static final String ZM_KEY_DATA = "data";
    private Context mContext;
    private ViewGroup mParent;
    private tabeVideoView cameraView;
    private velrotorAlbumUtsCallback mCameraKitCallback;

    /**
     * The parent, context and callback are overwritten on every call, whatever the command. For
     * example, {"type":"flashLightAction","data":{"open":true}} ends in flashLightAction(true).
     */
    public void callMethod(ViewGroup parent, String param, velrotorAlbumUtsCallback callback) {
        mContext = parent.getContext();
        mParent = parent;
        mCameraKitCallback = callback;
        try {
            JSONObject parseObject = JSONObject.parseObject(param);
            // A param that parses to no object returns here and sends no event.
            if (parseObject == null) return;
            String type = parseObject.getString(ZM_KEY_TYPE);
            JSONObject data = parseObject.getJSONObject(ZM_KEY_DATA);
            if ("setEventCallback".equals(type)) {
                mCameraKitCallback = callback;
            } else if ("checkPermission".equals(type)) {
                checkPermission();
            } else if ("changeType".equals(type)) {
                // The integer for changeType is read from the "front" key.
                changeType(data.getIntValue("front"));
            } else if ("useFrontCamera".equals(type)) {
                // getBooleanValue gives false for an absent key, so here and in the other boolean
                // commands a missing flag acts as false; for takeVideoAction that means the stop
                // call.
                useFrontCamera(data.getBooleanValue("front"));
            } else if ("flashLightAction".equals(type)) {
                flashLightAction(data.getBooleanValue("open"));
            } else if ("takePhotoAction".equals(type)) {
                takePhotoAction();
            } else if ("takeVideoAction".equals(type)) {
                takeVideoAction(data.getBooleanValue("record"));
            } else if ("stopRecordAction".equals(type)) {
                stopRecordAction();
            } else if ("continueTake".equals(type)) {
                continueTake(data.getBooleanValue("aaa"));
            } else if ("resetCameraPreview".equals(type)) {
                resetCameraPreview();
            }
        } catch (Exception e) {
            // A missing data object leaves data null, so any command that reads it throws and ends
            // up here as a callMethodError event. An unknown type sends no event at all.
            onUtsEventCallback("callMethodError",e.getMessage());
        }
    }

    private void onUtsEventCallback(String type, Object data) {
        velrotorCameraManager.getInstance().onEventCallback(type,data);
    }

    /**
     * Creates the view only once; later calls do nothing while cameraView exists. callMethod must
     * run first to set mContext, and mContext must be an Activity or the cast throws. The view is
     * added to mParent, filling it.
     */
    public void initCameraView() {
        if (cameraView != null) return;
        if (mContext == null) return;
        cameraView = new tabeVideoView(mContext);
        // The view is added to the layout before permission is asked, so it stays there even when
        // access is denied.
        mParent.addView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Activity activity = (Activity) mContext;
        PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean granted, String message) {
                // On denial the only effect is a noAuthority event with no data. initSubView and
                // the view's event callback are set only on the granted path.
                if (!granted) {
                    onUtsEventCallback("noAuthority", null);
                } else {
                    WindowManager wm = activity.getWindowManager();
                    Display display = wm.getDefaultDisplay();
                    Point outSize = new Point();
                    display.getSize(outSize);
                    int screenWidth = outSize.x;
                    int screenHeight = outSize.y;
                    cameraView.initSubView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    cameraView.setUtsEventCallback(new  velrotorAlbumUtsCallback(){

                        @Override
                        public void onEventCallback(String param) {
                            // Each event string from the view is split back into type and data, so
                            // the manager can rebuild one envelope. A string that fails to parse
                            // becomes a callbackError event.
                            try {
                                JSONObject event = JSONObject.parseObject(param);
                                String type = event.getString(ZM_KEY_TYPE);
                                Object data = event.get(ZM_KEY_DATA);
                                onUtsEventCallback(type,data);
                            } catch (Exception e) {
                                onUtsEventCallback("callbackError",e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports the outcome as a checkPermission event whose data is "success" or "noAuthority".
     * Nothing happens when the stored context is not an Activity, which includes a null context
     * before any callMethod call.
     */
    private void checkPermission() {
        if (!checkAuth()) return;
        // 需要有activity才可以用于申请权限
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            tabeVideoView tabeVideoView=new com.velrotor.album.take.view.tabeVideoView(mContext);
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean granted, String message) {
                    if (!granted) {
                        onUtsEventCallback("checkPermission","noAuthority");
                    } else {
                        onUtsEventCallback("checkPermission","success");
                    }
                }
            });
        }
    }

    private void changeType(int type) {
        if (!checkAuth()) return;
        if (cameraView != null)
            cameraView.changeType(type);
    }

    private void useFrontCamera(Boolean front) {
        if (!checkAuth()) return;
        if (cameraView != null)
            cameraView.useFrontCamera(front);
    }

    private void flashLightAction(Boolean open) {
        if (!checkAuth()) return;
        if (cameraView != null)
            cameraView.flashLightAction(open);
    }

    private void takePhotoAction() {
        if (!checkAuth()) return;
        if (cameraView != null)
            cameraView.takePicture();
    }

    /**
     * true starts recording and false stops it, so this stop path makes the same view call as
     * stopRecordAction.
     */
    private void takeVideoAction(boolean record) {
        if (!checkAuth()) return;
        if (cameraView != null) {
            if (record) {
                cameraView.startRecordAction();

            } else {
                cameraView.stopRecordAction();
            }
        }
    }

    private void stopRecordAction() {
        if (!checkAuth()) return;
        if (cameraView != null) {
            cameraView.stopRecordAction();
        }
    }

    private void continueTake(boolean continuous) {
        if (!checkAuth()) return;
        if (cameraView != null) {
            cameraView.continueTake(continuous);
        }
    }

    private void resetCameraPreview() {
        if (!checkAuth()) return;
        if (cameraView != null) {
            cameraView.resetCameraPreview();
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data){
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Always returns true, so every command guard in this class passes.
     */
    private boolean checkAuth() {
        return true;
    }

}
