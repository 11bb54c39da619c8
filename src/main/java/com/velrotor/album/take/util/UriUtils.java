/*
 * Copies a file at a given path into a MediaStore collection. The two public methods choose the
 * image or the video collection and a fallback MIME type. save() inserts a row named after the
 * file, then streams the file's bytes into the row's output stream through BitmapUtil.copy.
 */
package com.velrotor.album.take.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a finished file into the shared gallery through MediaStore.
 */
public class UriUtils {

    public static void saveImgToMediaStore(Context context, String path) {
        save(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
    }

    public static void saveVideoToMediaStore(Context context, String path) {
        save(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
    }

    private static void save(Context context, String path, Uri collection, String defaultMimeType) {
        File file = new File(path);
        try (InputStream in = new FileInputStream(file)) {
            // The MIME type comes from the lowercased extension. When MimeTypeMap knows none, such
            // as for a name with no extension, the caller's default is used: "a.png" stays
            // image/png, while "shot" becomes image/jpeg.
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : defaultMimeType);
            Uri uri = context.getContentResolver().insert(collection, values);
            // A null Uri leaves no row to write into, so nothing is copied.
            if (uri == null) {
                return;
            }
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                BitmapUtil.copy(in, out);
            }
        } catch (Exception e) {
            // Any exception, such as FileInputStream failing on a missing file, ends here as a
            // printed stack trace, and the method returns normally.
            e.printStackTrace();
        }
    }
}
