/*
 * Turns JSON commands from uni-app into calls on one album grid and emits results as events
 * through velrotorCameraManager. initAlbumView builds the grid once and asks for file access, and
 * the grid is configured only after that access is granted. Location and album-type settings that
 * arrive earlier are cached in fields and applied on grant. Query commands answer asynchronously
 * through the grid's callbacks, each event keyed by the command name.
 */
package com.velrotor.album.uts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.component.VelrotorAlbumView;
import com.velrotor.album.take.util.PermissionUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Caches settings sent from uniapp and forwards JSON commands to the album view. Results go out as
 * events through velrotorCameraManager.
 */
public class velrotorAlbumKitViewImpl {
	/**
	 * Commands are shaped like {"type":"setGutter","data":{"gutter":8}}; the same keys are read
	 * back from grid events.
	 */
	private static final String ZM_KEY_TYPE = "type";
	private static final String ZM_KEY_DATA = "data";
	private ViewGroup mParent;
	private Context mContext;
	private velrotorAlbumUtsCallback mAlbumKitCallback;
	// 以下部分数据由uniapp传入后在此暂存
	private int mtype;
	private VelrotorAlbumView albumView;
	private boolean isLocation;
	private String locationImage;
	/**
	 * Starts at 0 and becomes 1 once the grant handler has set up the grid; location and type
	 * setters apply immediately only when it is 1 and otherwise just cache.
	 */
	private int hadRequest;
	public void callMethod(ViewGroup parent, String action, final velrotorAlbumUtsCallback callback) {
		// Context and parent are refreshed on every command; setAlbumColor and checkPermission
		// rely on them.
		mContext = parent.getContext();
		mParent = parent;
		try {
			JSONObject obj = JSONObject.parseObject(action);
			if (obj != null) {
				String type = obj.getString(ZM_KEY_TYPE);
				JSONObject data = obj.getJSONObject(ZM_KEY_DATA);
				// Every parsed command is echoed as an event before dispatch, including types that
				// match no branch below.
				onEventCallback(type,data);
				if("setEventCallback".equals(type)){
					// The wrapper sends grid events through the same event path, so each grid
					// event must be a JSONObject or the cast throws.
					this.mAlbumKitCallback = callback;
					// The grid's tap and check events go out through velrotorCameraManager too.
					albumView.setEventCallback(new UniJSCallback() {
						@Override
						public void invoke(Object event) {
							invokeAndKeepAlive(event);
						}

						@Override
						public void invokeAndKeepAlive(Object event) {
							onEventCallback(((JSONObject) event).getString(ZM_KEY_TYPE), ((JSONObject) event).get(ZM_KEY_DATA));
						}
					});
				}else if("setGutter".equals(type)){
					// Commands that read data need the "data" object, because a missing one leaves
					// data null and the read throws, which the catch below reports.
					setGutter(data.getIntValue("gutter"));
				}else if("showLocation".equals(type)){
					showLocation(data.getBooleanValue("show"));
				}else if("setlocationImage".equals(type)){
					setlocationImage(data.getString("image"));
				}else if("albumType".equals(type)){
					albumType(data.getIntValue("type"));
				}else if("clearCheckedImages".equals(type)){
					clearCheckedImages();
				}else if("clearCheckedIndex".equals(type)){
					clearCheckedIndex(data.getIntValue("index"));
				}else if("setAlbumSelectNum".equals(type)){
					setAlbumSelectNum(data.getBooleanValue("selectNum"));
				}else if("getAlbumTypeNames".equals(type)){
					getAlbumTypeNames();
				}else if("setCustomButtons".equals(type)){
					setCustomButtons(data.getJSONArray("buttons"));
				}else if("setSpanCount".equals(type)){
					setSpanCount(data.getIntValue("spanCount"));
				}else if("setAlbumColor".equals(type)){
					setAlbumColor(data.getIntValue("color"));
				}else if("setRound".equals(type)){
					setRound(data.getFloatValue("round"));
				}else if("setMaxCount".equals(type)){
					setMaxCount(data.getIntValue("maxCount"));
				}else if("setSelectNumColor".equals(type)){
					setSelectNumColor(data.getString("color"));
				}else if("loadAlbum".equals(type)){
					loadAlbum(data.getString("albumId"));
				}else if("getCheckedImagePaths".equals(type)){
					getCheckedImagePaths();
				}else if("getCheckedImagePathsSymbolicLink".equals(type)){
					getCheckedImagePathsSymbolicLink();
				}else if("getCheckedImageOrginPaths".equals(type)){
					getCheckedImageOrginPaths();
				}else if("getSymbolicLinkRealLind".equals(type)){
					getSymbolicLinkRealLind();
				}else if("changeListEditImage".equals(type)) {
					changeListEditImage(data.getJSONObject("dic"));
				}else if("checkPermission".equals(type)){
					checkPermission();
				}
			}
		}catch (Exception e){
			// Bad JSON or a failing command is reported as a "callMethodError" event carrying the
			// exception message instead of propagating.
			onEventCallback("callMethodError",e.getMessage());
		}
	}
	private void onEventCallback(String key,Object value){
		velrotorCameraManager.getInstance().onEventCallback(key, value);
	}
	/**
	 * The grid is created only on the first call; later calls return the same instance, and a null
	 * context returns null.
	 */
	public VelrotorAlbumView initAlbumView(Context context) {
		mContext = context;
		if (albumView == null) {
			if(mContext != null) {
				albumView = new VelrotorAlbumView(mContext);
				albumView.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				));
				Activity activity = (Activity) mContext;
				PermissionUtil.getInstance().requestFilePermission(activity, new PermissionUtil.OnPermissionListener() {
					@Override
					public void onCompleted(boolean granted, String message) {
						if (granted) {
							if(hadRequest == 2){
								albumView.getAlbumTypeNamesUts(new VelrotorAlbumView.utsCallback() {
									@Override
									public void utsNewCallback(Object data) {
										onEventCallback("getAlbumTypeNames",data);
									}
								});
								albumView.setAlbumType(mtype);
							}
							// Cached location settings are applied before setupRecyclerView; then
							// type names are requested and the cached type set.
							albumView.showLocation(isLocation);
							albumView.setlocationImage(locationImage);
							albumView.setupRecyclerView();
							albumView.getAlbumTypeNamesUts(new VelrotorAlbumView.utsCallback() {
								@Override
								public void utsNewCallback(Object data) {
									onEventCallback("getAlbumTypeNames",data);
								}
							});
							albumView.setAlbumType(mtype);
							hadRequest = 1;
						} else {
							// On refusal the grid is never set up and hadRequest stays unchanged,
							// so later location and type commands only cache.
							onEventCallback("noAuthority",null);
						}
					}
				});
			}
		}
		return albumView;
	}

	private void setGutter(int gutter){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.setGutter(gutter);
		}
	}

	private void showLocation(boolean location){
		if(!checkAuth())return;
		isLocation = location;
		if(albumView != null && hadRequest == 1){
			albumView.showLocation(location);
		}
	}
	private void setlocationImage(String image){
		if(!checkAuth())return;
		locationImage = image;
		if(albumView != null && hadRequest == 1){
			albumView.setlocationImage(image);
		}
	}
	private void albumType(int type){
		if(!checkAuth())return;
		Toast.makeText(mContext,""+type,Toast.LENGTH_LONG).show();
		// The type is cached even when it can't be applied yet, so a later grant still uses it.
		mtype = type;
		if(albumView != null && hadRequest == 1) {
			Toast.makeText(mContext,"进来",Toast.LENGTH_LONG).show();
			albumView.setAlbumType(mtype);
		}
	}
	private void clearCheckedImages(){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.clearCheckedImages();
		}
	}
	private void clearCheckedIndex(int index){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.clearCheckedIndex(index);
		}
	}
	private void setAlbumSelectNum(boolean num){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.setAlbumSelectNum(num);
		}
	}
	private void getAlbumTypeNames(){
		if(!checkAuth())return;
		if(albumView != null) {
			albumView.getAlbumTypeNamesUts(new VelrotorAlbumView.utsCallback() {
				@Override
				public void utsNewCallback(Object data) {
					onEventCallback("getAlbumTypeNames",data);
				}
			});
		}
	}
	private void setCustomButtons(JSONArray buttons){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.setCustomButtons(buttons);
		}
	}
	private void setSpanCount(int count){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.setColumnCount(count);
		}
	}
	private void setAlbumColor(int color){
		if(!checkAuth())return;
		// Colors the parent kit view rather than the grid, so it works even before the grid
		// exists.
		mParent.setBackgroundColor(color);
	}
	private void setRound(float round){
		if(!checkAuth())return;
		if(albumView != null){
			// Fractional radii are truncated, so 4.7 becomes 4.
			albumView.setRound((int) round);
		}
	}
	private void setMaxCount(int count){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.setMaxImageCount(count);
		}
	}
	private void setSelectNumColor(String numColor){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.setSelectNumColor(numColor);
		}
	}
	private void loadAlbum(String id){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.loadAlbum(id);
		}
	}
	private void getCheckedImagePaths(){
		if(!checkAuth())return;
		if(albumView != null){
			// The paths arrive through the callback, possibly after this method returns, and go
			// out as a "getCheckedImagePaths" event.
			albumView.getCheckedImagePathsUts(new VelrotorAlbumView.utsCallback() {
				@Override
				public void utsNewCallback(Object data) {
					onEventCallback("getCheckedImagePaths",data);
				}
			});
		}
	}
	private void getCheckedImagePathsSymbolicLink(){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.getCheckedImagePathsSymbolicLinkUts(new VelrotorAlbumView.utsCallback() {
				@Override
				public void utsNewCallback(Object data) {
					onEventCallback("getCheckedImagePathsSymbolicLink",data);
				}
			});
		}
	}
	private void getCheckedImageOrginPaths(){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.getCheckedImagePathsSymbolicLinkUts(new VelrotorAlbumView.utsCallback() {
				@Override
				public void utsNewCallback(Object data) {
					onEventCallback("getCheckedImageOrginPaths",data);
				}
			});
		}
	}
	private void getSymbolicLinkRealLind(){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.getSymbolicLinkRealLindUts(new VelrotorAlbumView.utsCallback() {
				@Override
				public void utsNewCallback(Object data) {
					onEventCallback("getSymbolicLinkRealLind",data);
				}
			});
		}
	}
	private void changeListEditImage(JSONObject dic){
		if(!checkAuth())return;
		if(albumView != null){
			albumView.changeListEditImage(dic);
		}
	}
	private void checkPermission(){
		if(!checkAuth())return;
		// Asks for camera permissions, not file access, and reports "success" or "noAuthority"
		// under the "checkPermission" event key.
		Activity activity = (Activity) mContext;
		PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
			@Override
			public void onCompleted(boolean granted, String message) {
				if(granted){
					onEventCallback("checkPermission","success");
				}else{
					onEventCallback("checkPermission","noAuthority");

				}
			}
		});
	}
	private boolean checkAuth() {
		return true;
	}
	/**
	 * 将Activity返回的结果转交处理
	 *
	 * @param requestCode 请求码
	 * @param resultCode  结果码
	 * @param data        数据
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both result forwards go to the singleton shared with VelrotorAlbumModule so any pending
		// request can complete.
		PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
