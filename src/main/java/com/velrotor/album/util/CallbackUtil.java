/*
 * Wraps a result in a fastjson object and delivers it to UniJSCallback callbacks, keyed by either
 * a numeric code or a string type. The payload goes under "data" only when it is non-null. The
 * keep-alive variants call invokeAndKeepAlive instead of invoke, and the list variant sends the
 * same payload to each callback in list order.
 */
package com.velrotor.album.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

public class CallbackUtil {
    /**
     * A null callback makes the call a no-op, and nothing is built or sent.
     */
    public static void onCallback(int code, Object data, UniJSCallback uniJSCallback) {
        if (uniJSCallback != null) {
            JSONObject jsData = new JSONObject();
            jsData.put("code", code);
            if (data != null) {
                jsData.put("data", data);
            }

            uniJSCallback.invoke(jsData);
        }

    }

    public static void onCallback(String type, Object data, UniJSCallback uniJSCallback) {
        if (uniJSCallback != null) {
            JSONObject jsData = new JSONObject();
            jsData.put("type", type);
            if (data != null) {
                jsData.put("data", data);
            }

            uniJSCallback.invoke(jsData);
        }

    }
    public static void onKeepAliveCallback(String type, Object data, UniJSCallback uniJSCallback) {
        if (uniJSCallback != null) {
            JSONObject jsData = new JSONObject();
            jsData.put("type", type);
            if (data != null) {
                jsData.put("data", data);
            }
            uniJSCallback.invokeAndKeepAlive(jsData);
        }

    }

    /**
     * A null or empty list sends nothing; null entries inside the list are skipped by
     * onKeepAliveCallback's own null check.
     */
    public static void onKeepAliveCallbacks(String type, Object data, List<UniJSCallback> uniJSCallbackList) {
        if (uniJSCallbackList != null && uniJSCallbackList.size() > 0) {
            for (UniJSCallback item : uniJSCallbackList) {
                onKeepAliveCallback(type, data, item);
            }
        }
    }

}
