/*
 * Holds the per-key license data in authDic, which CheckUtil fills, and judges it in getStatus by
 * checking file presence, platform, package name, expiry and feature list in that order. Any
 * failure goes through showTip, which records the message in the entry's AuthAlarmList, sets
 * IsshowNoAuth and shows a long Toast. Once IsshowNoAuth is set, later calls skip every check and
 * return true only when the last recorded message equals GANGXIE, so each key shows at most one
 * tip.
 */
package com.velrotor.album.util;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetStatusModel {
    private Context mContext;
    private String GANGXIE = "感谢试用示例工作室插件";
    private static GetStatusModel instance;

    private GetStatusModel(Context context) {
        mContext = context;
    }

    public static GetStatusModel getInstance(Context context) {
        if (instance == null) {
            synchronized (GetStatusModel.class) {
                if (instance == null) {
                    instance = new GetStatusModel(context);
                }
            }
        }
        return instance;
    }

    public JSONObject authDic = new JSONObject();

    public boolean getStatus(String type,String key) {
        JSONObject appAuth = authDic.getJSONObject(key);
        // authDic.getJSONObject(key) must be non-null here, and CheckUtil creates the entry before
        // any call reaches this method.
        boolean IsshowNoAuth = appAuth.containsKey("IsshowNoAuth") ? appAuth.getBoolean("IsshowNoAuth") : false;
        if (IsshowNoAuth) {
            JSONArray authAlarmList = appAuth.getJSONArray("AuthAlarmList");
            if (authAlarmList.getString(authAlarmList.size() - 1).equals(GANGXIE)) {
                return true;
            }
            return false;
        }
        boolean haveAuthFile = appAuth.containsKey("haveAuthFile") ? appAuth.getBoolean("haveAuthFile") : false;
        // A missing license file counts as a trial: the GANGXIE tip is shown once and true is
        // returned, and the early branch above keeps returning true after that.
        if (!IsshowNoAuth && !haveAuthFile) {
            String msg = GANGXIE;
            showTip(msg,key);
            return true;
        }
        boolean isPlat = false;
        JSONArray platFormList = appAuth.getJSONArray("Platformlist");
        for (Object item : platFormList) {
            String platform = item.toString().toLowerCase();
            // Platform names are compared case-insensitively, so "Android" and "ANDROID" both
            // match.
            if (platform.equals("android")) {
                isPlat = true;
            }
        }
        if (!IsshowNoAuth && !isPlat) {
            showTip("感谢试用示例工作室插件-当前平台未授杈",key);
            return false;
        }
        String packageName = mContext.getPackageName();
        JSONArray authAppList = appAuth.getJSONArray("AppIdList");
        if (!IsshowNoAuth && !authAppList.contains(packageName)) {
            showTip("感谢试用示例工作室插件-包名未授杈",key);
            return false;
        }
        String expireDate = appAuth.getString("ExpireDate");
        if (!IsshowNoAuth && !validDate(expireDate)) {
            showTip("感谢试用示例工作室插件-授权已过期",key);
            return false;
        }
        boolean isAuthAlarm = false;
        JSONArray authAlarmList = appAuth.getJSONArray("AuthAlarmList");
        if (authAlarmList != null) {
            for (Object item : authAlarmList) {
                if (item.toString().contains(type)) {
                    isAuthAlarm = true;
                }
            }
        }
        JSONArray authList = appAuth.getJSONArray("AuthList");
        // An empty type skips the feature check; otherwise the type must be in AuthList or appear
        // inside an earlier alarm message.
        if (type.length() > 0 && !authList.contains(type) && !isAuthAlarm) {
            showTip("感谢试用示例工作室插件-当前功能需要" + type + "授杈",key);
            return false;
        }
        return true;
    }

    private void showTip(String msg, String key) {
        JSONObject appAuthItem = authDic.getJSONObject(key);
        JSONArray authAlarmList = appAuthItem.getJSONArray("AuthAlarmList");
        if (authAlarmList != null) {
            authAlarmList.add(msg);
        } else {
            JSONArray newAuthAlarmList = new JSONArray();
            newAuthAlarmList.add(msg);
            appAuthItem.put("AuthAlarmList", newAuthAlarmList);
        }
        appAuthItem.put("IsshowNoAuth", true);
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);

        toast.show();
    }

    /**
     * The string parses to midnight at the start of that day in the default time zone, so a
     * license lapses as soon as its expiry day begins. Unparsable or null input returns false.
     */
    private static boolean validDate(String str) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(str);
            return System.currentTimeMillis() <= date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
