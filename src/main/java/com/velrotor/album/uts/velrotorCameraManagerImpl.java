/*
 * Holds one event callback and sends each event to it as a JSON string {"type": ..., "data": ...},
 * leaving data out when it is null. Events are dropped until setEventCallback stores a callback,
 * and each later call replaces it. callMethod does nothing and returns null.
 */
package com.velrotor.album.uts;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

public class  velrotorCameraManagerImpl extends velrotorCameraManager {
    private velrotorAlbumUtsCallback mCallback = null;
    @Override
    public String callMethod(Context context, String param, velrotorAlbumUtsCallback callback) {
        return null;
    }

    @Override
    public void onEventCallback(String type,Object object) {
        if(mCallback!=null){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            if(object!=null){
                jsonObject.put("data", object);
            }
            mCallback.onEventCallback(jsonObject.toJSONString());
        }
    }

    @Override
    public void setEventCallback(velrotorAlbumUtsCallback callback) {
        mCallback = callback;
    }
}
