/*
 * Lets the user rotate, tilt and crop an image passed in by path, then hands the path of the
 * result back to the caller with result code 1000. The angle lives in two fields: rogateBtnAngle
 * counts quarter turns from the rotate buttons, and adjustedProgress holds that value plus a fine
 * tilt of -45 to 45 degrees. The seek bar shows only the tilt, as progress tilt + 45. The seek
 * bar, the +/- buttons, the quarter-turn buttons and reset each pass the new state to CorpToView
 * and slide the degree label along the bar. A hadChange flag, also fed by CorpToView's callback,
 * decides at save time whether a new JPEG is written or the input path is returned.
 */
package com.tellarix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tellarix.view.CorpToView;
import com.velrotor.album.R;
import com.velrotor.album.take.VelrotorTakeManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClipMainActivity extends Activity implements View.OnClickListener {
    /**
     * Request code that initPermissions switches on; 0 is the only case it handles.
     */
    private final static int CAMERA = 0;
    private static final int CAMERA_PERMISSION_CODE = 1;
    private static final int REQUEST_CODE_CAMERA = 0x1;
    private CorpToView imageView;
    private ConstraintLayout mmBg;
    /**
     * When true, saveImage also inserts the cropped bitmap into the MediaStore image collection,
     * whether or not anything was edited.
     */
    private boolean saveToPic;

    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 104;
    private File cameraPictureTempFile;
    private SeekBar seekBar;

    private TextView duValue;

    private ImageView duBg;

    /**
     * Total angle sent to CorpToView, made of the quarter-turn rotation plus the tilt;
     * adjustedProgress - rogateBtnAngle stays within -45..45 and is the number shown in the label.
     */
    private int adjustedProgress = 0;
    private TextView clipRogate;
    private TextView clipClip;
    /**
     * Sum of quarter turns, always a multiple of 90; it wraps to 0 on reaching 360 or -360, so it
     * stays within -270..270.
     */
    private int rogateBtnAngle = 0;
    /**
     * Set by valueChange just before it calls setProgress, so the listener skips a change the +/-
     * buttons already applied.
     */
    private boolean isDianChange;

    /**
     * When this is false at save time, the original path is returned and no file is written.
     */
    private boolean hadChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit_clip_layout_new);
        imageView = findViewById(R.id.corpToView1);
        Intent intent = getIntent();
        String imagePath = intent.getStringExtra("EXTRA_IMAGE_PATH");
        imageView.showImage(imagePath);
        imageView.setHadChangeCallback(new CorpToView.hadChangeCallback() {
            @Override
            public void setNoChange(boolean hadChange) {
                // CorpToView reports its own edit state through this callback, overwriting the
                // flag.
                ClipMainActivity.this.hadChange = hadChange;
            }
        });
        saveToPic = intent.getBooleanExtra("EXTRA_saveToPic", false);
        duBg = findViewById(R.id.du_bg);
        duValue = findViewById(R.id.du_value);
        clipRogate = findViewById(R.id.clip_btn_rogate);
        clipClip = findViewById(R.id.clip_btn_clip);
        clipRogate.setTextColor(Color.parseColor("#4CA1FB"));
        mmBg = findViewById(R.id.mmBg);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every seek bar change marks the image as changed, including changes made by
                // setProgress, which is why fuwei clears the flag only after its own setProgress.
                hadChange = true;
                // Progress set from the +/- buttons is already applied; skip it once
                if (isDianChange) {
                    isDianChange = false;
                    return;
                }
                // The bar's progress is the tilt angle shifted by 45 degrees
                adjustedProgress = progress + rogateBtnAngle - 45;
                // With progress 60 and rogateBtnAngle 90, adjustedProgress becomes 105 and the
                // label reads 15°.
                duValue.setText((progress - 45) + "°");
                imageView.setJiaodu(adjustedProgress);
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                int width = dm.widthPixels;
                // Fraction along the bar: 0 at progress 0, 1 at progress 90.
                float scale = progress * 1.0f / 90;
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) duValue.getLayoutParams();
                // On a 360 dp wide screen at progress 45 (scale 0.5), the start margin is 250 ×
                // 0.5 − (10.75 + 5) = 109.25 dp, which is converted to pixels and truncated.
                layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) ((pxToDp(width) - 110) * scale - (21.5 * scale + 5)), getResources().getDisplayMetrics()));
                // The params object read from duValue is assigned to duBg, so the two views share
                // one instance.
                duBg.setLayoutParams(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) duValue.getLayoutParams();
        // Starting label position, for tilt 0 in the middle of the bar; a 360 dp screen gives (360
        // − 100) / 2 − 21.5 = 108.5 dp.
        layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) ((pxToDp(width) - 100) / 2.0f - 21.5), getResources().getDisplayMetrics()));
        duBg.setLayoutParams(layoutParams);
    }

    /**
     * Divides by the display density and rounds to whole dp, so 1080 px at density 3 gives 360.
     */
    public float pxToDp(float px) {
        return Math.round(px / getResources().getDisplayMetrics().density);

    }


    @SuppressLint("SimpleDateFormat")
    private void saveImage() {
        FileOutputStream outStream = null;
        Bitmap showbitmap = imageView.getClipRectImage();
        // The current time in yyyyMMdd_HHmmss form becomes the gallery title.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The gallery insert runs before the change check, so it happens even when the original
        // path is returned.
        if (saveToPic) {
            MediaStore.Images.Media.insertImage(ClipMainActivity.this.getContentResolver(), showbitmap, fileName, null);
        }
        if (!hadChange) {
            String finalPath = getIntent().getStringExtra("EXTRA_IMAGE_PATH");
            Intent result = new Intent();
            result.putExtra("savePath", finalPath);
            setResult(1000, result);
            finish();
            return;
        }


        // VelrotorTakeManager chooses the output path; FileOutputStream truncates any file already
        // there.
        String finalPath = VelrotorTakeManager.getInstance().getImageOutputPath(this);
        if (showbitmap != null) {
            try {

                outStream = new FileOutputStream(finalPath);
                // Writes the JPEG at quality 89.
                showbitmap.compress(Bitmap.CompressFormat.JPEG, 89, outStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Nothing was written: the screen closes without a result, as with no bitmap.
                finish();
                return;
            } finally {
                // The close runs on the success path and also before the early return after
                // FileNotFoundException.
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Intent result = new Intent();
            result.putExtra("savePath", finalPath);
            setResult(1000, result);
            finish();

        } else {
            // With no cropped bitmap, the screen closes without setting a result.
            finish();
        }
    }


    public void rotateImage(View view) {
        // Rotates the view directly and leaves rogateBtnAngle, adjustedProgress and hadChange
        // untouched.
        imageView.rotate90();
    }

    /**
     * On API 23 and above, camera and storage are requested together under CAMERA_PERMISSION_CODE,
     * and only when camera is not yet granted; in every other case nothing is requested.
     */
    private void initPermissions(int requestCode) {
        List<String> permissions = new ArrayList<>();
        switch (requestCode) {
            case CAMERA:
                // Android 6.0 中检查相机权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.CAMERA);
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
                break;
        }
        if (!permissions.isEmpty()) {
            // 动态权限申请(针对安卓6.0及以上版本的手机)
            requestPermissions(permissions.toArray(new String[0]), CAMERA_PERMISSION_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_clip || id == R.id.tv_done || id == R.id.tv_cancel) {
            // These buttons trigger no action here
        } else if (id == R.id.ib_clip_cancel) {
            onCancelClipClick();
        } else if (id == R.id.ib_clip_done) {
            saveImage();
        } else if (id == R.id.fuwei_btn) {
            // Both fields are zeroed before fuwei, so that fuwei shows 0° and sets progress 45.
            adjustedProgress = 0;
            rogateBtnAngle = 0;
            fuwei();
        } else if (id == R.id.clip_shun_btn) {
            hadChange = true;
            // Example: at 270 a clockwise turn reaches 360 and wraps to 0, while adjustedProgress
            // drops by the same 360, so the tilt is kept.
            rogateBtnAngle += 90;
            adjustedProgress += 90;
            // Wrap a full turn back to zero
            if (rogateBtnAngle >= 360) {
                rogateBtnAngle -= 360;
                adjustedProgress -= 360;
            }
            rogateClick();
        } else if (id == R.id.clip_rogate_btn) {
            hadChange = true;
            rogateBtnAngle -= 90;
            adjustedProgress -= 90;
            // This mirrors the clockwise branch: -270 minus 90 wraps from -360 to 0, and
            // adjustedProgress is corrected by the same amount.
            if (rogateBtnAngle <= -360) {
                rogateBtnAngle += 360;
                adjustedProgress += 360;
            }
            rogateClick();
        } else if (id == R.id.clip_btn_clip) {
            // Clip mode highlights its own tab, passes 1 to changeType and hides mmBg; the rotate
            // branch below reverses all three.
            clipRogate.setTextColor(Color.parseColor("#aeaeae"));
            clipClip.setTextColor(Color.parseColor("#4CA1FB"));
            imageView.changeType(1);
            mmBg.setVisibility(View.INVISIBLE);
        } else if (id == R.id.clip_btn_rogate) {
            clipRogate.setTextColor(Color.parseColor("#4CA1FB"));
            clipClip.setTextColor(Color.parseColor("#aeaeae"));
            imageView.changeType(0);
            mmBg.setVisibility(View.VISIBLE);
        } else if (id == R.id.jian) {
            hadChange = true;
            adjustedProgress--;
            // Example: with rotation 90 and adjustedProgress 45 (tilt -45), the decrement gives
            // 44, a tilt of -46, so the value is clamped back to 45.
            if (adjustedProgress - rogateBtnAngle < -45) {
                adjustedProgress = rogateBtnAngle - 45;
            }
            valueChange();
        } else if (id == R.id.jia) {
            hadChange = true;
            adjustedProgress++;
            if (adjustedProgress - rogateBtnAngle > 45) {
                adjustedProgress = rogateBtnAngle + 45;
            }
            valueChange();
        }
    }

    private void valueChange() {
        // SeekBar calls the listener only when progress really changes, so the flag is raised only
        // then; otherwise a stale true would swallow the next drag. Example: tilt 0 to 1 compares
        // progress 45 with 46, so the flag is true, while at a clamp the target equals the current
        // progress and the flag is false.
        isDianChange = seekBar.getProgress() != adjustedProgress - rogateBtnAngle + 45;
        duValue.setText((adjustedProgress - rogateBtnAngle) + "°");
        imageView.setJiaodu(adjustedProgress);
        seekBar.setProgress(adjustedProgress - rogateBtnAngle + 45);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        // This is the same margin formula as the listener uses, with progress rebuilt from the two
        // fields.
        float scale = ((adjustedProgress - rogateBtnAngle + 45) * 1.0f / 90);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) duValue.getLayoutParams();
        layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) ((pxToDp(width) - 110) * scale - (21.5 * scale + 5)), getResources().getDisplayMetrics()));
        duBg.setLayoutParams(layoutParams);
    }

    private void rogateClick() {
        // A quarter turn moves both fields by the same amount, so the tilt, the label and the seek
        // bar progress normally stay as they were.
        imageView.setRogateClick(adjustedProgress);
        duValue.setText((adjustedProgress - rogateBtnAngle) + "°");
        seekBar.setProgress(adjustedProgress - rogateBtnAngle + 45);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        float scale = ((adjustedProgress - rogateBtnAngle + 45) * 1.0f / 90);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) duValue.getLayoutParams();
        layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) ((pxToDp(width) - 110) * scale - (21.5 * scale + 5)), getResources().getDisplayMetrics()));
        duBg.setLayoutParams(layoutParams);
    }

    private void fuwei() {
        duValue.setText((adjustedProgress) + "°");
        imageView.fuwei();
        seekBar.setProgress(adjustedProgress + 45);
        // The flag is cleared after setProgress because the listener, if it fires, sets it back to
        // true.
        hadChange = false;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        float scale = ((adjustedProgress + 45) * 1.0f / 90);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) duValue.getLayoutParams();
        layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) ((pxToDp(width) - 110) * scale - (21.5 * scale + 5)), getResources().getDisplayMetrics()));
        duBg.setLayoutParams(layoutParams);
    }

    /**
     * Cancel click.
     */

    private void onCancelClipClick() {
        // Leaves without setting a result, so the caller gets no savePath.
        finish();
    }

}
