package com.velrotor.album.take;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.vincent.videocompressor.VideoCompress;
import com.velrotor.album.take.util.BitmapUtil;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.CheckUtil;
import com.velrotor.album.util.GetStatusModel;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VelrotorCompressionModule extends UniModule {

    private boolean checkAuth() {

        boolean isAuth = CheckUtil.getInstance(mWXSDKInstance.getContext()).checkAuth("相册3", "VelroTorAblum");

        boolean isok = GetStatusModel.getInstance(mWXSDKInstance.getContext()).getStatus("相册3","VelroTorAblum");
        if (isAuth && isok) {
            return true;
        } else {
            return false;
        }
    }

    @UniJSMethod
    public void compressPicQuality(float size, String imgPath, UniJSCallback jsCallback) {
        if (checkAuth()) {
            if (jsCallback != null) {
                if (imgPath.contains("file://")) {
                    imgPath = imgPath.replace("file://", "");
                }
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                // When the file cannot be decoded, no callback is invoked at all.
                if (bitmap != null) {
                    // size is a fraction scaled to a 1..100 quality: 0.8 gives 80, 1.5 gives 150
                    // and is clamped to 100, and 0 or a negative value becomes 1.
                    int bitmapQuality = (int) (size * 100);
                    bitmapQuality = Math.min(bitmapQuality, 100);
                    bitmapQuality = Math.max(bitmapQuality, 1);
                    // 保存到临时路径
                    String outPutPath = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());
                    BitmapUtil.saveBitmap(bitmap, outPutPath, bitmapQuality);
                    // 返回
                    jsCallback.invokeAndKeepAlive(outPutPath);
                }
            }
        }
    }

    // 按宽度等比例压缩
    @UniJSMethod
    public void compressPicSize(int scaleWidth, String imgPath, UniJSCallback jsCallback) {
        if (checkAuth()) {
            if (jsCallback != null) {
                if (imgPath.contains("file://")) {
                    imgPath = imgPath.replace("file://", "");
                }
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                if (bitmap != null) {

                    Bitmap tempBitmap = BitmapUtil.scaleBitmap(bitmap, 0, scaleWidth);
                    String outPutPath = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());
                    BitmapUtil.saveBitmap(tempBitmap, outPutPath, 100);
                    // 返回
                    jsCallback.invokeAndKeepAlive(outPutPath);
                }
            }
        }
    }

    // 视频压缩
    @UniJSMethod
    public void compressVideo(String videoPath, int size, UniJSCallback jsCallback) {
        if (checkAuth()) {
            // Same prefix stripping as the image methods, so the retriever and File both see a
            // plain path.
            if (videoPath.contains("file://")) {
                videoPath = videoPath.replace("file://", "");
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // setDataSource throws a RuntimeException for paths it cannot open, which routes
                // such files to the onFail return below before any sizing.
                retriever.setDataSource(videoPath);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            } catch (RuntimeException e) {
                // A missing or unreadable file cannot be opened, and reports onFail.
                CallbackUtil.onKeepAliveCallback("onFail", null, jsCallback);
                return;
            } finally {
                try {
                    // This runs on both the normal path and the early return; release declares
                    // IOException on newer API levels, hence the inner catch.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            File file = new File(videoPath);
            long fileSize = 0;
            try {
                // A directory is summed recursively. If sizing throws, fileSize stays 0, and the 0
                // MB branch below reports onFail.
                if (file.isDirectory()) {
                    fileSize = getFileSizes(file);
                } else {
                    fileSize = getFileSize(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Integer division floors to whole megabytes: 1,572,864 bytes gives 1, and 900,000
            // bytes gives 0.
            long fileSizeMB = fileSize / 1024 / 1024;

            // Files under 1 MB and empty folders land here and report onFail instead of returning
            // the path.
            if (fileSizeMB == 0) {
                CallbackUtil.onKeepAliveCallback("onFail", null, jsCallback);
            } else if (fileSizeMB > size) {
                String outPutFilePath = VideoCompress.getVideoOutputPath(videoPath);
                // A preliminary status event with a null payload is sent before the compressor's
                // own onStart.
                CallbackUtil.onKeepAliveCallback("开始压缩了", null, jsCallback);
                VideoCompress.compressVideoMedium(videoPath, outPutFilePath, new VideoCompress.CompressListener() {
                    @Override
                    public void onStart() {
                        CallbackUtil.onKeepAliveCallback("onStart", null, jsCallback);
                    }

                    @Override
                    public void onSuccess() {
                        CallbackUtil.onKeepAliveCallback("onSuccess", outPutFilePath, jsCallback);
                    }

                    @Override
                    public void onFail() {
                        CallbackUtil.onKeepAliveCallback("onFail", null, jsCallback);
                    }

                    @Override
                    public void onProgress(float percent) {
                        // Progress events carry null, so the percent value is not forwarded to
                        // JavaScript.
                        CallbackUtil.onKeepAliveCallback("onProgress", null, jsCallback);
                    }
                });

            } else {
                // The untouched path is returned directly, not wrapped in a CallbackUtil event.
                jsCallback.invokeAndKeepAlive(videoPath);
            }

        }
    }

    /**
     * Recurses through subdirectories and adds each file's byte count. If listFiles returns null,
     * flist.length throws, and compressVideo catches that and keeps the size at 0.
     */
    private static long getFileSizes(File f) throws Exception {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSizes(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }

    /**
     * The byte count is taken from available() on a freshly opened stream. A path that does not
     * exist is created as an empty file and counts as 0.
     */
    private static long getFileSize(File f) throws Exception {
        long size = 0;
        if (f.exists()) {
            try (FileInputStream fis = new FileInputStream(f)) {
                size = fis.available();
            }
        } else {
            f.createNewFile();
        }
        return size;
    }
}
