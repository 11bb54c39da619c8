package com.velrotor.album.component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velrotor.album.component.view.newScaleBigView;

/**
 * Magnifier: shows the image at EXTRA_IMAGE_PATH with a point at EXTRA_IMAGE_X/Y (image pixels)
 * that the user moves. The confirm button returns the point in the same extras with RESULT_OK;
 * back returns RESULT_CANCELED without data.
 */
public class ScaleActivity extends Activity {
    private float pointX, pointY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        pointX = intent.getFloatExtra("EXTRA_IMAGE_X", 0);
        pointY = intent.getFloatExtra("EXTRA_IMAGE_Y", 0);

        Bitmap bitmap = BitmapFactory.decodeFile(intent.getStringExtra("EXTRA_IMAGE_PATH"));
        if (bitmap == null) {
            // No image to show (no path, or not readable): the screen closes without a result
            finish();
            return;
        }
        final newScaleBigView scaleView = new newScaleBigView(this);
        // Both must be set before the first layout, which turns the point into view coordinates
        scaleView.setBitmap(bitmap);
        scaleView.setPoint(pointX, pointY);
        scaleView.setCallback(new newScaleBigView.Callback() {
            @Override
            public void setPointPosition(float x, float y, float bitmapX, float bitmapY) {
                pointX = bitmapX;
                pointY = bitmapY;
            }

            @Override
            public void onShowBigChanged(boolean showBig) {
            }
        });

        Button confirm = new Button(this);
        confirm.setText("OK");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("EXTRA_IMAGE_X", pointX);
                data.putExtra("EXTRA_IMAGE_Y", pointY);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(scaleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(confirm);
        setContentView(root);
    }
}
