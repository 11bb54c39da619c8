/*
 * Decides whether a licensed feature may run by loading license files for a key into the shared
 * GetStatusModel.authDic and leaving the final verdict to GetStatusModel.getStatus. The first
 * checkAuth for a key creates an empty entry, builds a directory path from the package name and
 * the app id read from assets, and scans that directory recursively. Each matching file is read,
 * Base64-decoded, AES-decrypted with a key derived from the MD5 of the key, and parsed by Gson
 * into authModel. Later calls for the same key skip the scan and go straight to getStatus.
 */
package com.velrotor.album.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CheckUtil {
    /**
     * A lazily created singleton; the context from the first getInstance call is kept in the
     * static instance, and contexts passed later are ignored.
     */
    private static CheckUtil instance;
    private Context mContext;
    private String GANGXIE = "感谢试用示例工作室插件";

    private CheckUtil(Context context) {
        mContext = context;
    }

    public static CheckUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (CheckUtil.class) {
                if (instance == null) {
                    instance = new CheckUtil(context);
                }
            }
        }
        return instance;
    }
    /**
     * On the first call for a key, the result is only whether a license entry was stored
     * (haveAuthFile set), although the scan may already have run getStatus and shown a tip. Every
     * later call returns the getStatus result directly.
     */
    public boolean checkAuth(String type,String key) {
        JSONObject appAuth = GetStatusModel.getInstance(mContext).authDic.getJSONObject(key);
        if ( appAuth != null) {
            return GetStatusModel.getInstance(mContext).getStatus(type,key);
        } else {
            JSONObject appAuthItem = new JSONObject();
            // The entry is created before scanning because getAllFiles writes into it and would
            // otherwise get null from authDic.
            GetStatusModel.getInstance(mContext).authDic.put(key, appAuthItem);
        }
        cheackFile(type,key);
        appAuth = GetStatusModel.getInstance(mContext).authDic.getJSONObject(key);
        return appAuth != null && appAuth.containsKey("haveAuthFile");
    }

    private void cheackFile(String type,String key) {
        String appId = "";
        String pgName = "";

        try {
            // assets文件夹
            mContext.getAssets();
            // 得到当前应用程序包
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // 得到应用程序信息
            mContext.getApplicationInfo();
            appId = getAppId(mContext);
            pgName = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If getAppId found nothing, its null becomes the text "null" in this path.
        String filePath = "/storage/emulated/0/Android/data/" + pgName + "/apps/" + appId + "/www/static/VelroTorLic";
        getAllFiles(filePath,type,key);
    }

    private void getAllFiles(String dirPath, String type,String key) {
        JSONObject appAuthItem = GetStatusModel.getInstance(mContext).authDic.getJSONObject(key);
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        // This is a substring test on the full path, so any path containing ".lic"
                        // qualifies, not only names ending with it; files that fail to decrypt
                        // give null and are skipped.
                        if (file.getAbsolutePath().contains(".lic")) {
                            String content = readFileFromInternalStorage(file.getAbsolutePath());
                            content = decrypt(content, md5(key));
                            if (content != null) {
                                Gson gson = new Gson();
                                authModel mAuthtModel = gson.fromJson(content, authModel.class);
                                // Each file with a non-empty app id list overwrites the entry's
                                // fields, so the last such file wins unless getStatus accepts one
                                // first. The return leaves only this directory level, and a parent
                                // level keeps iterating.
                                if (mAuthtModel.getAppIdList().size() > 0) {
                                    appAuthItem.put("AuthList", mAuthtModel.getAuthList());
                                    appAuthItem.put("Platformlist", mAuthtModel.getPlatFormList());
                                    appAuthItem.put("AppIdList", mAuthtModel.getAppIdList());
                                    appAuthItem.put("ExpireDate", mAuthtModel.getExpireDate());
                                    appAuthItem.put("haveAuthFile", true);
                                    if (GetStatusModel.getInstance(mContext).getStatus(type,key)) {
                                        return;
                                    }
                                }
                            }
                        }
                    } else if (file.isDirectory()) {
                        getAllFiles(file.getAbsolutePath(),type,key);
                    }
                }
            }
        }
    }


    /**
     * Lines are rejoined with "\n". On any read error, the text gathered so far is returned,
     * possibly empty, instead of an exception being thrown.
     */
    public String readFileFromInternalStorage(String path) {
        StringBuilder content = new StringBuilder();
                try {
                    File file = new File(path);
                    FileInputStream fis = new FileInputStream(file);
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        content.append(line).append("\n");
                    }
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return content.toString();

    }

    /**
     * Returns null on any failure, including bad Base64 or a padding mismatch raised by doFinal.
     */
    public String decrypt(String encryptedText, String key) {
        try {
            byte[] keyBytes = getKeyBytes(key);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] encryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Keys that are already 16, 24 or 32 UTF-8 bytes are used directly as AES-128/192/256 keys,
     * and any other length is hashed with SHA-256 and cut to its first 16 bytes. The 16 hex
     * characters produced by md5 are 16 bytes, so decrypt uses them unchanged.
     */
    private static byte[] getKeyBytes(String key) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length == 16 || keyBytes.length == 24 || keyBytes.length == 32) {
            return keyBytes;
        } else {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest(keyBytes);
            byte[] truncatedKeyBytes = new byte[16];
            System.arraycopy(digest, 0, truncatedKeyBytes, 0, 16);
            return truncatedKeyBytes;
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits (byte 0x0a gives "a", padded to "0a"),
     * which makes 32 characters that are then cut to the first 16.
     */
    private static String md5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(str.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            // 只取16位
            if (result.length() > 16) {
                result = result.substring(0, 16);
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


/**
 * Reads the whole asset into one buffer and takes the first appid="..." attribute with a
 * non-greedy match; returns null when the asset is missing or has no match.
 */
private static String getAppId(Context context) {
    String appid = null;
    try {
        InputStream inputStream = context.getAssets().open("data/dcloud_control.xml");
        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        String xmlString = new String(buffer);

        // 使用正则表达式提取appid
        Pattern pattern = Pattern.compile("appid=\"(.*?)\"");
        Matcher matcher = pattern.matcher(xmlString);
        if (matcher.find()) {
            appid = matcher.group(1);
        }

        inputStream.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
    return appid;
}
}
