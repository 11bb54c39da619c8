/*
 * Bridges JS calls to native editing screens and reports their results through one stored
 * callback. edit, magnifier and aaaa each overwrite mTakeCallback and start an activity with its
 * own request code: 1000 for the image clipper, 1100 for the video editor, 1200 for the magnifier
 * and 1500 for a gallery pick. onActivityResult maps that code to a JSON result and sends it with
 * keep-alive. A gallery pick is turned into a file path by getImagePath and goes straight on to
 * the magnifier under 1200, so one aaaa call can produce two callbacks. getFileSize stands apart
 * and returns its answer directly.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;
import com.tellarix.ClipMainActivity;
import com.zhaoss.weixinrecorded.activity.EditVideoActivity;
import com.velrotor.album.util.CheckUtil;
import com.velrotor.album.util.GetStatusModel;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

public class VelrotorEditModule extends UniModule {

    /**
     * Shared by every launching method, and each call replaces it, so results from a screen
     * started earlier go to whichever callback was stored last.
     */
    private UniJSCallback mTakeCallback = null;

    // Key of intent path, string type
    public static final String INTENT_PATH = "intent_path";

    /**
     * Runs both lookups with fixed arguments and returns true whatever they report, so the early
     * returns in edit and magnifier are never taken.
     */
    private boolean checkAuth() {
        CheckUtil.getInstance(mWXSDKInstance.getContext()).checkAuth("相册4", "VelroTorAblum");
        GetStatusModel.getInstance(mWXSDKInstance.getContext()).getStatus("相册4", "VelroTorAblum");

        return true;
    }

    @UniJSMethod
    public void edit(JSONObject options, UniJSCallback callback) {
        if (!checkAuth()) return;
        mTakeCallback = callback;
        String path = options.getString("path");
        String type = options.getString("type");
        boolean saveToPic = options.getBooleanValue("saveToPic");

        // Only the exact string "video" opens the video editor; any other type opens the image
        // clipper.
        if(type.equals("video")) {
          JSONObject keepAliveResult = new JSONObject();
          keepAliveResult.put("type", "editVideo");
          keepAliveResult.put("data", "进入编辑视频");
    
          //打开Activity
          Intent intent = new Intent(mUniSDKInstance.getContext(), EditVideoActivity.class);
          // The video editor receives only the path; saveToPic is passed to the image clipper
          // alone.
          intent.putExtra(INTENT_PATH, path);
          ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1100);
        }
        else {
          JSONObject keepAliveResult = new JSONObject();
          keepAliveResult.put("type", "editImage");
          keepAliveResult.put("data", "进入编辑图片");
    
          //打开Activity
          Intent intent = new Intent(mUniSDKInstance.getContext(), ClipMainActivity.class);
          intent.putExtra("EXTRA_IMAGE_PATH", path);
          intent.putExtra("EXTRA_saveToPic", saveToPic);
          ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1000);
        }
    }

    @UniJSMethod
    public void magnifier(JSONObject options, UniJSCallback callback) {
        if (!checkAuth()) return;
        mTakeCallback = callback;
        String path = options.getString("path");
        // The coordinates are read as ints and widened to float to match the magnifier's float
        // extras; its answer comes back under 1200 as x and y.
        float x = options.getIntValue("x");
        float y = options.getIntValue("y");
        
        //打开Activity
        Intent intent = new Intent(mUniSDKInstance.getContext(), ScaleActivity.class);
        intent.putExtra("EXTRA_IMAGE_PATH", path);
        intent.putExtra("EXTRA_IMAGE_X", x);
        intent.putExtra("EXTRA_IMAGE_Y", y);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1200);
    }

    /**
     * With uiThread false the value is returned to JS directly rather than through a callback.
     * Example: an existing 2048-byte file gives 2048.0, while a missing path or any exception,
     * such as a null path, gives -1.
     */
    @UniJSMethod(uiThread = false)
    public double getFileSize(String path){
        try {
            File file = new File(path);
            if (file.exists()) {
                return file.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The callback passed here is stored, as edit and magnifier do; the gallery pick and the
     * chained magnifier report to it.
     */
    @UniJSMethod
    public void aaaa(UniJSCallback callback) {
        mTakeCallback = callback;

        //打开图库选择图片
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The pick comes back as a content URI in the result Intent, which the 1500 branch turns
        // into a file path.
        intent.setType("image/*");
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 返回数据
        JSONObject keepAliveResult = new JSONObject();
        // resultCode is not checked; when a screen returns no Intent, only the type field is sent.
        if(requestCode == 1000) {
          keepAliveResult.put("type", "editImage");
          if(data != null) {
            String savePath = data.getStringExtra("savePath");
            String oldPath = data.getStringExtra("oldPath");
    
            JSONObject keepAliveResultData = new JSONObject();
            keepAliveResultData.put("path", savePath);
            keepAliveResultData.put("oldPath", oldPath);
            keepAliveResult.put("data", keepAliveResultData); //执行完UI操作后返回的数据
          }
        } else if(requestCode == 1100) {
          keepAliveResult.put("type", "editVideo");
          if(data != null) {
            String savePath = data.getStringExtra("savePath");
            String oldPath = data.getStringExtra("oldPath");
    
            JSONObject keepAliveResultData = new JSONObject();
            keepAliveResultData.put("path", savePath);
            keepAliveResultData.put("oldPath", oldPath);
            keepAliveResult.put("data", keepAliveResultData); //执行完UI操作后返回的数据
          }
        } else if(requestCode == 1200) {
            //放大镜的值
            if (data != null) {
                // A missing extra reads as 0, so a returned Intent without coordinates reports x
                // and y as 0.
                float x = data.getFloatExtra("EXTRA_IMAGE_X", 0);
                float y = data.getFloatExtra("EXTRA_IMAGE_Y", 0);
                keepAliveResult.put("x", x);
                keepAliveResult.put("y", y);
            }
        } else if(requestCode == 1500) {
            // The picked image opens in the magnifier at a fixed start point of 100, 100. This
            // branch still goes on to send an empty object to the callback, and the magnifier's
            // own result arrives later under 1200.
            if (data != null) {
                // getImagePath can return null, and that null is passed on as the magnifier's
                // path.
                String snapShotPath = getImagePath(data.getData());
                Intent intent = new Intent(mUniSDKInstance.getContext(), ScaleActivity.class);
                intent.putExtra("EXTRA_IMAGE_PATH", snapShotPath);
                intent.putExtra("EXTRA_IMAGE_X", 100f);
                intent.putExtra("EXTRA_IMAGE_Y", 100f);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1200);
            }
        }

        // Keep-alive lets the same JS callback receive every later result. Before any call has
        // stored a callback, results are dropped.
        if (mTakeCallback != null) mTakeCallback.invokeAndKeepAlive(keepAliveResult);
    }

    /**
     * Resolves a content URI to a file path through the DATA column. Returns null when the query
     * gives no cursor, no rows or no DATA column.
     */
    private String getImagePath(Uri uri) {
        String path = null;
        Cursor cursor = mUniSDKInstance.getContext().getContentResolver().query(uri, null, null, null, null);
        // 如果是一张图片则会返回一条数据
        if (cursor != null){
            // getColumnIndex returns -1 for an absent column, which is why the index is checked
            // before getString reads it.
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0){
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            // Closed whenever a cursor was returned, whether or not a row was read.
            cursor.close();
        }

        return path;
    }
}
