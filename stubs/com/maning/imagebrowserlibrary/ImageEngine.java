// Stand-in for the image browser library's loader interface (not served): the one method the album implements.
package com.maning.imagebrowserlibrary;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public interface ImageEngine {
    void loadImage(Context context, String uri, ImageView imageView, View clickView);
}
