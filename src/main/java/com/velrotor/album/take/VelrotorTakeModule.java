/*
 * Connects script calls to native capture screens and to simple image edits. Picker and takePhoto
 * each take the host Activity and ask PermissionUtil for permissions. On a grant they pass params
 * and the script callback to the VelrotorTakeManager singleton; on a denial the callback gets
 * "onGrantFailed". setImageQuality and setImageHeight decode a stored image, re-encode it to a new
 * path from the manager, and hand that path to the callback.
 */
package com.velrotor.album.take;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.util.BitmapUtil;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.util.CallbackUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class VelrotorTakeModule extends UniModule {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil is a singleton that holds the pending request, so forwarding the result
        // here is what lets the listeners given to requestPermissions in Picker and takePhoto
        // receive it.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @UniJSMethod
    public void Picker(final JSONObject params, final UniJSCallback jsCallback) {
        // If the context is not an Activity, no permission request is made and jsCallback is never
        // invoked.
        if(mUniSDKInstance.getContext() instanceof Activity){
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isGranted, String message) {
                    if(isGranted) {
                        VelrotorTakeManager.getInstance().takeVideo(mUniSDKInstance.getContext(), params, jsCallback);
                    }
                    else {
                        CallbackUtil.onCallback("onGrantFailed", message, jsCallback);
                    }
                }
            });
        }
    }

    @UniJSMethod
    public void takePhoto(final JSONObject params, final UniJSCallback jsCallback) {
        if(mUniSDKInstance.getContext() instanceof Activity){
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isGranted, String message) {
                    if(isGranted) {
                        VelrotorTakeManager.getInstance().takePhoto(mUniSDKInstance.getContext(), params, jsCallback);
                    }
                    else {
                        CallbackUtil.onCallback("onGrantFailed", message, jsCallback);
                    }
                }
            });
        }
    }

    @UniJSMethod
    public void setImageQuality(float quality,String sourceFile,UniJSCallback callback){
        // Without a callback nothing is done, and a file that fails to decode produces neither
        // output nor a callback.
        if(callback != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(sourceFile);
            if(bitmap != null) {
                // Quality is multiplied by 100, truncated to an int and clamped to 1..100. For
                // example, 0.855 gives 85.5, which truncates to 85; 1.2 gives 120, which clamps to
                // 100; 0 clamps up to 1.
                quality = quality * 100;
                quality = Math.min((int)quality, 100);
                quality = Math.max(quality, 1);
                String outPath = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());
                BitmapUtil.saveBitmap(bitmap,outPath,(int)quality);
                callback.invoke(outPath);
                return;
            }
        }
    }

    @UniJSMethod
    public void setImageHeight(int height,String sourceFile,UniJSCallback callback){
        if(callback != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(sourceFile);
            if(bitmap != null) {
                String outPath = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());
                // A width of 0 is passed along with the requested height, and the result is saved
                // at quality 100.
                Bitmap scaledBitmap = BitmapUtil.scaleBitmap(bitmap,0,height);
                BitmapUtil.saveBitmap(scaledBitmap,outPath,100);
                callback.invoke(outPath);
                return;
            }
        }
    }
}
