/*
 * Parses JSON commands and starts the image editor, video editor, magnifier or system image picker
 * with startActivityForResult. Each uses its own request code: 1000 image edit, 1100 video edit,
 * 1200 magnifier, 1500 picker. onActivityResult turns results into an onActivityResult event. A
 * picker result instead opens the magnifier on the chosen image, and that magnifier's result
 * returns later under 1200. Every launch uses the context stored by the latest callMethod call,
 * which must be an Activity or the cast throws.
 */
package com.velrotor.album.uts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;
import com.tellarix.ClipMainActivity;
import com.zhaoss.weixinrecorded.activity.EditVideoActivity;
import com.velrotor.album.component.ScaleActivity;

/**
 * Launches the edit, magnifier and pick screens. Events are sent through the velrotorCameraManager
 * singleton's callback.
 */
public class velrotorEditImpl extends velrotorEditKitManager {
    private static final String ZM_KEY_TYPE = "type";
    private static final String ZM_KEY_DATA = "data";
    private Context mContext;
    private velrotorAlbumUtsCallback mCallback;

    @Override
    public String callMethod(Context context, String param, velrotorAlbumUtsCallback callback) {
        this.mContext = context;
        try {
            JSONObject jsonObject = JSONObject.parseObject(param);
            if (jsonObject == null) return null;
            String type = jsonObject.getString(ZM_KEY_TYPE);
            JSONObject data = jsonObject.getJSONObject(ZM_KEY_DATA);
            if ("setEventCallback".equals(type)) {
                this.mCallback = callback;
            } else if ("edit".equals(type)) {
                edit(data);
            } else if ("magnifier".equals(type)) {
                magnifier(data);
            } else if ("aaaa".equals(type)) {
                aaaa();
            }
        } catch (Exception e) {
            // A missing data object or a non-Activity context throws, and ends up here as a
            // callMethodError event sent through the camera manager.
            onEventCallback("callMethodError", e.getMessage());
        }
        return null;
    }

    private void onEventCallback(String type, Object data) {
        velrotorCameraManager.getInstance().onEventCallback(type, data);
    }

    private void edit(JSONObject data) {
        if (!checkAuth()) return;
        String imagePath = data.getString("path");
        String type = data.getString("type");
        boolean saveToPic = data.getBooleanValue("saveToPic");
        // A missing "type" key throws here. "video" opens the video editor under 1100; any other
        // value opens the image editor under 1000.
        if (type.equals("video")) {

            // The "edit" event is sent before launching. Its data is a nested object whose type
            // names the editor and whose data is a fixed message string.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "editVideo");
            jsonObject.put("data", "进入编辑视频");
            onEventCallback("edit", jsonObject);

            Intent intent = new Intent(mContext, EditVideoActivity.class);
            intent.putExtra("intent_path", imagePath);
            ((Activity) mContext).startActivityForResult(intent, 1100);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "editImage");
            jsonObject.put("data", "进入编辑图片");
            onEventCallback("edit", jsonObject);

            Intent intent = new Intent(mContext, ClipMainActivity.class);
            intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
            intent.putExtra("EXTRA_saveToPic", saveToPic);
            ((Activity) mContext).startActivityForResult(intent, 1000);
        }
    }

    private void magnifier(JSONObject data) {
        if (!checkAuth()) return;
        String imagePath = data.getString("path");
        float x = data.getFloatValue("x");
        float y = data.getFloatValue("y");
        Intent intent = new Intent(mContext, ScaleActivity.class);
        intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
        intent.putExtra("EXTRA_IMAGE_X", x);
        intent.putExtra("EXTRA_IMAGE_Y", y);
        ((Activity) mContext).startActivityForResult(intent, 1200);
    }

    private void aaaa() {
        // The chosen item's URI comes back in onActivityResult under request code 1500.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*"); // 选择图片
        ((Activity) mContext).startActivityForResult(intent, 1500);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The event at the end is sent for every request code, known or not. With a null intent or
        // an unknown code, its data is an empty object. Edit results carry a type plus nested path
        // and oldPath. Magnifier results carry x and y directly, with no type.
        JSONObject jsonObject = new JSONObject();
        if (requestCode == 1000) {//编辑
            jsonObject.put("type", "editImage");
            if (data != null) {
                String path = data.getStringExtra("savePath");
                String oldPath = data.getStringExtra("oldPath");
                JSONObject json = new JSONObject();
                json.put("path", path);
                json.put("oldPath", oldPath);
                jsonObject.put("data", json);
            }
        } else if (requestCode == 1100) {//编辑
            jsonObject.put("type", "editVideo");
            if (data != null) {
                String path = data.getStringExtra("savePath");
                String oldPath = data.getStringExtra("oldPath");
                JSONObject json = new JSONObject();
                json.put("path", path);
                json.put("oldPath", oldPath);
                jsonObject.put("data", json);
            }
        } else if (requestCode == 1200) {//放大镜
            if (data != null) {
                float x = data.getFloatExtra("EXTRA_IMAGE_X", 0);
                float y = data.getFloatExtra("EXTRA_IMAGE_Y", 0);
                jsonObject.put("x", x);
                jsonObject.put("y", y);
            }
        } else if (requestCode == 1500) { //相册
            if (data != null) {
                // The picked image is resolved to a file path and opened in the magnifier at 100,
                // 100. The event sent for this code is an empty object.
                String imgPath = getImagePath(data.getData());
                Intent intent = new Intent(mContext, ScaleActivity.class);
                intent.putExtra("EXTRA_IMAGE_PATH", imgPath);
                intent.putExtra("EXTRA_IMAGE_X", 100f);
                intent.putExtra("EXTRA_IMAGE_Y", 100f);
                ((Activity) mContext).startActivityForResult(intent, 1200);
            }
        }

        onEventCallback("onActivityResult", jsonObject);
    }

    /**
     * Returns null when the query gives no cursor, no rows or no DATA column.
     */
    private String getImagePath(Uri uri) {
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        String path = null;
        if (cursor != null) {
            // getColumnIndex returns -1 for an absent column, so the index is checked before it is
            // read.
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    private boolean checkAuth() {
        return true;
    }
}
