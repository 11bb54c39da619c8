/*
 * Shows the device's photos and videos in a grid of square cells with numbered multi-selection,
 * and hands the chosen files back to a uni-app JS callback. getAlbumTypeNames, or its Uts twin,
 * loads media through VelrotorAlbumManager into mImageModels and can start a background pass that
 * reads GPS data. It then fills the adapter with the custom buttons first and the media after
 * them. Every selection change goes through reloadAlbum, which recomputes each item's enabled flag
 * and order number from mSelectedModels before redrawing. setupRecyclerView must run before items
 * are bound, because binding and redrawing use the RecyclerView and its GridLayoutManager. The
 * export methods walk mSelectedModels in selection order and return copied or original file paths.
 */
package com.velrotor.album.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.maning.imagebrowserlibrary.ImageEngine;
import com.velrotor.album.R;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.take.util.BitmapUtil;
import com.velrotor.album.util.CallbackUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VelrotorAlbumView extends FrameLayout {
    public static int REQUEST_CODE;

    private boolean mSelectNum = true;           // 是否显示第几张图片 true显示
    /**
     * Gap in pixels that the item decoration puts on every side of each cell, so neighbouring
     * cells sit 2 * mgut apart. The default is 1dp converted by dp2px.
     */
    private int mgut = dp2px(1);                  // 图片间距 默认开启间距
    /**
     * Passed to RoundRelativeLayout.setRound for every cell when it is bound; 0 by default.
     */
    private int mround = 0;
    /**
     * Tint for the selection-number badge. It is parsed with Color.parseColor, so it must be a
     * form that method accepts, such as "#RRGGBB". While it is null the drawable keeps its own
     * colour.
     */
    private String mselectNumColor;
    private boolean misLocation;                 // 是否展示位置信息图标
    private String mlocationImage;              // 自定义展示位置信息图标
    private UniJSCallback mEventCallback = null;
    private RecyclerView mRecyclerView = null;
    private GridLayoutManager mGridLayoutManager = null;

    /**
     * Passed to VelrotorAlbumManager.loadAlbums. The value 3 also switches reloadAlbum to mixed
     * mode, where images and videos can be selected together under one cap.
     */
    private int mAlbumType = 0;
    private int mColumnCount = 4;
    private int mMaxImageCount = 9;
    private int mMaxVideoCount = 1;
    /**
     * Type-3 models built by setCustomButtons. Every refill of the adapter puts them ahead of the
     * media items.
     */
    private List<VelrotorAlbumModel> mCustomModels = new ArrayList<>();
    private ArrayList<String> mAllImageStrings = new ArrayList<>();
    /**
     * Every media model from the last load. loadAlbum filters this list by bucket without asking
     * the manager again.
     */
    private List<VelrotorAlbumModel> mImageModels = new ArrayList<>();
    /**
     * Selected models in the order they were checked; a model's index here plus one is the number
     * its badge shows. After loadAlbum switches bucket, it can hold models that are not in the
     * current adapter list.
     */
    private List<VelrotorAlbumModel> mSelectedModels = new ArrayList<>();
    private OnCheckedChangedListener mCheckedChangedListener = null;

    /**
     * Its data list is the grid's content. The model type decides how a cell looks and reacts: 1
     * is an image, 2 a video and 3 a custom button.
     */
    private DataAdapter<VelrotorAlbumModel> mAdapter = new DataAdapter<VelrotorAlbumModel>() {
        @Override
        public int getLayoutId(int viewType) {
            return R.layout.velrotor_album_item;
        }

        private OnClickListener mItemClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the adapter position that convert stored on the cell. The range check
                // drops clicks whose position no longer fits the current data list.
                Integer position = (Integer) view.getTag();
                if (position < 0 || position >= getDatas().size()) return;
                VelrotorAlbumModel model = getDatas().get(position);
                // Images and videos both raise onClickEditImage with their path, position and a
                // "type" string. A custom button raises onClickCustomButton with the tag string
                // that setCustomButtons stored in its mime type field.
                if (model.getType() == 1) {
                    JSONObject eventObject = new JSONObject();
                    eventObject.put("path", model.getPath());
                    eventObject.put("index", position);
                    eventObject.put("type", "image");
                    CallbackUtil.onKeepAliveCallback("onClickEditImage", eventObject, mEventCallback);
                } else if (model.getType() == 3) {
                    CallbackUtil.onKeepAliveCallback("onClickCustomButton", model.getMimeType(), mEventCallback);
                } else if (model.getType() == 2) {
                    JSONObject eventObject = new JSONObject();
                    eventObject.put("path", model.getPath());
                    eventObject.put("index", position);
                    eventObject.put("type", "video");
                    CallbackUtil.onKeepAliveCallback("onClickEditImage", eventObject, mEventCallback);
                }
            }
        };
        private ImageEngine mImageEngine = new ImageEngine() {
            @Override
            public void loadImage(Context context, String uri, ImageView imageView, View clickView) {
                Glide.with(context).load(uri).into(imageView);
            }
        };
        private OnClickListener mCheckClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same position tag as the cell click, set on the check area in convert.
                Integer position = (Integer) view.getTag();
                if (position < 0 || position >= getDatas().size()) return;
                VelrotorAlbumModel model = getDatas().get(position);
                // Items reloadAlbum disabled (the other type, or unselected at the cap) cannot be checked.
                if (!model.isCheckEnable()) return;
                JSONObject eventObject = new JSONObject();
                eventObject.put("imagePath", model.getPath());

                // A number above 0 means the item is currently selected, because reloadAlbum
                // numbers selected models from 1 up and sets every other model to 0.
                if (model.getNumber() > 0) {
                    mSelectedModels.remove(model);
                    eventObject.put("state", false);
                } else {
                    // Only a placeholder; reloadAlbum below replaces it with the model's place in
                    // mSelectedModels.
                    model.setNumber(0);
                    mSelectedModels.add(model);
                    eventObject.put("state", true);
                }
                // Runs before the listener and the JS event so that both see renumbered models and
                // updated enabled flags. For example, unchecking the second of three selected
                // images makes the third one number 2.
                reloadAlbum();
                if (mCheckedChangedListener != null) mCheckedChangedListener.onChanged(mSelectedModels);
                CallbackUtil.onKeepAliveCallback("onCheckedChanged", eventObject, mEventCallback);
            }
        };

        @Override
        public void convert(VH holder, VelrotorAlbumModel data, int position) {
            RoundRelativeLayout itemLayout = (RoundRelativeLayout) holder.getView(R.id.item_layout);
            itemLayout.setRound(mround);
            itemLayout.setTag(position);
            itemLayout.setOnClickListener(mItemClickListener);
            // 动态设置布局高度等于列宽
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // Makes cells square. Each cell is its span width minus the decoration's mgut and the
            // margin on both sides. On a 1080px grid with 4 columns, mgut 1 and no margins, that is
            // 270 - 2 - 0 = 268.
            int width = mGridLayoutManager.getWidth() / mGridLayoutManager.getSpanCount() - mgut * 2 - ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin * 2;
            layoutParams.height = width;

            ImageView imageView = (ImageView) holder.getView(R.id.imageView);
            Glide.with(getContext()).load(data.getPath()).into(imageView);
            TextView timeTextView = (TextView) holder.getView(R.id.timeTextView);
            if (data.getType() == 2) {
                timeTextView.setVisibility(View.VISIBLE);
                int videoDuration = data.getVideoDuration();
                // Only minutes and seconds are shown, two digits each; a duration of 125 gives
                // 02:05.
                String timeFormat = String.format("%02d:%02d", videoDuration / 60 % 60, videoDuration % 60);
                holder.setText(R.id.timeTextView, timeFormat);
            } else {
                timeTextView.setVisibility(View.GONE);
            }
            ImageView locationView = (ImageView) holder.getView(R.id.location_id);
            // The background location pass sets the longitude when it finds GPS data, so an item
            // whose longitude is still 0 shows no icon. mlocationImage replaces the layout's icon
            // only when it is non-empty.
            if (misLocation && data.getLongitude() != 0) {
                locationView.setVisibility(View.VISIBLE);
                if (mlocationImage != null && mlocationImage.length() > 0) {
                    Glide.with(getContext()).load(mlocationImage).into(locationView);
                }
            } else {
                locationView.setVisibility(View.GONE);
            }
            TextView checkTextView = (TextView) holder.getView(R.id.checkTextView);
            LinearLayout checkClickLayout = (LinearLayout) holder.getView(R.id.check_click_layout);
            LinearLayout coverLayout = (LinearLayout) holder.getView(R.id.cover_layout);
            if (data.getType() != 3) {
                checkTextView.setVisibility(View.VISIBLE);
                if (data.getNumber() > 0) {
                    // With mSelectNum set, the badge shows the order number on the color6 shape,
                    // tinted if a colour was given. Otherwise it uses a plain checked image. The
                    // tint cast needs color6 to inflate as a GradientDrawable.
                    if (mSelectNum) {
                        checkTextView.setText(String.valueOf(data.getNumber()));
                        checkTextView.setBackgroundResource(R.drawable.color6);
                        if (mselectNumColor != null) {
                            GradientDrawable backgroundDrawable = (GradientDrawable) checkTextView.getBackground();
                            backgroundDrawable.setColor(Color.parseColor(mselectNumColor));
                        }
                    } else {
                        checkTextView.setBackgroundResource(R.drawable.check_on_blue);
                    }
                } else {
                    checkTextView.setText("");
                    checkTextView.setBackgroundResource(R.drawable.check_off);
                }
                checkClickLayout.setVisibility(View.VISIBLE);
                checkClickLayout.setTag(position);
                checkClickLayout.setOnClickListener(mCheckClickListener);
                // The cover dims items that reloadAlbum disabled, such as items of the other type
                // or unchecked items once the cap is reached.
                coverLayout.setVisibility(data.isCheckEnable() ? View.GONE : View.VISIBLE);
            } else {
                checkTextView.setVisibility(View.GONE);
                checkClickLayout.setVisibility(View.GONE);
                coverLayout.setVisibility(View.GONE);
                locationView.setVisibility(View.GONE);
            }
        }
    };

    public VelrotorAlbumView(Context context) {
        this(context, null);
    }

    public VelrotorAlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VelrotorAlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /* 是否展示图片次序 */
    public void setAlbumSelectNum(boolean showSelectNum) {
        this.mSelectNum = showSelectNum;
    }

    /* 是否展示地理位置信息 */
    public void showLocation(boolean isLocation) {
        this.misLocation = isLocation;
    }

    public void setlocationImage(String locationImage) {
        this.mlocationImage = locationImage;
    }

    /* 设置相册图片间隔 */
    public void setGutter(int gutter) {
        // Takes pixels, not dp, and starts no redraw, so the new gap applies from the next layout
        // pass.
        this.mgut = gutter;
    }

    /* 相册内部圆角*/
    public void setRound(int round) {
        // Unlike the other setters, this one redraws at once through reloadAlbum.
        this.mround = round;
        reloadAlbum();
    }

    /* 设置收藏颜色*/
    public void setCollectColor(String collectColor) {

    }

    /* 设置数字颜色 */
    public void setSelectNumColor(String selectNumColor) {
        this.mselectNumColor = selectNumColor;
    }

    /**
     * Builds the grid and must run once before any data is shown. safeNotifyDataSetChanged does
     * nothing while mRecyclerView is null, and convert reads the width and span count from
     * mGridLayoutManager.
     */
    public void setupRecyclerView() {
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(mRecyclerView);
        mGridLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                parent.getChildAdapterPosition(view);
                // Putting mgut on all four sides makes the spacing at the grid's edge half the
                // spacing between cells.
                outRect.set(mgut, mgut, mgut, mgut);
            }
        });
        // Multiplies the adapter's current page size by mColumnCount; with four columns a page
        // size of 10 becomes 40.
        mAdapter.setPageSize(mAdapter.getPageSize() * mColumnCount);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * RecyclerView throws IllegalStateException when told of changes while it computes a layout.
     * In that case the notification is posted to run after the current pass. With no RecyclerView,
     * nothing is redrawn.
     */
    private void safeNotifyDataSetChanged() {
        if (mRecyclerView != null) {
            if (mRecyclerView.isComputingLayout()) {
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) mAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs a change to the adapter's data only while the RecyclerView is not computing a layout.
     * With no RecyclerView yet, the task runs at once on the caller's thread. Otherwise it is
     * posted to the UI thread, and posted again for as long as a layout is in progress.
     */
    private void runAfterRecyclerIdle(final Runnable task) {
        if (mRecyclerView == null) {
            task.run();
            return;
        }

        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView.isComputingLayout()) {
                    runAfterRecyclerIdle(task);
                } else {
                    task.run();
                }
            }
        });
    }

    /**
     * Recomputes every adapter item's enabled flag and order number from mSelectedModels, then
     * redraws. With nothing selected, every item is enabled and unnumbered.
     */
    private void reloadAlbum() {

        mAllImageStrings = new ArrayList<>();
        for (VelrotorAlbumModel model : mImageModels) {
            mAllImageStrings.add(model.getPath());
        }

        if (mSelectedModels.size() == 0) {
            for (VelrotorAlbumModel model : mAdapter.getDatas()) {
                model.setCheckEnable(true);
                model.setNumber(0);
            }
        } else {
            // Outside mixed mode, the first selected model fixes which type may be selected.
            // Example: with caps of 9 images and 1 video and one video selected, maxLock is true
            // and every item is disabled; the numbering loop then re-enables the video so it can
            // be unchecked.
            int type = mSelectedModels.get(0).getType();
            boolean isImage = type == 1;
            boolean isVideo = type == 2;
            boolean maxLock = (isImage && mSelectedModels.size() >= mMaxImageCount) || (isVideo && mSelectedModels.size() >= mMaxVideoCount);
            // In mixed mode (album type 3), one cap, mMaxImageCount, counts images and videos
            // together, and below it every item stays enabled.
            if (mAlbumType == 3) {
                maxLock = mSelectedModels.size() >= mMaxImageCount;
            }
            for (VelrotorAlbumModel model : mAdapter.getDatas()) {
                if (maxLock) {
                    model.setCheckEnable(false);
                } else {
                    if (mAlbumType == 3) {
                        model.setCheckEnable(true);
                    } else {
                        if (model.getType() != type) {
                            model.setCheckEnable(false);
                        } else {
                            model.setCheckEnable(true);
                        }
                    }
                }
                // Every item's number is cleared first, so only models still in mSelectedModels
                // get one below.
                model.setNumber(0);
            }
            // Numbering follows selection order and also covers selected models that are not in
            // the current adapter list, so hidden selections keep their place in the count.
            int number = 1;
            for (VelrotorAlbumModel model : mSelectedModels) {
                model.setCheckEnable(true);
                model.setNumber(number++);
            }
        }

        safeNotifyDataSetChanged();
    }

    /**
     * Puts the "path" extra of the result intent into the adapter item whose position equals
     * requestCode, so the request must have been started with that item's position as its code.
     */
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        String path = data.getStringExtra("path");
        mAdapter.getDatas().get(requestCode).setPath(path);
        safeNotifyDataSetChanged();
    }

    /**
     * Expects {"data": {"savePath", "oldPath"}}. The first item whose path equals oldPath takes
     * savePath and is appended to the selection, unless it is already selected. If nothing
     * matches, nothing changes.
     */
    public void changeListEditImage(JSONObject data) {
        JSONObject mdata = data.getJSONObject("data");
        String savePath = mdata.getString("savePath");
        String oldPath = mdata.getString("oldPath");
        for (int i = 0; i < mAdapter.getDatas().size(); i++) {
            VelrotorAlbumModel tempData = mAdapter.getDatas().get(i);
            if (tempData.getPath().equals(oldPath)) {
                tempData.setPath(savePath);
                // Only a placeholder; reloadAlbum replaces this number with the model's place in
                // mSelectedModels.
                tempData.setNumber(1);
                if (!mSelectedModels.contains(tempData)) mSelectedModels.add(tempData);
                reloadAlbum();
                break;
            }
        }
    }

    public interface utsCallback {
        void utsNewCallback(Object value);
    }

    /**
     * Same as getAlbumTypeNames, but reports the bucket list through utsCallback instead of
     * UniJSCallback.
     */
    public void getAlbumTypeNamesUts(final utsCallback callback) {
        VelrotorAlbumManager.getInstance().loadAlbums(getContext(), mAlbumType, null, new VelrotorAlbumManager.OnResultListener() {
            @Override
            public void onResult(List<VelrotorAlbumModel> models) {
                mImageModels.clear();
                mImageModels.addAll(models);
                if (misLocation) locationInfo(models);
                if (callback != null) {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject object = new JSONObject();
                    object.put("albumId", "");
                    object.put("name", "所有图片");
                    object.put("total", models.size());
                    jsonArray.add(object);
                    Map<String, String> albumMaps = new HashMap<>();
                    Map<String, Integer> countMaps = new HashMap<>();
                    for (VelrotorAlbumModel model : models) {
                        if (!albumMaps.containsKey(model.getBucketId())) {
                            albumMaps.put(model.getBucketId(), model.getBucketName());
                            countMaps.put(model.getBucketId(), 1);
                        } else {
                            Integer total = countMaps.get(model.getBucketId()) + 1;
                            countMaps.put(model.getBucketId(), total);
                        }
                    }
                    Set<String> keys = albumMaps.keySet();
                    for (String key : keys) {
                        JSONObject item = new JSONObject();
                        item.put("albumId", key);
                        item.put("name", albumMaps.get(key));
                        item.put("total", countMaps.get(key));
                        jsonArray.add(item);
                    }
                    callback.utsNewCallback(jsonArray);
                }
                runAfterRecyclerIdle(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.getDatas().clear();
                        mAdapter.getDatas().addAll(mCustomModels);
                        mAdapter.getDatas().addAll(mImageModels);
                        reloadAlbum();
                    }
                });
            }
        });
    }

    /**
     * Loads all media for mAlbumType and replaces mImageModels. If a callback is given, it reports
     * a list of albums: first the whole set with an empty albumId, then one entry per bucket id,
     * named after the first model seen in that bucket. Example: buckets A, A, B give a total of 3,
     * then A with 2 and B with 1, with A and B in HashMap order. It then refills the adapter with
     * the custom buttons followed by every media item.
     */
    public void getAlbumTypeNames(final UniJSCallback callback) {
        VelrotorAlbumManager.getInstance().loadAlbums(getContext(), mAlbumType, null, new VelrotorAlbumManager.OnResultListener() {
            @Override
            public void onResult(List<VelrotorAlbumModel> models) {
                mImageModels.clear();
                mImageModels.addAll(models);
                // The location pass works on the same model objects that are now in mImageModels,
                // and calls reloadAlbum once it has finished.
                if (misLocation) locationInfo(models);

                if (callback != null) {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject object = new JSONObject();
                    object.put("albumId", "");
                    object.put("name", "所有图片");
                    object.put("total", models.size());
                    jsonArray.add(object);

                    Map<String, String> albumMaps = new HashMap<>();
                    Map<String, Integer> countMaps = new HashMap<>();

                    for (VelrotorAlbumModel model : models) {
                        if (!albumMaps.containsKey(model.getBucketId())) {
                            albumMaps.put(model.getBucketId(), model.getBucketName());
                            countMaps.put(model.getBucketId(), 1);
                        } else {
                            Integer total = countMaps.get(model.getBucketId()) + 1;
                            countMaps.put(model.getBucketId(), total);
                        }
                    }

                    Set<String> keys = albumMaps.keySet();
                    for (String key : keys) {
                        JSONObject item = new JSONObject();
                        item.put("albumId", key);
                        item.put("name", albumMaps.get(key));
                        item.put("total", countMaps.get(key));
                        jsonArray.add(item);
                    }

                    callback.invoke(jsonArray);
                }

                // Deferred so the data list is not replaced while the RecyclerView lays out. The
                // selection is kept, so reloadAlbum renumbers the old selected models against the
                // new list.
                runAfterRecyclerIdle(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.getDatas().clear();
                        mAdapter.getDatas().addAll(mCustomModels);
                        mAdapter.getDatas().addAll(mImageModels);
                        reloadAlbum();
                    }
                });
            }
        });
    }

    /**
     * Reads GPS coordinates for each model on a new thread and writes them into the models. Videos
     * use the container's location metadata and other files use EXIF. The Handler is bound to the
     * Looper of the thread that calls this method, which must have one, and reloadAlbum runs there
     * once every model has been processed. A file that fails to open or parse keeps its earlier
     * coordinates.
     */
    private void locationInfo(final List<VelrotorAlbumModel> models) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                reloadAlbum();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (VelrotorAlbumModel model : models) {
                    // A file counts as a video when "video" appears anywhere in its mime type;
                    // every other file is read as EXIF.
                    if (model.getMimeType().indexOf("video") != -1) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(model.getPath());
                            String location = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                            if (!TextUtils.isEmpty(location)) {
                                String latitudeStr = null;
                                String longitudeStr = null;
                                // The location string is ISO 6709: a signed latitude, then a
                                // signed longitude, then a trailing character. The loop splits at
                                // the first sign after index 0 and drops the last character, so
                                // "+10.5000-020.2500/" gives "+10.5000" and "-020.2500".
                                char[] sites = location.toCharArray();
                                for (int i = 0; i < sites.length; i++) {
                                    String item = String.valueOf(sites[i]);
                                    if (item.equals("+") || item.equals("-")) {
                                        if (i > 0) {
                                            latitudeStr = location.substring(0, i);
                                            longitudeStr = location.substring(i, sites.length - 1);
                                            break;
                                        }
                                    }
                                }
                                // With no second sign both strings stay null, parseDouble throws,
                                // and the catch leaves the model unchanged.
                                double latitude = Double.parseDouble(latitudeStr);
                                double longitude = Double.parseDouble(longitudeStr);
                                model.setLatitude(latitude);
                                model.setLongitude(longitude);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ExifInterface exifInterface = null;
                        try {
                            exifInterface = new ExifInterface(model.getPath());
                            String latStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                            String lonStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                            String latRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                            String lonRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                            // All four tags must be present; each value and its reference go
                            // through convertRationalLatLonToFloat.
                            if (latStr != null && latRef != null && lonStr != null && lonRef != null) {
                                float latitude = convertRationalLatLonToFloat(latStr, latRef);
                                float longitude = convertRationalLatLonToFloat(lonStr, lonRef);
                                model.setLatitude(latitude);
                                model.setLongitude(longitude);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The message's what and obj are not read. Sending it only makes handleMessage run
                // reloadAlbum on the handler's thread.
                Message message = Message.obtain();
                message.what = 1;
                message.obj = models;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Converts an EXIF rational triple "deg/den,min/den,sec/den" into signed decimal degrees.
     * Example: "40/1,26/1,4632/100" with ref "N" is 40 + 26/60 + 46.32/3600, about 40.4462. With
     * "S" or "W" the result is negated.
     */
    private static float convertRationalLatLonToFloat(String rationalString, String ref) {
        String[] parts = rationalString.split(",");

        String[] pair;
        pair = parts[0].split("/");
        double degrees = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());

        pair = parts[1].split("/");
        double minutes = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());

        pair = parts[2].split("/");
        double seconds = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());

        double result = degrees + (minutes / 60) + (seconds / 3600);
        return (float) ((ref.equals("S") || ref.equals("W")) ? -result : result);
    }

    public void setEventCallback(UniJSCallback callback) {
        this.mEventCallback = callback;
    }

    /**
     * Shows the custom buttons plus either all media, when albumId is null or empty, or only the
     * media whose bucket id matches albumId ignoring case, as getAlbumTypeNames reports them.
     * Nothing is loaded again.
     */
    public void loadAlbum(final String albumId) {
        runAfterRecyclerIdle(new Runnable() {
            @Override
            public void run() {
                mAdapter.getDatas().clear();
                mAdapter.getDatas().addAll(mCustomModels);
                if (TextUtils.isEmpty(albumId)) {
                    mAdapter.getDatas().addAll(mImageModels);
                } else {
                    for (VelrotorAlbumModel model : mImageModels) {
                        if (albumId.equalsIgnoreCase(model.getBucketId())) {
                            mAdapter.getDatas().add(model);
                        }
                    }
                }
                reloadAlbum();
            }
        });
    }

    /**
     * Rebuilds the custom buttons from JSON objects. Entries that are null or lack "imagePath" are
     * skipped, and null or empty input removes all buttons. The grid is then refilled with the
     * buttons ahead of the media.
     */
    public void setCustomButtons(JSONArray buttons) {
        mCustomModels.clear();
        if (buttons != null && buttons.size() > 0) {
            for (int i = 0; i < buttons.size(); i++) {
                JSONObject button = buttons.getJSONObject(i);
                if (button == null || !button.containsKey("imagePath")) continue;

                VelrotorAlbumModel customModel = new VelrotorAlbumModel();
                customModel.setType(3);
                customModel.setPath(button.getString("imagePath"));
                // The "tag" value is kept in the mime type field and sent back unchanged in the
                // onClickCustomButton event.
                customModel.setMimeType(button.getString("tag"));
                mCustomModels.add(customModel);
            }
        }
        runAfterRecyclerIdle(new Runnable() {
            @Override
            public void run() {
                mAdapter.getDatas().clear();
                mAdapter.getDatas().addAll(mCustomModels);
                mAdapter.getDatas().addAll(mImageModels);
                reloadAlbum();
            }
        });
    }

    /**
     * Same as getCheckedImagePaths, but reports through utsCallback.
     */
    public void getCheckedImagePathsUts(utsCallback callback) {
        if (callback == null) return;
        List<String> result = new ArrayList<>();
        for (VelrotorAlbumModel model : mSelectedModels) {
            if (model.getType() == 2) {
                String videoVelrotor = VelrotorTakeManager.getInstance().getVideoOutputPath(getContext());
                BitmapUtil.copy(getContext(), model.getPath(), videoVelrotor);
                Bitmap bitmap = BitmapUtil.getVideoThumb(model.getPath());
                String imageVelrotor = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                BitmapUtil.saveBitmap(bitmap, imageVelrotor, 100);
                result.add(videoVelrotor + "," + imageVelrotor);
            } else {
                String imagePath = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                String outputPath = imagePath.replace(imagePath.substring(imagePath.lastIndexOf(".") + 1), model.getPath().substring(model.getPath().lastIndexOf(".") + 1));
                try (FileInputStream inputStream = new FileInputStream(model.getPath());
                     FileOutputStream outputStream = new FileOutputStream(outputPath)) {
                    byte[] bytes = new byte[1024];
                    int length = 0;
                    while (-1 != (length = inputStream.read(bytes))) {
                        outputStream.write(bytes, 0, length);
                    }
                    outputStream.flush();
                    result.add(outputPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.add("");
                }
            }
        }
        callback.utsNewCallback(result);
    }

    /**
     * Copies every selected file, in selection order, to new paths from VelrotorTakeManager and
     * passes the list to callback; all copying runs on the calling thread. A video yields
     * "videoCopy,thumbnail", with the thumbnail from BitmapUtil.getVideoThumb saved at quality
     * 100. An image that fails to copy yields "", so the list stays aligned with the selection.
     */
    public void getCheckedImagePaths(UniJSCallback callback) {
        if (callback == null) return;
        List<String> result = new ArrayList<>();
        for (VelrotorAlbumModel model : mSelectedModels) {
            if (model.getType() == 2) {
                String videoVelrotor = VelrotorTakeManager.getInstance().getVideoOutputPath(getContext());
                BitmapUtil.copy(getContext(), model.getPath(), videoVelrotor);
                Bitmap bitmap = BitmapUtil.getVideoThumb(model.getPath());
                String imageVelrotor = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                BitmapUtil.saveBitmap(bitmap, imageVelrotor, 100);
                result.add(videoVelrotor + "," + imageVelrotor);
            } else {
                String imagePath = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                // Swaps the generated path's extension for the source's: a generated ".../A.jpg"
                // and a source "b.png" give ".../A.png".
                String outputPath = imagePath.replace(imagePath.substring(imagePath.lastIndexOf(".") + 1), model.getPath().substring(model.getPath().lastIndexOf(".") + 1));
                try (FileInputStream inputStream = new FileInputStream(model.getPath());
                     FileOutputStream outputStream = new FileOutputStream(outputPath)) {
                    byte[] bytes = new byte[1024];
                    int length = 0;
                    while (-1 != (length = inputStream.read(bytes))) {
                        outputStream.write(bytes, 0, length);
                    }
                    outputStream.flush();
                    result.add(outputPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.add("");
                }
            }
        }
        callback.invoke(result);
    }

    /**
     * Same as getCheckedImagePathsSymbolicLink, but reports through utsCallback.
     */
    public void getCheckedImagePathsSymbolicLinkUts(utsCallback callback) {
        if (callback == null) return;
        List<String> result = new ArrayList<>();
        for (VelrotorAlbumModel model : mSelectedModels) {
            if (model.getType() == 2) {
                Bitmap bitmap = BitmapUtil.getVideoThumb(model.getPath());
                String clearPath = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                BitmapUtil.saveBitmap(bitmap, clearPath, 85);
                model.setSymbolicLink(model.getPath());
                model.setClearPath(clearPath);
                result.add(model.getPath() + "," + clearPath);
            } else {
                model.setSymbolicLink(model.getPath());
                result.add(model.getPath());
            }
        }
        callback.utsNewCallback(result);
    }

    /**
     * Copies no media files. Each selected model records its own path as its symbolic link, and
     * the original path is returned. Videos also get a thumbnail saved at quality 85 to a new
     * image path; it is stored as the model's clear path and returned as "original,thumbnail".
     */
    public void getCheckedImagePathsSymbolicLink(UniJSCallback callback) {
        if (callback == null) return;
        List<String> result = new ArrayList<>();
        for (VelrotorAlbumModel model : mSelectedModels) {
            if (model.getType() == 2) {
                Bitmap bitmap = BitmapUtil.getVideoThumb(model.getPath());
                String clearPath = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                BitmapUtil.saveBitmap(bitmap, clearPath, 85);
                model.setSymbolicLink(model.getPath());
                model.setClearPath(clearPath);
                result.add(model.getPath() + "," + clearPath);
            } else {
                model.setSymbolicLink(model.getPath());
                result.add(model.getPath());
            }
        }
        callback.invoke(result);
    }

    /**
     * Same as getSymbolicLinkRealLind, but reports through utsCallback.
     */
    public void getSymbolicLinkRealLindUts(utsCallback callback) {
        if (callback == null) return;
        List<String> result = new ArrayList<>();
        for (VelrotorAlbumModel model : mSelectedModels) {
            if (model.getType() == 2) {
                String videoVelrotor = VelrotorTakeManager.getInstance().getVideoOutputPath(getContext());
                BitmapUtil.copy(getContext(), model.getPath(), videoVelrotor);
                Bitmap bitmap = BitmapUtil.getVideoThumb(model.getPath());
                String imageVelrotor = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                BitmapUtil.saveBitmap(bitmap, imageVelrotor, 85);
                result.add(videoVelrotor + "," + imageVelrotor);
            } else {
                String realPath = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                try (FileInputStream inputStream = new FileInputStream(model.getPath());
                     FileOutputStream outputStream = new FileOutputStream(realPath)) {
                    byte[] bytes = new byte[1024];
                    int length = 0;
                    while (-1 != (length = inputStream.read(bytes))) {
                        outputStream.write(bytes, 0, length);
                    }
                    outputStream.flush();
                    result.add(realPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.add("");
                }
            }
        }
        callback.utsNewCallback(result);
    }

    /**
     * Copies like getCheckedImagePaths, but saves thumbnails at quality 85, and an image keeps the
     * generated path's extension instead of the source's. An image that fails to copy yields "".
     */
    public void getSymbolicLinkRealLind(UniJSCallback callback) {
        if (callback == null) return;
        List<String> result = new ArrayList<>();
        for (VelrotorAlbumModel model : mSelectedModels) {
            if (model.getType() == 2) {
                String videoVelrotor = VelrotorTakeManager.getInstance().getVideoOutputPath(getContext());
                BitmapUtil.copy(getContext(), model.getPath(), videoVelrotor);
                Bitmap bitmap = BitmapUtil.getVideoThumb(model.getPath());
                String imageVelrotor = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                BitmapUtil.saveBitmap(bitmap, imageVelrotor, 85);
                result.add(videoVelrotor + "," + imageVelrotor);
            } else {
                String realPath = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                try (FileInputStream inputStream = new FileInputStream(model.getPath());
                     FileOutputStream outputStream = new FileOutputStream(realPath)) {
                    byte[] bytes = new byte[1024];
                    int length = 0;
                    while (-1 != (length = inputStream.read(bytes))) {
                        outputStream.write(bytes, 0, length);
                    }
                    outputStream.flush();
                    result.add(realPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.add("");
                }
            }
        }
        callback.invoke(result);
    }

    /**
     * Empties the selection; reloadAlbum then re-enables and unnumbers every item.
     */
    public void clearCheckedImages() {
        mSelectedModels.clear();
        reloadAlbum();
    }

    /**
     * index is a place in selection order, not an adapter position. An index past the end is
     * ignored, and later selections move up one number.
     */
    public void clearCheckedIndex(int index) {
        if (index > mSelectedModels.size() - 1) return;
        VelrotorAlbumModel model = mSelectedModels.get(index);
        model.setCheckEnable(true);
        model.setNumber(0);
        mSelectedModels.remove(index);
        reloadAlbum();
    }

    /**
     * Reloads the media at once for the new type, with no bucket report.
     */
    public void setAlbumType(int type) {
        this.mAlbumType = type;
        getAlbumTypeNames(null);
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * Before setupRecyclerView, only the stored count changes, and setupRecyclerView uses it
     * later. Afterwards the layout manager is replaced so the new span count takes effect.
     */
    public void setColumnCount(int columnCount) {
        this.mColumnCount = columnCount;
        if (mRecyclerView != null) {
            mGridLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
            mRecyclerView.setLayoutManager(mGridLayoutManager);
        }
    }

    public int getMaxImageCount() {
        return mMaxImageCount;
    }

    public void setMaxImageCount(int maxImageCount) {
        this.mMaxImageCount = maxImageCount;
    }

    public int getMaxVideoCount() {
        return mMaxVideoCount;
    }

    public void setMaxVideoCount(int maxVideoCount) {
        this.mMaxVideoCount = maxVideoCount;
    }

    /**
     * Returns the field itself, not a copy. Changes made through it are not reflected in numbers
     * or enabled flags until something calls reloadAlbum.
     */
    public List<VelrotorAlbumModel> getSelectedModels() {
        return mSelectedModels;
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener onCheckedChangedListener) {
        this.mCheckedChangedListener = onCheckedChangedListener;
    }

    public interface OnCheckedChangedListener {
        void onChanged(List<VelrotorAlbumModel> models);
    }

    /**
     * Converts using the display density, so at density 3.0, 1dp is 3px; the int cast drops
     * fractions. The mgut initializer calls this during construction, which works because field
     * initializers run after the FrameLayout constructor has set the context.
     */
    public int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
}
