/*
 * Camera component view that creates a velrotorCameraKitViewImpl in its constructor and passes
 * commands, Activity results and permission results to it, doing nothing if the impl is absent.
 * All constructors chain to the four-argument one, which needs API 21 or later on FrameLayout.
 */
package com.velrotor.album.uts;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 相机组件
 */
public class velrotorCameraKitView extends FrameLayout {
	private Context mContext;
	private velrotorCameraKitViewImpl mImpl;

	public velrotorCameraKitView(Context context) {
		this(context, null);
	}

	public velrotorCameraKitView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public velrotorCameraKitView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}
    /**
     * Every shorter constructor ends here with 0 for the missing style values, so the impl is
     * created and initialised exactly once per construction.
     */
    public velrotorCameraKitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		mImpl = new velrotorCameraKitViewImpl();
		mImpl.initCameraView();
    }
	public void callMethod(String action, final velrotorAlbumUtsCallback callback) {
		if (mImpl == null) {
			return;
		}
		mImpl.callMethod(this, action, callback);
	}

    /**
     * Runs the impl's initialisation again, since the constructor has already called it once.
     */
    public void initCameraView() {
		if (mImpl == null) {
			return;
		}
		mImpl.initCameraView();
    }
	/**
	 * 将Activity返回的结果转交处理
	 *
	 * @param requestCode 请求码
	 * @param resultCode  结果码
	 * @param data        数据
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mImpl == null) {
			return;
		}
		mImpl.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hands permission results to the impl so a request it started can finish.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (mImpl != null) {
			mImpl.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
