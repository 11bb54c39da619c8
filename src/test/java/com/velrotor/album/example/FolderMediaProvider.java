/*
 * Makes a folder act as the phone's MediaStore inside a Robolectric test: serve stores the folder
 * statically and registers the provider, and each query then walks it afresh. A query picks images
 * or videos from the URI, collects matching files recursively by extension, sorts them by
 * modification time and fills a MatrixCursor with just the requested columns, each computed from
 * the file.
 */
package com.velrotor.album.example;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The device's stand-in: serves a folder's images and videos (subfolders are albums) as MediaStore's image
 * and video rows, newest first, so that the plug-in's album queries find them. Rows are read anew on each
 * query; a row's id is its place in that list.
 */
public class FolderMediaProvider extends ContentProvider {
    /**
     * Static so that the instance Robolectric builds sees the folder; serve must set it before the
     * first query.
     */
    private static File folder;

    /** Registers the provider under MediaStore's authority for the running Robolectric test. */
    public static void serve(File mediaFolder) {
        folder = mediaFolder;
        Robolectric.setupContentProvider(FolderMediaProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI whose path lacks "/video/" is answered with images.
        boolean video = uri.getPath().contains("/video/");
        List<File> files = new ArrayList<>();
        collect(folder, video, files);
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Without a projection only the id and path columns are returned; selection, its arguments
        // and sortOrder are not applied.
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        // A URI ending in "media" lists every file; otherwise its last segment selects one row,
        // e.g. .../images/media/2 is the third newest.
        long only = uri.getLastPathSegment().equals("media") ? -1 : ContentUris.parseId(uri);
        // Ids are positions counted before filtering, so single-row and full queries agree; a
        // newly modified file shifts every id.
        for (int id = 0; id < files.size(); id++) {
            if (only < 0 || only == id) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = column(columns[i], id, files.get(id));
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    private static void collect(File dir, boolean video, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, video, out);
            } else if (mimeType(file).startsWith(video ? "video/" : "image/")) {
                out.add(file);
            }
        }
    }

    /**
     * Derived from the text after the last dot, lowercased: "Clip.MP4" gives "video/mp4", "a.jpeg"
     * gives "image/jpeg"; an unknown extension gives "", which matches neither prefix, so collect
     * skips the file.
     */
    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        if (Arrays.asList("jpg", "jpeg").contains(extension)) return "image/jpeg";
        if (Arrays.asList("png", "gif", "webp", "bmp").contains(extension)) return "image/" + extension;
        if (Arrays.asList("mp4", "3gp", "webm", "mkv").contains(extension)) return "video/" + extension;
        return "";
    }

    /**
     * Columns not named here come back as null.
     */
    private static Object column(String name, int id, File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        switch (name) {
            case MediaStore.MediaColumns._ID: return id;
            case MediaStore.MediaColumns.DATA: return file.getAbsolutePath();
            case MediaStore.MediaColumns.DATE_ADDED: return file.lastModified() / 1000;
            case MediaStore.MediaColumns.MIME_TYPE: return mimeType(file);
            case MediaStore.MediaColumns.SIZE: return file.length();
            // Drops only the last extension: "a.b.jpg" gives "a.b".
            case MediaStore.MediaColumns.TITLE: return file.getName().replaceFirst("\\.[^.]*$", "");
            // Files in the same folder share a bucket id; each subfolder, as its own parent, forms
            // its own album.
            case MediaStore.MediaColumns.BUCKET_ID: return String.valueOf(file.getParentFile().getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: return file.getParentFile().getName();
            case MediaStore.MediaColumns.WIDTH:
            case MediaStore.MediaColumns.HEIGHT:
                // Reads only the image header for its size, without loading pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                return name.equals(MediaStore.MediaColumns.WIDTH) ? bounds.outWidth : bounds.outHeight;
            default: return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Read-only: inserts give null, and deletes or updates report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
