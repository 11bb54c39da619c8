/*
 * A lazily created process-wide singleton that holds capture settings and result callbacks for the
 * photo and video capture activities. takeVideo and takePhoto each store the JS callback and
 * restore the defaults through reset. They then overlay keys from the specification JSON and start
 * the matching activity. onTakeCallback sends a {type, data} object to whichever of the JS and UTS
 * callbacks is set. The path helpers build timestamped output files, and the update*Media methods
 * register saved files with the media library.
 */
package com.velrotor.album.take;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.util.UriUtils;
import com.velrotor.album.uts.velrotorAlbumUtsCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VelrotorTakeManager {

    private static  VelrotorTakeManager instance;

    /**
     * These defaults must stay in step with reset(), which restores the same values at the start
     * of every capture request.
     */
    public int maxTime = 60*60*2;
    public int autoFocusTime = 2000;
    public int width = 1280;
    public int height = 720;
    public int bitRate = 5;
    public int videoEncoder = 0;
    public int bitmapQuality = 75;
    public int bitmapWidth = 0;
    public int bitmapHeight = 0;

    // 回调
    private UniJSCallback mTakeCallback = null;
    /**
     * Neither reset nor the take methods clear this, so it keeps receiving events until
     * setUtsEventCallback replaces it.
     */
    private velrotorAlbumUtsCallback mUtsCallback = null;

    private VelrotorTakeManager() {
    }

    public static VelrotorTakeManager getInstance() {
        // 双重校验锁
        if (null == instance) {
            synchronized (VelrotorTakeManager.class) {
                if (null == instance) {
                    instance = new VelrotorTakeManager();
                }
            }
        }
        return instance;
    }

    private void reset() {
        this.maxTime = 60*60*2;
        this.autoFocusTime = 2000;
        this.width = 1280;
        this.height = 720;
        this.bitRate = 5;
        this.videoEncoder = 0;
        this.bitmapQuality = 75;
        this.bitmapWidth = 0;
        this.bitmapHeight = 0;
    }

    public void setUtsEventCallback(velrotorAlbumUtsCallback event) {
        this.mUtsCallback = event;
    }

    public void setEventCallback(UniJSCallback event) {
        this.mTakeCallback = event;
    }

    public void takeVideo(Context ctx, JSONObject specification, UniJSCallback event) {
        // Overwrites any earlier callback, so only the most recent request receives JS events.
        mTakeCallback = event;

        // Reset comes first so values from an earlier request, such as a width set by takePhoto,
        // do not carry into this one.
        reset();
        if (specification != null) {
            if (specification.containsKey("maxTime")) {
                int maxTime = specification.getIntValue("maxTime");
                // Zero or negative values are ignored and the default is kept.
                if (maxTime > 0) {
                    this.maxTime = maxTime;
                }
            }
            if (specification.containsKey("autoFocusTime")) {
                int autoFocusTime = specification.getIntValue("autoFocusTime");
                if (autoFocusTime > 0) {
                    this.autoFocusTime = autoFocusTime;
                }
            }
            if (specification.containsKey("quality")) {
                // Quality codes map to presets: 0 is 640x480, 1 is 960x540, 3 is 1920x1080 and 4
                // is 3840x2160. Code 2 or any other value keeps the 1280x720 default.
                int quality = specification.getIntValue("quality");
                if (quality == 0) {
                    width = 640;
                    height = 480;
                } else if (quality == 1) {
                    width = 960;
                    height = 540;
                } else if (quality == 3) {
                    width = 1920;
                    height = 1080;
                } else if (quality == 4) {
                    width = 3840;
                    height = 2160;
                }

            }
            // Explicit width and height are applied after the quality preset, so they override it:
            // quality 3 with width 800 gives 800x1080.
            if (specification.containsKey("width")) {
                width = specification.getIntValue("width");
            }
            if (specification.containsKey("height")) {
                height = specification.getIntValue("height");
            }
            // bitRate and videoEncoder are stored as given, with no range check.
            if (specification.containsKey("bitRate")) {
                bitRate = specification.getIntValue("bitRate");
            }
            if (specification.containsKey("videoEncoder")) {
                videoEncoder = specification.getIntValue("videoEncoder");
            }

        }

        ctx.startActivity(new Intent(ctx, VelrotorTakeVideoActivity.class));

    }

    public void takePhoto(Context ctx, JSONObject specification, UniJSCallback event) {
        mTakeCallback = event;
        reset();
        if (specification != null) {
            if (specification.containsKey("autoFocusTime")) {
                int autoFocusTime = specification.getIntValue("autoFocusTime");
                if (autoFocusTime > 0) {
                    this.autoFocusTime = autoFocusTime;
                }
            }
            if (specification.containsKey("quality")) {
                // quality is read as a fraction and scaled: 0.5 gives 50, 1.5 gives 150 and is
                // clamped to 100, and 0 is raised to 1.
                bitmapQuality = (int) (specification.getFloatValue("quality") * 100.0f);
                bitmapQuality = Math.min(bitmapQuality, 100);
                bitmapQuality = Math.max(bitmapQuality, 1);
            }

            // width/height are kept separately from imageWidth/imageHeight, which go to
            // bitmapWidth/bitmapHeight and stay 0 when absent.
            if (specification.containsKey("width")) {
                width = specification.getIntValue("width");
            }

            if (specification.containsKey("height")) {
                height = specification.getIntValue("height");
            }

            if (specification.containsKey("imageWidth")) {
                bitmapWidth = specification.getIntValue("imageWidth");
            }
            if (specification.containsKey("imageHeight")) {
                bitmapHeight = specification.getIntValue("imageHeight");
            }
        }

        ctx.startActivity(new Intent(ctx, VelrotorTakePhotoActivity.class));

    }



    /**
     * Builds the same {type, data} payload for each target. JS receives the JSONObject through
     * invokeAndKeepAlive, so the callback stays usable for later events. The UTS side receives it
     * serialized to a string. Either target is skipped when unset.
     */
    public void onTakeCallback(String type, Object data) {
        if (mTakeCallback != null) {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("data", data);
            mTakeCallback.invokeAndKeepAlive(object);
        }
        if (mUtsCallback != null) {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("data", data);
            mUtsCallback.onEventCallback(object.toJSONString());
        }
    }

    public String getImageOutputPath(Context context) {
        String packageName = "";
        String appPackageName = "";
        try {
            // 获取宿主的包名
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appPackageName = context.getApplicationInfo().packageName;
            packageName = info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The directory combines the package name reported by PackageManager with the application
        // info's package name under a fixed primary-storage path, and it is created on first use.
        String dirPath = "/storage/emulated/0/Android/data/" + packageName + "/apps/" + appPackageName + "/doc/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date(System.currentTimeMillis());
        // Math.random() is in [0,1), so (r*9+1)*100000 always falls in 100000..999999. For
        // example, r = 0.5 gives 550000. Each name is therefore IMG_, then a yyyyMMdd_HHmmss
        // stamp, then six digits and .png.
        int randomNumber = (int) ((Math.random() * 9 + 1) * 100000);
        File takeFile = new File(dir.getPath() + File.separator + "IMG_" + format.format(date) + randomNumber + ".png");
        return takeFile.getAbsolutePath();
    }

    public String getVideoOutputPath(Context context) {
        String packageName = "";
        String appPackageName = "";
        try {
            // 获取宿主的包名
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appPackageName = context.getApplicationInfo().packageName;
            packageName = info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dirPath = "/storage/emulated/0/Android/data/" + packageName + "/apps/" + appPackageName + "/doc/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date(System.currentTimeMillis());
        int randomNumber = (int) ((Math.random() * 9 + 1) * 100000);
        // Same naming scheme as getImageOutputPath, with a MOVIES_ prefix and an .mp4 extension.
        File takeFile = new File(dir.getPath() + File.separator + "MOVIES_" + format.format(date) + randomNumber + ".mp4");
        return takeFile.getAbsolutePath();
    }


    public void updateImageMedia(final Context context, final String imagePath) {

        // On API 29 and above, the file is copied into MediaStore on a new background thread, and
        // this method returns without waiting for it.
        if (Build.VERSION.SDK_INT > 28) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UriUtils.saveImgToMediaStore(context, imagePath);
                }
            }).start();
            return;
        }
        // On older versions, the file is scanned as image/png, and once the scan completes an
        // ACTION_MEDIA_SCANNER_SCAN_FILE broadcast is sent for the scanned path.
        MediaScannerConnection.scanFile(context, new String[]{imagePath}, new String[]{"image/png"}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(path)));
                context.sendBroadcast(intent);
            }
        });
    }


    public void updateVideoMedia(final Context context, final String videoPath) {

        // Same split as updateImageMedia: a background MediaStore copy on API 29 and above,
        // otherwise a scan as video/mp4 followed by a broadcast.
        if (Build.VERSION.SDK_INT > 28) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UriUtils.saveVideoToMediaStore(context, videoPath);
                }
            }).start();
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{videoPath}, new String[]{"video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // scan完成的回调
                final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(path)));
                context.sendBroadcast(intent);
            }
        });
    }
}
