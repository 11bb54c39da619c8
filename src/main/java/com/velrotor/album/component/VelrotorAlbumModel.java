/*
 * Plain holder for one album cell, filled through setters; its natural order is by date, newest
 * first, so Collections.sort on a list of these puts the latest item at index 0.
 */
package com.velrotor.album.component;

/**
 * One album cell: a MediaStore image (type 1) or video (type 2), or a custom button (type 3).
 */
public class VelrotorAlbumModel implements Comparable<VelrotorAlbumModel> {
    private String path;
    private String title;
    /**
     * One of the type codes 1, 2 or 3 from the class comment; setType does not check the value.
     */
    private int type;
    private String mimeType;
    private String desc;
    private long size;
    private long date;
    private int width;
    private int height;
    private String bucketId;
    private String bucketName;
    private int duration;                 // milliseconds
    private double latitude;
    private double longitude;
    private int number;                   // selection order, 0 when unselected
    /**
     * Starts true, so every new model reports isCheckEnable true until a caller sets it false.
     */
    private boolean checkEnable = true;
    private String symbolicLink;
    private String clearPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /* 视频时长，单位秒 */
    public int getVideoDuration() {
        // Integer division drops the remainder: 2999 ms gives 2, and anything under 1000 ms gives
        // 0.
        return duration / 1000;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public void setCheckEnable(boolean checkEnable) {
        this.checkEnable = checkEnable;
    }

    public void setSymbolicLink(String symbolicLink) {
        this.symbolicLink = symbolicLink;
    }

    public void setClearPath(String clearPath) {
        this.clearPath = clearPath;
    }

    /* 按日期倒序，最新的在前 */
    @Override
    public int compareTo(VelrotorAlbumModel other) {
        // Comparing other against this reverses the usual order: for dates 200 and 100 the 200
        // item compares below, so it sorts first. Long.compare avoids the overflow that
        // subtracting two longs could give, and equal dates compare as 0, leaving their order to
        // the sort.
        return Long.compare(other.date, date);
    }
}
