/*
 * Exposes two uni-app script methods that ask for camera or file access through the shared
 * PermissionUtil singleton and report each outcome to the script through a keep-alive callback. A
 * grant is reported as "success" with true, and a refusal as "noAuthority" with null. The module's
 * onRequestPermissionsResult hands the system answer to that same singleton, and that is how a
 * pending request here completes.
 */
package com.velrotor.album.uts;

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
	@UniJSMethod
	public void checkCameraPermission(final UniJSCallback jsCallback) {
		// The cast requires the instance context to be an Activity, or a ClassCastException is
		// thrown before any request starts.
		Activity activity = (Activity) mUniSDKInstance.getContext();
		PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
			@Override
			public void onCompleted(boolean granted, String message) {
				if (granted) {
					CallbackUtil.onKeepAliveCallback("success", granted, jsCallback);
				} else {
					CallbackUtil.onKeepAliveCallback("noAuthority", null, jsCallback);
				}
			}
		});
	}
	@UniJSMethod
	public void checkAlbumPermission(final UniJSCallback jsCallback) {

		Activity activity = (Activity) mUniSDKInstance.getContext();
		// Same flow as the camera check, but uses the file-permission request.
		PermissionUtil.getInstance().requestFilePermission(activity, new PermissionUtil.OnPermissionListener() {
			@Override
			public void onCompleted(boolean granted, String message) {
				if (granted) {
					CallbackUtil.onKeepAliveCallback("success", granted, jsCallback);
				} else {
					CallbackUtil.onKeepAliveCallback("noAuthority", null, jsCallback);
				}
			}
		});

	}
}
