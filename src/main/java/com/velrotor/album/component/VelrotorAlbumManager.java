/*
 * Reads image and video rows from the external MediaStore on a background thread and hands the
 * resulting VelrotorAlbumModel list to a listener on the main thread. loadAlbums picks which query
 * helpers to run, merges and sorts when both run, and posts the list through a main-looper
 * Handler. Each helper skips rows whose size is not positive and any row that throws while being
 * read. A helper returns an empty list when the query yields no cursor. Instances come from a
 * lazily created singleton that keeps no state between calls.
 */
package com.velrotor.album.component;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VelrotorAlbumManager {



    /**
     * Called on the main thread with a new ArrayList built for that call; the list is empty when
     * no row qualified.
     */
    public interface OnResultListener {
        public void onResult(List<VelrotorAlbumModel> modelLists);
    }

    /**
     * typeNum 1 loads images only and 2 loads videos only; any other value loads both. selection is
     * used verbatim as the selection of each query, so null selects every row. With a null
     * listener the result is dropped.
     */
    public void loadAlbums(final Context context, final int typeNum, final String selection, final OnResultListener listener) {
        // Bound to the main looper, so the listener runs on the UI thread whichever thread called
        // loadAlbums. Messages whose what is not 1 are ignored.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (listener != null && msg.what == 1) {
                    List<VelrotorAlbumModel> albumList = (List<VelrotorAlbumModel>) msg.obj;
                    listener.onResult(albumList);
                }
            }
        };

        // Each call starts its own thread with no cancellation, so overlapping calls each deliver
        // a list, in whatever order their threads finish.
        Thread loadAlbumThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<VelrotorAlbumModel> albumModels = new ArrayList<>();
                if (typeNum == 1) {
                    /// 加载图片
                    albumModels.addAll(getImagesInThread(context, selection));
                } else if (typeNum == 2) {
                    /// 加载视频
                    albumModels.addAll(getVideosInThread(context, selection));
                } else {
                    /// 加载混合
                    albumModels.addAll(getImagesInThread(context, selection));
                    albumModels.addAll(getVideosInThread(context, selection));
                    // Only the mixed list is re-sorted, using VelrotorAlbumModel's natural order.
                    // Single-type lists keep the query order, newest DATE_ADDED first.
                    Collections.sort(albumModels);
                }
                Message msg = Message.obtain();
                // The value 1 is the code the handler above checks before casting obj to the list.
                msg.what = 1;
                msg.obj = albumModels;
                handler.sendMessage(msg);
            }
        });
        loadAlbumThread.start();

    }

    /**
     * Runs the provider query synchronously; loadAlbums calls it from its worker thread. Rows come
     * back newest DATE_ADDED first, and every model gets type 1.
     */
    protected List<VelrotorAlbumModel> getImagesInThread(Context context,String selection) {
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME
        };
        // Passed with no selection arguments, so selection must be a complete WHERE clause.
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        // A null selection returns every external image row. The selection is spliced into the
        // query unchanged, with no arguments bound.
        Cursor cursor = context.getContentResolver().query(queryUri, projection, selection, null, sortOrder);
        List<VelrotorAlbumModel> imageAlbums = new ArrayList<>();
        // A null cursor yields an empty list instead of an exception.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    // Rows with SIZE 0 or less are left out entirely rather than added with a zero
                    // size.
                    if (fileSize <= 0) {
                        continue;
                    }
                    VelrotorAlbumModel albumModel = new VelrotorAlbumModel();
                    albumModel.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                    albumModel.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)));
                    albumModel.setType(1);
                    albumModel.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
                    albumModel.setDesc(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION)));
                    albumModel.setSize(fileSize);
                    // MediaStore keeps DATE_ADDED in seconds since the epoch, not milliseconds.
                    albumModel.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)));
                    albumModel.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)));
                    albumModel.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)));
                    albumModel.setBucketId(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_ID)));
                    albumModel.setBucketName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME)));
                    imageAlbums.add(albumModel);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            cursor.close();
        }
        return imageAlbums;
    }
    /**
     * Converts an EXIF degrees, minutes, seconds triple of rationals to signed decimal degrees.
     * For "47/1,19/1,5872/100" with ref "S": 47 + 19/60 + 58.72/3600 = 47 + 0.316667 + 0.016311 =
     * 47.332978, then negated to -47.332978. Fewer than three comma parts, or a part without a
     * slash, throws ArrayIndexOutOfBoundsException. Non-numeric parts throw NumberFormatException,
     * and a null ref throws NullPointerException.
     */
    private static float convertRationalLatLonToFloat(String latLong, String locationRef) {
        String[] strArr = latLong.split(",");
        // 度
        // String[]=47/1,19/1,5872/100
        String[] arr = strArr[0].split("/");
        // Floating-point division, so a zero denominator gives Infinity or NaN rather than an
        // exception.
        double v0 = Double.parseDouble(arr[0].trim()) / Double.parseDouble(arr[1].trim());
        // 将分转化为度，1分=(1/60)度
        arr = strArr[1].split("/");
        double v1 = (Double.parseDouble(arr[0].trim()) / Double.parseDouble(arr[1].trim())) / 60;
        // 秒 1秒=(1/3600)度
        arr = strArr[2].split("/");
        double v2 = (Double.parseDouble(arr[0].trim()) / Double.parseDouble(arr[1].trim())) / 3600;
        double coordinate = v0 + v1 + v2;
        // 若是北纬或者是东经，则设为+值
        if (locationRef.equals("S") || locationRef.equals("W")) {
            coordinate = -coordinate;
        }
        return (float) coordinate;
    }

    /**
     * Mirrors getImagesInThread against the video table, adding DURATION and setting type 2, which
     * is the value loadAlbums uses for videos.
     */
    protected List<VelrotorAlbumModel> getVideosInThread(Context context,String selection) {
        Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DESCRIPTION,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.VideoColumns.LATITUDE,
                MediaStore.Video.VideoColumns.LONGITUDE,
                MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME
        };
        String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";

        Cursor cursor = context.getContentResolver().query(queryUri, projection, selection, null, sortOrder);
        List<VelrotorAlbumModel> videoAlbums = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    if (fileSize <= 0) {
                        continue;
                    }
                    VelrotorAlbumModel albumModel = new VelrotorAlbumModel();
                    albumModel.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                    albumModel.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
                    albumModel.setType(2);
                    albumModel.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
                    albumModel.setDesc(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION)));
                    albumModel.setSize(fileSize);
                    albumModel.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)));
                    // MediaStore stores DURATION in milliseconds; read as an int.
                    albumModel.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                    albumModel.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)));
                    albumModel.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)));
                    albumModel.setBucketId(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_ID)));
                    albumModel.setBucketName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME)));
                    videoAlbums.add(albumModel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return videoAlbums;
    }


    private static VelrotorAlbumManager instance;

    /**
     * Creates the instance on first use. The second null check inside the lock stops a thread that
     * waited on the lock from creating another instance.
     */
    public static VelrotorAlbumManager getInstance() {
        if (instance == null) {
            synchronized (VelrotorAlbumManager.class) {
                if (instance == null) {
                    instance = new VelrotorAlbumManager();
                }
            }
        }
        return instance;
    }
    private VelrotorAlbumManager(){}


}
