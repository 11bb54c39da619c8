/*
 * Shows a camera preview on a SurfaceView and captures a still image. The preview is started by
 * the surface callback and by onResume through CameraProxy, and onPause releases the camera. The
 * surface holder field records whether a surface currently exists. A shutter tap reaches
 * onTakePhoto, which orients, scales and saves the shot using the manager's size and quality
 * settings. The close button reports "onCancel" through the same manager callback.
 */
package com.velrotor.album.take;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotor.album.R;
import com.velrotor.album.take.util.BitmapUtil;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.take.view.VelrotorTakeView;

import java.io.File;

/**
 * Photo screen. It takes one picture, reports it through VelrotorTakeManager.onTakeCallback, then
 * finishes.
 */
public class VelrotorTakePhotoActivity extends AppCompatActivity implements VelrotorTakeView.OnTakeListener {

    //相机视图
    private CameraProxy mCameraProxy = null;

    //拍摄视图
    private VelrotorTakeView mTakeView = null;
    //切换照相机按钮
    private ImageView mSwitchCameraView = null;

    //录制视图
    private SurfaceView mRecorderSurfaceView = null;
    //相机预览句柄
    private SurfaceHolder mSurfaceHolder = null;

    //视频存储路径
    private String mVideoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        //配置FLAG_KEEP_SCREEN_ON属性，保持屏幕亮度不变
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //删除本地原有视频
        File file = new File(mVideoPath);
        if(file.exists()) {
            file.delete();
        }

        //初始化相机视图
        mCameraProxy = new CameraProxy(this);

        //初始化视频视图
        setupCameraViews();
        //初始化关闭按钮
        setupCloseView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This branch runs only when the surface outlived the pause. On a first start, or after
        // the surface was destroyed, surfaceCreated starts the preview instead, and that path has
        // no permission check.
        if(mSurfaceHolder != null) {
            //打开预览界面
            PermissionUtil.getInstance().requestPermissions(this, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isGranted, String message) {
                    if(isGranted) {
                        startCameraPreview();
                    }
                    else {
                        //授权失败
                        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                        // A denial closes the screen without calling onTakeCallback, so the script
                        // gets no result from this path.
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //隐藏切换相机按钮
        mSwitchCameraView.setVisibility(View.GONE);

        //停止预览
        stopCameraPreview();
    }

    //设置拍摄view
    private void setupCameraViews() {
        //设置录制view
        mRecorderSurfaceView = findViewById(R.id.sv_recorder_surface);
        //获取录制句柄
        mRecorderSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The holder is kept so that onResume and switchCamera can tell whether a surface
                // exists; surfaceDestroyed clears it again.
                mSurfaceHolder = holder;
                //打开预览界面
                startCameraPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceHolder = null;
            }
        });

        //设置切换相机按钮
        mSwitchCameraView = findViewById(R.id.btn_switch_camera);
        //设置切换相机点击事件
        mSwitchCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        //设置拍摄按钮
        mTakeView = findViewById(R.id.takeView);
        // The take view reports taps to this activity's OnTakeListener methods, and only
        // onTakePhoto does any work here.
        mTakeView.setTakeType(VelrotorTakeView.TYPE_TAKE_PHOTO);
        mTakeView.setOnTakeListener(this);
    }

    //初始化关闭按钮
    private void setupCloseView() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cancel carries an empty string as its payload.
                VelrotorTakeManager.getInstance().onTakeCallback("onCancel","");
                finish();
            }
        });
    }

    /**
     * 拍摄照片
     */
    @Override
    public void onTakePhoto() {
        if(mCameraProxy != null) {
            // The third argument is the JPEG callback, so data holds compressed JPEG bytes that
            // decodeByteArray can read; no shutter or raw callback is given.
            mCameraProxy.getCamera().takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {

                    //照片地址
                    String photoPath = VelrotorTakeManager.getInstance().getImageOutputPath(getApplicationContext());

                    //变换获取到的照片
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // The correction is chosen by whether CameraProxy reports the front camera as
                    // the one that took the shot.
                    bitmap = BitmapUtil.fixedImage(bitmap,mCameraProxy.isFrontCamera());
                    //压缩照片
                    int bitmapWidth = VelrotorTakeManager.getInstance().bitmapWidth;
                    int bitmapHeight = VelrotorTakeManager.getInstance().bitmapHeight;
                    int bitmapQuality = VelrotorTakeManager.getInstance().bitmapQuality;
                    // Width, height and quality are read from the manager singleton at capture
                    // time, so they must be set before the shot. The scaled copy, not the full
                    // decode, is what gets written to photoPath, which is then registered and
                    // reported before the screen finishes.
                    Bitmap scaledBitmap = BitmapUtil.scaleBitmap(bitmap,bitmapWidth,bitmapHeight);
                    BitmapUtil.saveBitmap(scaledBitmap,photoPath,bitmapQuality);

                    //更新信息
                    VelrotorTakeManager.getInstance().updateImageMedia(getApplicationContext(),photoPath);
                    //回调到js
                    VelrotorTakeManager.getInstance().onTakeCallback("onTakePhoto", photoPath);
                    //finish
                    VelrotorTakePhotoActivity.this.finish();
                }
            });
        }
    }

    /**
     * 录制视频
     * @param isRecord
     */
    @Override
    public void onTakeVideo(boolean isRecord) {
    }

    //打开相机预览页
    private void startCameraPreview() {
        // Stopping first means that when onResume and surfaceCreated both start the preview, the
        // camera is reopened rather than opened twice.
        stopCameraPreview();
        if(mCameraProxy != null) {
            mCameraProxy.openCamera();
            mCameraProxy.startPreview(mRecorderSurfaceView.getHolder());
        }
    }

    //释放相机视图
    private void stopCameraPreview() {
        //释放相机
        if(mCameraProxy != null) {
            mCameraProxy.stopPreview();
            mCameraProxy.releaseCamera();
        }
    }

    //切换相机
    private void switchCamera() {
        // Without a live surface the switch is ignored. After a switch, the preview is restarted
        // on the same holder.
        if(mSurfaceHolder != null) {
            if(mCameraProxy != null) {
                mCameraProxy.switchCamera();
                mCameraProxy.startPreview(mRecorderSurfaceView.getHolder());
            }
        }
    }
}
