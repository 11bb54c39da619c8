/*
 * Exposes two JavaScript-callable checks to a uni-app page, one for the camera and one for the
 * album, each handed to the shared PermissionUtil singleton with a listener. Each check reports
 * its outcome through a keep-alive callback tagged "success" or "noAuthority". The listener may
 * finish only after the host delivers the permission answer to onRequestPermissionsResult, which
 * forwards it to the same singleton.
 */
package com.velrotor.album;

import android.app.Activity;

import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.util.CallbackUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class VelrotorAlbumModule extends UniModule {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission checks below complete when the host forwards the answer here.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod()
    public void checkCameraPermission(final UniJSCallback jsCallback){

        // The cast throws ClassCastException if the instance context is not an Activity.
        Activity context = (Activity) mUniSDKInstance.getContext();

        PermissionUtil.getInstance().requestPermissions(context, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean result, String msg) {
                // A grant sends true as the payload and a denial sends null; the listener's msg is
                // never passed to JavaScript.
                if(result) {
                    CallbackUtil.onKeepAliveCallback("success", result, jsCallback);
                }else {
                    CallbackUtil.onKeepAliveCallback("noAuthority", null, jsCallback);
                }
            }
        });
    }

    @UniJSMethod()
    public void checkAlbumPermission(final UniJSCallback jsCallback){

        Activity context = (Activity) mUniSDKInstance.getContext();

        // Uses the same flow as the camera check but calls requestFilePermission.
        PermissionUtil.getInstance().requestFilePermission(context, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean result, String msg) {
                if (result) {
                    CallbackUtil.onKeepAliveCallback("success", result, jsCallback);
                } else {
                    CallbackUtil.onKeepAliveCallback("noAuthority", null, jsCallback);
                }
            }
        });
    }

}
