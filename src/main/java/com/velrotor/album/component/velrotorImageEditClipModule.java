/*
 * Callers pass a source path and a callback. edit stores the callback and starts the editor under
 * request code 1000, and onActivityResult answers once and then clears it, so each edit needs its
 * own callback.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.VelrotorTakeManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import me.minetsh.imaging.IMGEditActivity;

/**
 * Opens IMGEditActivity with an output path from VelrotorTakeManager and reports the saved path once.
 */
public class velrotorImageEditClipModule extends UniModule {

    private UniJSCallback mTakeCallback = null;

    @UniJSMethod
    public void edit(String path, UniJSCallback callback) {
        mTakeCallback = callback;
        // Fetched before launch so the editor is told where to write; the path reported back is
        // read from the editor's savePath extra instead.
        String outPutFilePath = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());

        //打开Activity
        Intent intent = new Intent(mUniSDKInstance.getContext(), IMGEditActivity.class);
        intent.putExtra(IMGEditActivity.EXTRA_IMAGE_PATH, path);
        intent.putExtra("IMAGE_SAVE_PATH", outPutFilePath);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the editor's own result, and only while an edit waits for it, is reported.
        if (requestCode != 1000 || mTakeCallback == null) return;

        // 返回数据
        JSONObject keepAliveResult = new JSONObject();
        // When the editor returns no Intent, the callback still fires with an empty object.
        if(data != null) {
          String savePath = data.getStringExtra("savePath");
          keepAliveResult.put("data", savePath); //执行完UI操作后返回的数据
        }
        // invoke rather than invokeAndKeepAlive, so the JS callback is released after this one
        // result.
        mTakeCallback.invoke(keepAliveResult);
        mTakeCallback = null;
    }
}
