/*
 * Bridges uni-app JavaScript calls to a full-screen VelrotorAlbumView. Each @UniJSMethod runs
 * checkAuth first. When that passes, it forwards its arguments to the host view or applies them to
 * the component itself. Creating the host view starts a file-permission request. On a grant, the
 * listener builds the view's list, applies the location, type and name-callback values JS cached
 * so far, and sets hadRequest to 1 so later setters go straight to the view. The two lifecycle
 * overrides hand activity and permission results to the PermissionUtil singleton that issued the
 * requests.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.util.Log;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.CheckUtil;
import com.velrotor.album.util.GetStatusModel;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.IOException;

/**
 * Uni-app component hosting a VelrotorAlbumView. The location flag, location image, album type and
 * name callback are cached in fields. They reach the view directly only after file permission is
 * granted; until then the grant listener applies them.
 */
public class VelrotorAlbumComponent extends UniComponent<VelrotorAlbumView> {
    /**
     * Set by setEventCallback. The permission listener also uses it to report a denial, so it is
     * still null if JS has not registered it by then.
     */
    private UniJSCallback mTakeCallback = null;
    private UniJSCallback nameCallback = null;
    /**
     * Starts at 0 and becomes 1 once file permission is granted. The cached setters test for 1 to
     * choose between storing a value for the listener and applying it at once.
     */
    private int hadRequest;
    /**
     * Album type cached by albumType and applied by the grant listener. It stays 0 until JS calls
     * albumType.
     */
    private int mtype;
    private String locationImage;
    private boolean isLocation;
    public VelrotorAlbumComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData)
    {
        super(instance, parent, basicComponentData);
    }

    @Override
    public VelrotorAlbumView initComponentHostView(Context context) {
        final VelrotorAlbumView view = new VelrotorAlbumView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Assumes the instance context is an Activity; any other context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // The request starts as soon as the view is built, so the result may come before or after
        // JS calls the cached setters below; both orders end with the values on the view.
        PermissionUtil.getInstance().requestFilePermission(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean granted, String message) {
                if (granted) {
                    if(hadRequest == 2){
                        view.getAlbumTypeNames(nameCallback);
                        view.setAlbumType(mtype);
                    }
                    // Location flag and image reach the view before setupRecyclerView, and names
                    // and type after it. Values JS never set arrive as their defaults: false,
                    // null, null and 0.
                    view.showLocation(isLocation);
                    view.setlocationImage(locationImage);
                    view.setupRecyclerView();
                    view.getAlbumTypeNames(nameCallback);
                    view.setAlbumType(mtype);
                    // Set only after the cached values are applied, so a setter racing this
                    // listener still stores its value for the next application rather than losing
                    // it.
                    hadRequest = 1;
                }else{
                    // A denial goes to the event callback rather than any name callback, and no
                    // view setup happens, so hadRequest stays 0 and setters keep only caching.
                    CallbackUtil.onKeepAliveCallback("noAuthority",null,mTakeCallback);
                }
            }
        });
        return  view;
    }
    /**
     * Both the CheckUtil and GetStatusModel results must be true. Every JS method re-evaluates
     * this on each call and returns without invoking any callback when it is false, so the JS side
     * gets no reply at all.
     */
    private boolean checkAuth(){
        boolean checkAuth = CheckUtil.getInstance(getContext()).checkAuth("相册1","VelroTorAblum");
        boolean status_two = GetStatusModel.getInstance(getContext()).getStatus("相册1", "VelroTorAblum");
        return checkAuth && status_two;
    }
    @Override
    public  void  onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Uses requestPermissions, not the requestFilePermission used at view creation. A grant
     * answers "success" with true as data; a denial answers "noAuthority" with null.
     */
    @UniJSMethod
    public void checkPermission(UniJSCallback jsCallback){
        if(!checkAuth()){
            return;
        }
        Activity activity = (Activity) mUniSDKInstance.getContext();
        PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean granted, String message) {
                if (granted) {
                    CallbackUtil.onKeepAliveCallback("success",granted,jsCallback);
                }else{
                    CallbackUtil.onKeepAliveCallback("noAuthority",null,jsCallback);
                }
            }
        });
    }
    @UniJSMethod
    public  void getAlbumTypeNames(UniJSCallback nameCallback){
        if(checkAuth()){
            this.nameCallback = nameCallback;
            if(hadRequest == 1){
                getHostView().getAlbumTypeNames(this.nameCallback);
            }
        }

    }
    @UniJSMethod
    public void setGutter(int gutter) {
        if(!checkAuth()){
            return;
        }
        // Call nativeView method
        getHostView().setGutter(gutter);
    }
    @UniJSMethod
    public void setAlbumColor(String backgroundColor) {
        if(!checkAuth()){
            return;
        }
        // Applies the colour through the component's own setBackgroundColor, not through a method
        // of the host view.
        this.setBackgroundColor(backgroundColor);
    }
    @UniJSMethod
    public void setRound(int round) {
        if(!checkAuth()){
            return;
        }
        // Call nativeView method
        getHostView().setRound(round);
    }

    @UniJSMethod
    public void setSelectNumColor(String color){
        if(!checkAuth()){
            return;
        }
        getHostView().setSelectNumColor(color);
    }
    @UniJSMethod
    public void setAlbumSelectNum(boolean num){
        if(!checkAuth()){
            return;
        }
        getHostView().setAlbumSelectNum(num);
    }
    @UniJSMethod
    public void  setEventCallback(UniJSCallback takeCallback) {
        boolean checkAuth = checkAuth();
        // Logs the auth result at error level on every call, whether or not the callback is then
        // registered.
        Log.e("~~~~~~~~~~~",String.valueOf(checkAuth));
        if(!checkAuth){
            return;
        }
        // Stored as well as passed to the view so the grant listener can report "noAuthority"
        // through the same callback.
        this.mTakeCallback = takeCallback;
        getHostView().setEventCallback(takeCallback);
    }
    @UniJSMethod
    public void setCustomButtons(JSONArray customButtonArray){
        if(!checkAuth()){
            return;
        }
        getHostView().setCustomButtons(customButtonArray);
    }
    @UniJSMethod
    public void showLocation(boolean isLocation){
        // Caches the flag for the grant listener and pushes it to the view only after permission
        // was granted; before that the view receives it from the listener.
        if(checkAuth()){
            this.isLocation = isLocation;
            if(hadRequest == 1){
                getHostView().showLocation(isLocation);
            }
        }
    }
    @UniJSMethod
    public void  setlocationImage(String locationImage){
        if(checkAuth()){
            this.locationImage = locationImage;
            if(hadRequest == 1){
                getHostView().setlocationImage(locationImage);
            }
        }
    }
    @UniJSMethod
    public void  albumType(int mtype){
        if(checkAuth()){
            this.mtype = mtype;
            if(hadRequest == 1){
                getHostView().setAlbumType(mtype);
            }
        }
    }

    @UniJSMethod
    public void setSpanCount(int spanCount){
        if(!checkAuth()){
            return;
        }
        // The span count becomes the view's column count.
        getHostView().setColumnCount(spanCount);
    }
    @UniJSMethod
    public void setMaxCount(int maxCount){
        if(!checkAuth()){
            return;
        }
        // Limits images only; videos have their own limit in setMaxVideoCount.
        getHostView().setMaxImageCount(maxCount);
    }
    @UniJSMethod
    public void setMaxVideoCount(int maxCount){
        if(!checkAuth()){
            return;
        }
        getHostView().setMaxVideoCount(maxCount);
    }
    @UniJSMethod
    public void loadAlbum(String albumId){
        if(!checkAuth()){
            return;
        }
        getHostView().loadAlbum(albumId);
    }
    // 获取exif
    @UniJSMethod
    public void getImageExif(String imagePath,UniJSCallback mCallback) throws IOException {
        if(!checkAuth()){
            return;
        }

        // 获取exif方法
        ExifInterface exifInterface = new ExifInterface(imagePath);
        // ExifInterface throws IOException when the file cannot be read, and that exception
        // propagates to the bridge. Each value is the raw EXIF string, or null when the tag is
        // absent, e.g. latitude "47/1,19/1,5872/100" with ref "N", passed on unconverted.
        mCallback.invoke(new JSONObject().fluentPut("latitude", exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
                .fluentPut("longitude", exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))
                .fluentPut("latitudeRef", exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
                .fluentPut("longitudeRef", exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)));
    }

    // 获取已经选中的图片
    @UniJSMethod
    public void getCheckedImagePaths(UniJSCallback mCallback){
         if(!checkAuth()){
             return;
         }
        getHostView().getCheckedImagePaths(mCallback);
    }
    // 获取已经选中的图片
    @UniJSMethod
    public void getCheckedImagePathsSymbolicLink(UniJSCallback mCallback){
        if(!checkAuth()){
            return;
        }
        getHostView().getCheckedImagePathsSymbolicLink(mCallback);
    }
    // 获取已经选中的图片
    @UniJSMethod
    public void getCheckedImageOrginPaths(UniJSCallback mCallback){
        if(!checkAuth()){
            return;
        }
        // Delegates to the same host-view method as getCheckedImagePathsSymbolicLink, so both JS
        // methods yield the same result.
        getHostView().getCheckedImagePathsSymbolicLink(mCallback);
    }
    @UniJSMethod
    public void getSymbolicLinkRealLind(UniJSCallback mCallback){
        if(!checkAuth()){
            return;
        }
        getHostView().getSymbolicLinkRealLind(mCallback);
    }
    @UniJSMethod
    public void clearCheckedImages(){
        if(!checkAuth()){
            return;
        }
        getHostView().clearCheckedImages();
    }

    @UniJSMethod
    public void clearCheckedIndex(int index){
        if(!checkAuth()){
            return;
        }
        // The index is passed through unchecked; its range is whatever the view accepts.
        getHostView().clearCheckedIndex(index);
    }

    @UniJSMethod
    public void changeListEditImage(JSONObject editObject){
        if(!checkAuth()){
            return;
        }
        getHostView().changeListEditImage(editObject);
    }
}
