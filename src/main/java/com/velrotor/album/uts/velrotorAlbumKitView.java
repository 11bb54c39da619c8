/*
 * Album component view that owns one velrotorAlbumKitViewImpl and holds the album grid the impl
 * builds as its only child. Script commands reach the impl through callMethod with this view as
 * parent, and Activity and permission results are handed to the impl so pending permission
 * requests can finish.
 */
package com.velrotor.album.uts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 相册组件
 */
public class velrotorAlbumKitView extends FrameLayout {
	/**
	 * Set only by the single-argument constructor, after the chained constructors return; the
	 * other constructors leave it null.
	 */
	private Context mContext;
	private velrotorAlbumKitViewImpl impl = null;

	public velrotorAlbumKitView(Context context) {
		this(context, null);
		mContext = context;
	}

	public velrotorAlbumKitView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public velrotorAlbumKitView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// This view is the impl's parent, so a later setAlbumColor command replaces this
		// background.
		setBackgroundColor(Color.GREEN);
		impl = new velrotorAlbumKitViewImpl();
		// Creating the grid also starts the file-permission request, so a view built from a
		// non-Activity context fails at the impl's cast.
		View albumView = impl.initAlbumView(context);
		addView(albumView);
	}
	public void callMethod(String action, final velrotorAlbumUtsCallback callback) {
		// Passing this view lets the impl refresh its context and parent on every command.
		impl.callMethod(this, action, callback);
	}
	/**
	 * 将Activity返回的结果转交处理
	 *
	 * @param requestCode 请求码
	 * @param resultCode  结果码
	 * @param data        数据
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (impl != null) {
			impl.onActivityResult(requestCode, resultCode, data);
		}
	}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (impl != null) {
			impl.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
