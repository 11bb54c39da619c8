/*
 * Bridges uni-app JavaScript calls to a tabeVideoView camera view. Creating the host view requests
 * permissions at once. On a grant the view is initialised and handed any event callback JS already
 * registered; on a denial "noAuthority" is sent to that callback. Every JS method runs checkAuth
 * first and does nothing when it fails. checkPermission then issues its own permission request,
 * and the others forward to the host view: capture, recording, camera facing, flash, continuous
 * mode and preview reset.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.widget.FrameLayout;

import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.take.view.tabeVideoView;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.CheckUtil;
import com.velrotor.album.util.GetStatusModel;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class VelrotorCameraComponent extends UniComponent<tabeVideoView> {
    /**
     * Held so the grant listener can attach a callback JS registered before permission was
     * granted, and so a denial can be reported.
     */
    private UniJSCallback mTakeCallback = null;

    public VelrotorCameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected tabeVideoView initComponentHostView(Context context) {
        final tabeVideoView view = new tabeVideoView(context);
        // Casts the context passed in, so creation throws ClassCastException when the host does
        // not provide an Activity.
        final Activity activity = (Activity) context;
        PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean granted, String message) {
                if (granted) {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    display.getSize(point);
                    int screenWidth = point.x;
                    int screenHeight = point.y;
                    // The camera view is set up only after a grant, always filling its parent.
                    view.initSubView(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                    // The view is only built at this point, so a callback registered earlier
                    // through setEventCallback is attached again after initSubView.
                    if(mTakeCallback != null){
                        view.setEventCallback(mTakeCallback);
                    }
                }else{
                   // mTakeCallback is still null here when JS has not called setEventCallback
                   // before the result.
                   CallbackUtil.onKeepAliveCallback("noAuthority",null,mTakeCallback);
                }
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to the PermissionUtil singleton that issued this component's
        // requests.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Same pair of checks as the album component but with a different first key; both must be
     * true. On false, every JS method returns without invoking any callback.
     */
    private  boolean checkAuth(){
        boolean checkAuth_two = CheckUtil.getInstance(getContext()).checkAuth("相册2","VelroTorAblum");
        boolean status_two = GetStatusModel.getInstance(getContext()).getStatus("相册2", "VelroTorAblum");
        return checkAuth_two && status_two;
    }
    @UniJSMethod
    public void checkPermission(UniJSCallback jsCallback){
        if(!checkAuth()){
            return;
        }
        // With a context that is not an Activity, nothing is requested and jsCallback is never
        // invoked.
        if(mUniSDKInstance.getContext() instanceof Activity){
            Activity activity = (Activity) mUniSDKInstance.getContext();
            tabeVideoView mCamImpl = new tabeVideoView(mUniSDKInstance.getContext());
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean granted, String message) {
                    if (granted) {
                        // Unlike the album component, success carries null rather than the granted
                        // flag as data.
                        CallbackUtil.onKeepAliveCallback("success",null,jsCallback);
                    }else{
                        CallbackUtil.onKeepAliveCallback("noAuthority",null,jsCallback);
                    }
                }
            });
        }
    }
    @UniJSMethod
    public void changeType(int type){
        if(!checkAuth()){
            return;
        }
        getHostView().changeType(type);
    }
    @UniJSMethod
    public void useFrontCamera(Boolean front){
        if(!checkAuth()){
            return;
        }
        getHostView().useFrontCamera(front);
    }
    @UniJSMethod
    public void flashLightAction(Boolean isOn){
        if(!checkAuth()){
            return;
        }
        getHostView().flashLightAction(isOn);
    }
    @UniJSMethod
    public void  setEventCallback(UniJSCallback takeCallback) {
        if(!checkAuth()){
            return;
        }
        this.mTakeCallback = takeCallback;
        getHostView().setEventCallback(takeCallback);
    }
    @UniJSMethod
    public void takePhotoAction(){
        if(!checkAuth()){
            return;
        }
        getHostView().takePicture();
    }
    @UniJSMethod
    public void takeVideoAction(boolean start){
        if(!checkAuth()){
            return;
        }
        // true starts recording and false stops it, the latter matching stopRecordAction below.
        if(start){
            getHostView().startRecordAction();
        }else{
            getHostView().stopRecordAction();
        }
    }
    @UniJSMethod
    public void stopRecordAction(){
        if(!checkAuth()){
            return;
        }
        getHostView().stopRecordAction();
    }
    @UniJSMethod
    public void continueTake(boolean continuous){
        if(!checkAuth()){
            return;
        }
        getHostView().continueTake(continuous);
    }
    @UniJSMethod
    public void resetCameraPreview(){
        if(!checkAuth()){
            return;
        }
        getHostView().resetCameraPreview();
    }



}
