/*
 * Runs runtime-permission requests and reports each outcome once to a listener. When nothing is
 * missing the listener is answered at once without any dialog; otherwise the request is filed in a
 * map and shown through ActivityCompat. The forwarded result takes the entry out of the map and
 * reports the permissions still denied, with a readable message. An entry stays in the map until a
 * result with its code is forwarded.
 */
package com.velrotor.album.take.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for the camera and media permissions. Hosts forward onRequestPermissionsResult and
 * onActivityResult here; each request keeps its own code, so several can be pending at once.
 */
public class PermissionUtil {

    /**
     * After 7999 the counter wraps to 7100, so a code comes back only after 900 further requests;
     * a request still pending under it would then be replaced in the map.
     */
    private static final int FIRST_REQUEST_CODE = 7100;
    private static final int LAST_REQUEST_CODE = 7999;

    private static PermissionUtil instance;

    private final Map<Integer, Request> mRequests = new HashMap<>();
    private int mNextRequestCode = FIRST_REQUEST_CODE;

    public interface OnPermissionListener {
        void onCompleted(boolean granted, String message);
    }

    private static class Request {
        Context context;
        String[] permissions;
        OnPermissionListener listener;
    }

    /**
     * Lazily created under the class lock; the single instance holds every pending request, so
     * results forwarded from any host reach the right listener.
     */
    public static synchronized PermissionUtil getInstance() {
        if (instance == null) {
            instance = new PermissionUtil();
        }
        return instance;
    }

    /**
     * Camera and microphone, plus the storage permissions that older versions need for the
     * files the take screens write.
     */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        // From API 33 the storage read permission no longer grants media access, so it is added
        // only below that level.
        if (Build.VERSION.SDK_INT < 33) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT < 29) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        request(activity, permissions, listener);
    }

    public void requestFilePermission(Activity activity, OnPermissionListener listener) {
        List<String> permissions = new ArrayList<>();
        // API 33 and later split media reading into per-type permissions, here images and video.
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            // Writing to shared storage needs no permission from API 29 on.
            if (Build.VERSION.SDK_INT < 29) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        request(activity, permissions, listener);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry means a request completes at most once; codes not filed here, such as
        // another feature's, are ignored.
        Request request = mRequests.remove(requestCode);
        if (request == null) {
            return;
        }
        Map<String, Integer> results = new HashMap<>();
        // Math.min keeps the loop inside both arrays if their lengths differ.
        for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
            results.put(permissions[i], grantResults[i]);
        }
        List<String> denied = new ArrayList<>();
        for (String permission : request.permissions) {
            // An interrupted request comes back with empty arrays; then the current state counts.
            Integer result = results.get(permission);
            if (result == null) {
                result = ContextCompat.checkSelfPermission(request.context, permission);
            }
            if (result != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        complete(request.listener, denied);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored: the outcome is the grant state of the stored
        // permissions checked now.
        Request request = mRequests.remove(requestCode);
        if (request != null) {
            complete(request.listener, getDenied(request.context, request.permissions));
        }
    }

    private void request(Activity activity, List<String> permissionList, OnPermissionListener listener) {
        String[] permissions = permissionList.toArray(new String[0]);
        // Nothing missing: the listener is answered synchronously, before this method returns, and
        // no code is used.
        if (getDenied(activity, permissions).isEmpty()) {
            complete(listener, new ArrayList<String>());
            return;
        }
        int requestCode = mNextRequestCode;
        mNextRequestCode = requestCode == LAST_REQUEST_CODE ? FIRST_REQUEST_CODE : requestCode + 1;
        Request request = new Request();
        // The application context is kept so a pending entry does not hold on to the Activity; it
        // is used only for checkSelfPermission.
        request.context = activity.getApplicationContext();
        request.permissions = permissions;
        request.listener = listener;
        mRequests.put(requestCode, request);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private List<String> getDenied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void complete(OnPermissionListener listener, List<String> denied) {
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.onCompleted(true, "");
            return;
        }
        // For example "Permission denied: camera, record audio".
        StringBuilder message = new StringBuilder("Permission denied: ");
        for (int i = 0; i < denied.size(); i++) {
            if (i > 0) {
                message.append(", ");
            }
            String name = denied.get(i);
            // Keeps the text after the last dot, turns underscores into spaces and lowercases it:
            // android.permission.RECORD_AUDIO becomes record audio; a name without a dot is kept
            // whole, since lastIndexOf gives -1.
            message.append(name.substring(name.lastIndexOf('.') + 1).replace('_', ' ').toLowerCase());
        }
        listener.onCompleted(false, message.toString());
    }
}
