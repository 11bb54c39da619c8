/*
 * Records one video clip with sound from the live camera preview. The preview starts from
 * surfaceCreated or onResume after a permission check. A take-view tap toggles onTakeVideo: true
 * unlocks the camera into a MediaRecorder and starts a one-second timer, false stops it.
 * stopRecord also runs when the timer reaches the manager's maxTime; after a successful stop it
 * registers the clip, writes a cover frame, reports both paths as "onTakeVideo" and finishes.
 * onPause tears down any recorder, timer and preview without reporting, and the close button
 * reports "onCancel".
 */
package com.velrotor.album.take;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotor.album.R;
import com.velrotor.album.take.util.BitmapUtil;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.take.view.VelrotorTakeView;

import java.io.File;

public class VelrotorTakeVideoActivity extends AppCompatActivity implements VelrotorTakeView.OnTakeListener, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener{

    //相机视图
    private CameraProxy mCameraProxy = null;

    //计时器
    private int mTimeCount = 0;
    /**
     * mTimeRunnable reposts itself on this handler once per second while recording, and
     * removeCallback breaks that chain.
     */
    private TimeTaskHandler mHandler = new TimeTaskHandler();
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mTimeCount++;
            // Elapsed seconds are split into hours, minutes and seconds. For 3725, 3725/3600 = 1,
            // (3725%3600)/60 = 2 and 3725%60 = 5, which shows as 01:02:05.
            mTimeTextView.setText(String.format("%02d:%02d:%02d",(mTimeCount / 3600),((mTimeCount % 3600) / 60),(mTimeCount % 60)));
            // At the limit the recording is stopped and the runnable does not repost, so the timer
            // ends. maxTime is compared here as a count of whole seconds.
            if (mTimeCount >= VelrotorTakeManager.getInstance().maxTime) {
                stopRecord();
                return;
            }
            mHandler.postDelayed(this,1000L);
        }
    };

    //拍摄视图
    private VelrotorTakeView mTakeView = null;
    private TextView mTimeTextView = null;
    //切换照相机按钮
    private ImageView mSwitchCameraView = null;

    //录制视图
    private SurfaceView mRecorderSurfaceView = null;
    //视频编码
    private MediaRecorder mMediaRecorder = null;
    //相机预览句柄
    private SurfaceHolder mSurfaceHolder = null;

    //视频存储路径
    private String mVideoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_video);
        //配置FLAG_KEEP_SCREEN_ON属性，保持屏幕亮度不变
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //设置视频存储文件夹
        mVideoPath = Environment.getExternalStorageDirectory() + "/candoo_video.mp4";
        //删除本地原有视频
        File file = new File(mVideoPath);
        // The output is a fixed file on the external storage root, so each take replaces the
        // previous one; any old copy is deleted up front.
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
        // This runs only if the surface outlived the pause; otherwise surfaceCreated starts the
        // preview when the surface returns.
        if(mSurfaceHolder != null) {
            //打开预览界面
            startCameraPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording cut off by a pause is stopped without a media update or callback, unlike in
        // stopRecord. If stop throws, the recorder is still released, and the field is cleared in
        // both cases.
        if(mMediaRecorder != null) {
            try {
                //有坑，onError,onInfo特殊赋予null
                mMediaRecorder.setOnInfoListener(null);
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setPreviewDisplay(null);
                mMediaRecorder.stop();
                mMediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
                mMediaRecorder.release();
            }
            mMediaRecorder = null;
        }

        //恢复录制按钮
        mTakeView.setTakeVideoStatus(false);
        //隐藏切换相机按钮
        mSwitchCameraView.setVisibility(View.GONE);
        //结束计时器
        mHandler.removeCallback(mTimeRunnable);
        // The timer and take view are reset so that the next resume starts idle at 00:00:00.
        mTimeTextView.setText("00:00:00");
        mTimeTextView.setVisibility(View.GONE);
        mTimeCount = 0;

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
        // The take view is set to video type with this activity as listener, and only onTakeVideo
        // does any work here.
        mTakeView.setTakeType(VelrotorTakeView.TYPE_TAKE_VIDEO);
        mTakeView.setOnTakeListener(this);

        //计时器
        mTimeTextView = findViewById(R.id.timeTextView);
    }

    //初始化关闭按钮
    private void setupCloseView() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VelrotorTakeManager.getInstance().onTakeCallback("onCancel","");
                finish();
            }
        });
    }

    /**
     * 录制视频
     * @param isRecord
     */
    @Override
    public void onTakeVideo(boolean isRecord) {
        // true starts a take. Hiding the switch button keeps switchCamera from running while the
        // recorder holds the camera. The first tick is posted one second later, so the display
        // counts whole seconds.
        if(isRecord) {
            //隐藏切换相机按钮
            mSwitchCameraView.setVisibility(View.GONE);
            //显示计时器
            mTimeTextView.setVisibility(View.VISIBLE);
            //开始
            startRecord();
            //开启计时器
            mHandler.postDelayed(mTimeRunnable,1000L);
        } else {
            //显示切换相机按钮
            mSwitchCameraView.setVisibility(View.VISIBLE);
            //隐藏计时器
            mHandler.removeCallback(mTimeRunnable);
            mTimeTextView.setText("00:00:00");
            mTimeTextView.setVisibility(View.GONE);
            //结束
            stopRecord();
            mTimeCount = 0;
        }
    }

    /**
     * 拍摄照片
     */
    @Override
    public void onTakePhoto() {

    }

    //打开相机预览页
    private void startCameraPreview() {
        //请求权限
        PermissionUtil.getInstance().requestPermissions(this, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean isGranted, String message) {
                if(isGranted) {
                    // Each grant closes any open camera before reopening it, so repeated calls
                    // from onResume and surfaceCreated do not open it twice. A denial shows the
                    // message and finishes without a script callback.
                    stopCameraPreview();
                    if(mCameraProxy != null) {
                        mCameraProxy.openCamera();
                        mCameraProxy.startPreview(mRecorderSurfaceView.getHolder());
                    }
                }
                else {
                    //授权失败
                    Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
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
        // The switch is ignored when no surface exists; otherwise the new camera's preview
        // restarts on the same holder.
        if(mSurfaceHolder != null) {
            if(mCameraProxy != null) {
                mCameraProxy.switchCamera();
                mCameraProxy.startPreview(mRecorderSurfaceView.getHolder());
            }
        }
    }

    //开始录制
    private void startRecord() {
        // Nothing is recorded when no camera is open, for example before the preview has started.
        if(mCameraProxy.getCamera() == null) {
            return;
        }

        // Unlocking hands the camera to MediaRecorder, and the catch block locks it again if setup
        // fails.
        try {
            //解锁相机
            mCameraProxy.getCamera().unlock();
            if(mMediaRecorder == null) {
                // A recorder is built only when none exists, and its listeners are attached only
                // at that point. Because stopRecord and onPause null the field, each take normally
                // gets a fresh recorder.
                mMediaRecorder = new MediaRecorder();
                //设置信息与错误监听
                mMediaRecorder.setOnInfoListener(this);
                mMediaRecorder.setOnErrorListener(this);
            }

            // reset clears the recorder's camera, so it comes before setCamera.
            mMediaRecorder.reset();
            //设置相机
            mMediaRecorder.setCamera(mCameraProxy.getCamera());

            //设置视频采集来源设备
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Both sources must be set before setOutputFormat, which in turn must precede the
            // encoders, size and bit rate. MediaRecorder throws IllegalStateException when this
            // order is broken, and the catch below handles that.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            //设置图像生成方向
            if (mCameraProxy.isFrontCamera()) {
                //前置相机
                mMediaRecorder.setOrientationHint(270);
            }
            else {
                //后置相机
                mMediaRecorder.setOrientationHint(90);
            }

            //设置输出格式
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            //设置编码格式
            mMediaRecorder.setVideoEncoder(VelrotorTakeManager.getInstance().videoEncoder);
            // Audio is always AMR_NB, while the video encoder comes from the manager.
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            //设置分辨率
            int width = mCameraProxy.getPreviewWidth();
            int height = mCameraProxy.getPreviewHeight();
            // The video size is the current preview size reported by CameraProxy.
            mMediaRecorder.setVideoSize(width,height);

            //设置比特率
            int bitRate = width * height * VelrotorTakeManager.getInstance().bitRate;
            // The manager's bitRate works as bits per pixel. For example, a 1280x720 preview with
            // bitRate 3 gives 1280*720*3 = 2,764,800 bits per second.
            mMediaRecorder.setVideoEncodingBitRate(bitRate);
            //设置输出路径
            mMediaRecorder.setOutputFile(mVideoPath);
            //设置视频预览画面输出的View
            mMediaRecorder.setPreviewDisplay(mRecorderSurfaceView.getHolder().getSurface());
            // prepare must follow every setter, including the output file and preview surface, and
            // start must follow prepare.
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            // The recorder that failed to start is freed, and the camera taken back.
            if (mMediaRecorder != null) mMediaRecorder.release();
            mMediaRecorder = null;
            // Relocking returns the camera to this process after the unlock above, so the preview
            // can go on and another take can be tried.
            mCameraProxy.getCamera().lock();
        }
    }

    //结束录制
    private void stopRecord() {
        // The field is null when no recording is running, for example after a failed start, and a
        // stop then does nothing.
        if (mMediaRecorder != null) {
            try {
                //有坑，onError,onInfo特殊赋予null
                mMediaRecorder.setOnInfoListener(null);
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setPreviewDisplay(null);
                mMediaRecorder.stop();
                mMediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
                // stop throws when nothing was recorded, e.g. right after start: the recorder is
                // freed, nothing is reported, and the screen stays for another take.
                mMediaRecorder.release();
                mMediaRecorder = null;
                return;
            }
            mMediaRecorder = null;

            //更新信息
            VelrotorTakeManager.getInstance().updateVideoMedia(this,mVideoPath);

            //生成视频封面图
            Bitmap bitmap = BitmapUtil.getVideoThumb(mVideoPath);
            // The cover is taken from the saved clip by getVideoThumb and written at quality 85 to
            // a second fixed file, which each take also overwrites. Both paths are then reported
            // as one string, video first and cover second, joined by a comma.
            String coverImagePath = Environment.getExternalStorageDirectory() + "/candoo_video_cover.jpg";
            BitmapUtil.saveBitmap(bitmap,coverImagePath,85);
            //更新信息
            VelrotorTakeManager.getInstance().updateImageMedia(this,coverImagePath);

            //回调到js
            VelrotorTakeManager.getInstance().onTakeCallback("onTakeVideo", mVideoPath + "," + coverImagePath);
            finish();
        }
    }

    /**
     * These listeners are registered in startRecord but do nothing here, and both are detached
     * before stop.
     */
    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {

    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {

    }
}
