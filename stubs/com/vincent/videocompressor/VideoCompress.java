// Stand-in for the MediaCodec video transcoder library (not served). It does not re-encode: the output is a
// copy of the input, written on the calling thread with the listener's events in the library's order.
package com.vincent.videocompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /** A new .mp4 path in the input's folder. */
    public static String getVideoOutputPath(String inputPath) {
        return new File(new File(inputPath).getParentFile(), "VID_COMPRESS_" + System.currentTimeMillis() + ".mp4").getPath();
    }

    public static void compressVideoMedium(String srcPath, String destPath, CompressListener listener) {
        listener.onStart();
        File src = new File(srcPath);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                done += length;
                listener.onProgress(100f * done / src.length());
            }
        } catch (Exception e) {
            listener.onFail();
            return;
        }
        listener.onSuccess();
    }
}
