/*
 * Parses JSON commands of the form {"type": ..., "data": {...}} and runs one of three jobs: image
 * quality compression, image resizing or video compression. Each job reports its result as a JSON
 * event. Events go only to the callback stored by a setEventCallback command, and that callback
 * stays on the singleton; until it is set, every result and error is dropped. Image results are
 * written as new timestamped JPEG files under a fixed DCIM/Camera path. Video results come from
 * VideoCompress listener callbacks, which may fire after callMethod has returned.
 */
package com.velrotor.album.uts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSONObject;
import com.vincent.videocompressor.VideoCompress;
import com.velrotor.album.take.util.BitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class velrotorCompressionImpl extends velrotorCompressionKitManager {
    private static final String ZM_KEY_TYPE="type";
    private static final String ZM_KEY_DATA="data";
    private velrotorAlbumUtsCallback mCallback;
    @Override
    public String callMethod(Context context, String param, velrotorAlbumUtsCallback callback) {
        // An exception from any command, such as a missing data object or a missing path key, is
        // sent as a callMethodError event carrying the exception message. callMethod returns null
        // in every case.
        try {
            JSONObject jsonObject = JSONObject.parseObject(param);
            if (jsonObject == null) return null;
            String type = jsonObject.getString(ZM_KEY_TYPE);
            JSONObject data = jsonObject.getJSONObject(ZM_KEY_DATA);
            if ("setEventCallback".equals(type)) {
                this.mCallback = callback;
            } else if ("compressPicQuality".equals(type)) {
                compressPicQuality(data.getFloatValue("quality"),data.getString("imagePath"));
            } else if ("compressPicSize".equals(type)) {
                compressPicSize(data.getIntValue("height"),data.getString("imagePath"));
            } else if ("compressVideo".equals(type)) {
                compressVideo(data.getString("videoPath"),data.getIntValue("bitrate"));
            }
        } catch (Exception e) {
            onEventCallback("callMethodError",e.getMessage());
        }
        return null;
    }

    private void onEventCallback(String type, Object data) {
        if (mCallback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(ZM_KEY_TYPE, type);
            if(data!=null){
                jsonObject.put(ZM_KEY_DATA, data);
            }
            mCallback.onEventCallback(jsonObject.toJSONString());
        }
    }

    private void compressPicQuality(float quality,String imagePath){
        if (!checkAuth()) return;
        if (imagePath.contains("file://")) {
            imagePath=imagePath.replace("file://","");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if(bitmap!=null){
            // quality is read as a 0–1 fraction, scaled to a percentage, truncated and clamped to
            // 1..100. For example, 0.8 gives 80, 0.999 gives 99, 1.5 gives 150 and then 100, and
            // 0.004 gives 0 and then 1.
            quality = (int)(quality*100);
            if (quality > 100) {
                quality = 100;
            } else if (quality < 1) {
                quality = 1;
            }
            int factor = (int)quality;
            String outputPath = getImageOutputPath();
            BitmapUtil.saveBitmap(bitmap,outputPath,factor);
            onEventCallback("compressPicQuality",outputPath);
        }
    }

    private void compressPicSize(int height,String imagePath){
        if (!checkAuth()) return;
        if (imagePath.contains("file://")) {
            imagePath=imagePath.replace("file://","");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap != null) {
            String outputPath = getImageOutputPath();
            bitmap = BitmapUtil.scaleBitmap(bitmap, 0, height);
            // Only the dimensions change here; the save uses the top factor of 100.
            BitmapUtil.saveBitmap(bitmap, outputPath, 100);
            onEventCallback("compressPicSize",outputPath);
        }
    }

    private void compressVideo(String videoPath,int bitrate) throws IOException {
        if (!checkAuth()) return;
        if (videoPath.contains("file://")) {
            videoPath=videoPath.replace("file://","");
        }
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(videoPath);
            String width = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        } finally {
            media.release();
        }
        File file = new File(videoPath);
        long fileSize = 0;
        try {
            if (file.isDirectory()) {
                fileSize = getFileSizes(file);
            } else {
                fileSize = getFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integer division truncates to whole megabytes: 5,500,000 bytes gives 5371 and then 5.
        // Anything under 1,048,576 bytes gives 0 and an onFail event, including a missing file
        // that getFileSize creates empty.
        long size = fileSize / 1024 / 1024;// 字节换算为M
        if(size==0){
            onEventCallback("compressVideo","onFail");
            return;
        }else if (size > bitrate){
            String outputPath = VideoCompress.getVideoOutputPath(videoPath);
            onEventCallback("compressVideo","开始压缩了");
            // The host can tell the stages apart only by the data string. A start message is sent
            // first, then "onStart", a literal "onProgress" without the percentage, and finally
            // either the output path or "onFail".
            VideoCompress.compressVideoMedium(videoPath, outputPath, new VideoCompress.CompressListener() {
                @Override
                public void onStart() {
                    onEventCallback("compressVideo","onStart");
                }

                @Override
                public void onSuccess() {
                    onEventCallback("compressVideo",outputPath);
                }

                @Override
                public void onFail() {
                    onEventCallback("compressVideo","onFail");
                }

                @Override
                public void onProgress(float percent) {
                    onEventCallback("compressVideo","onProgress");
                }
            });
        }else{
            onEventCallback("compressVideo",videoPath);
        }
    }




    //获取指定文件夹大小
    private static long getFileSizes(File f) throws Exception {
        // Adds up file sizes, recursing into each subdirectory.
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

    //获取指定文件大小
    private static long getFileSize(File f) throws Exception {
        // The size is the stream's available() count. A file that does not exist is created empty
        // and reported as 0.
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

    private String getImageOutputPath(){
        // All outputs share the DCIM/Camera directory and differ only by the millisecond timestamp
        // in the name.
        return "/storage/emulated/0/DCIM/Camera/" + "compressed_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Always true, so no command is ever stopped by this guard.
     */
    private boolean checkAuth() {
        return true;
    }
}
