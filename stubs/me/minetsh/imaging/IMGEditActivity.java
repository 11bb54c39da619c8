// Stand-in for the image editor library's screen (not served). It shows the image unedited; Done writes it to
// the "IMAGE_SAVE_PATH" extra and returns that path as "savePath"; Cancel returns no data.
package me.minetsh.imaging;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;

/**
 * Shows the decoded image without the library editor's drawing, text and cropping tools; Done
 * writes it unchanged as a quality-100 PNG to the save path before returning.
 */
public class IMGEditActivity extends Activity {
    public static final String EXTRA_IMAGE_PATH = "IMAGE_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra(EXTRA_IMAGE_PATH));
        final String savePath = getIntent().getStringExtra("IMAGE_SAVE_PATH");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try (FileOutputStream out = new FileOutputStream(savePath)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK, new Intent().putExtra("savePath", savePath));
                finish();
            }
        });
        layout.addView(done);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
