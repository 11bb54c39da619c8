/*
 * Drives the plug-in's modules as the host would, using HostTest's helpers, and checks what
 * reaches the recorder by turning each payload into a "type|data" string. Permission tests start
 * from refused permissions, let a module raise a dialog, answer it with answerPermissions and
 * compare the events. Capture tests read the parameters the take module leaves in the
 * VelrotorTakeManager singleton. Compression tests compare a written file byte for byte with a
 * JPEG re-encoded here, or compare its decoded size. Gated compression calls need passTrial first,
 * and every file path the plug-in returns is queued for deletion after the test.
 */
package com.velrotor.album;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.VelrotorCompressionModule;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.take.VelrotorTakeModule;
import com.velrotor.album.take.VelrotorTakePhotoActivity;
import com.velrotor.album.take.VelrotorTakeVideoActivity;
import com.velrotor.album.uts.velrotorCompressionKitManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The modules the host calls: permission checks, capture screens, image and video compression, the licence trial. */
@Config(shadows = ModulesTest.DeviceRetriever.class)
public class ModulesTest extends HostTest {
    /** As on a device, a retriever cannot open a missing file; it counts the retrievers not yet released. */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Net count of retrievers given a source and not yet released. It is static, so it carries
         * over between tests; reset it to zero before measuring, as the small-video kit test does.
         */
        static int open;

        @Implementation
        protected void setDataSource(String path) {
            // The count rises before the existence check, so a retriever whose setDataSource
            // throws still counts and brings the total back to zero only if it is released.
            open++;
            // A missing path fails as on a device. This drives the error paths of compressVideo
            // for a missing clip, where the module reports onFail and the kit reports
            // callMethodError.
            if (!new File(path).exists()) throw new IllegalArgumentException("setDataSource failed: status = 0x80000000");
            super.setDataSource(path);
        }

        @Implementation
        protected void release() {
            // Only decrements the counter and does not call the superclass release.
            open--;
        }
    }

    /**
     * Denied at the start of each round of the first test, so every check begins refused. The
     * camera check asks for the first two permissions and the album check for the last two.
     */
    private static final String[] MEDIA = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    private final List<File> outputs = new ArrayList<>();

    @After
    public void removeOutputs() {
        // The plug-in can write outside the temporary folder, for example under the camera folder
        // in the kit test, so these files would otherwise remain after the run.
        outputs.forEach(File::delete);
    }

    /** "type|data" of the i-th payload: a module's JSONObject or a UTS event's JSON string. */
    private String event(int i) {
        // A module answers through invoke with a JSONObject, while a UTS event arrives as a JSON
        // string. A bare path string fails to parse here, so such payloads are read straight from
        // received.
        Object payload = received.get(i);
        JSONObject json = payload instanceof String ? JSON.parseObject((String) payload) : (JSONObject) payload;
        // A missing data key prints as "null", giving strings such as "noAuthority|null" or
        // "onStart|null".
        return json.getString("type") + "|" + json.get("data");
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Use this only when every payload is JSON. The compressVideo size test reads its second
        // payload raw for this reason.
        for (int i = 0; i < received.size(); i++) events.add(event(i));
        return events;
    }

    /** The JPEG the plug-in should write for this source at this quality (the encoder is deterministic). */
    private byte[] jpeg(File source, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Decodes the whole source and compresses it at the given quality. The plug-in's output
        // matches only if it does the same at the same integer quality; for example, 0.876 must
        // become 87, not 88.
        BitmapFactory.decodeFile(source.getPath()).compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** The bytes of a file the plug-in wrote (removed after the test). */
    private byte[] written(Object path) throws Exception {
        File file = new File((String) path);
        // The file is queued for deletion before it is read, so it is removed even if the read
        // throws.
        outputs.add(file);
        return Files.readAllBytes(file.toPath());
    }

    private String bounds(Object path) {
        outputs.add(new File((String) path));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so the result is "WxH" without decoding pixels. Example: a 300
        // by 200 source gives "300x200".
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) path, options);
        return options.outWidth + "x" + options.outHeight;
    }

    private void check(UniModule module, String method) throws Exception {
        // Looks the method up by name on the runtime class, taking a single UniJSCallback, so one
        // loop can drive both album modules. settle lets the permission request or any background
        // answer arrive before the test looks.
        module.getClass().getMethod(method, UniJSCallback.class).invoke(module, callback);
        settle();
    }

    private static String command(String type, Object... keyValues) {
        JSONObject data = new JSONObject();
        // Arguments alternate key and value, so an odd count runs past the end of the array.
        // Example: command("compressPicSize", "height", 50, "imagePath", p) gives
        // {"type":"compressPicSize","data":{"height":50,"imagePath":p}}.
        for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        return new JSONObject().fluentPut("type", type).fluentPut("data", data).toJSONString();
    }

    private UniModule[] albumModules() {
        // The two album modules, one per package, are each joined to the host and held to the same
        // expectations.
        return new UniModule[]{module(new VelrotorAlbumModule()), module(new com.velrotor.album.uts.VelrotorAlbumModule())};
    }

    @Test
    public void albumModuleChecksReportSuccessWhenAllowedInTheDialogOrAlready() throws Exception {
        for (UniModule module : albumModules()) {
            for (String method : new String[]{"checkCameraPermission", "checkAlbumPermission"}) {
                // The previous round's allowed answer granted these permissions, so they are
                // denied again to force a fresh dialog.
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MEDIA);
                received.clear();
                check(module, method);
                answerPermissions(true, module);
                // Kept so the second check can prove it raised no new request: the last request
                // must stay the same object.
                ShadowActivity.PermissionsRequest dialog = shadowOf(activity).getLastRequestedPermission();
                check(module, method);
                assertSame("already allowed: no new dialog", dialog, shadowOf(activity).getLastRequestedPermission());
                assertEquals(module.getClass().getName() + "." + method, List.of("success|true", "success|true"), events());
            }
        }
    }

    @Test
    public void albumModuleChecksReportNoAuthorityWhenRefused() throws Exception {
        for (UniModule module : albumModules()) {
            received.clear();
            check(module, "checkCameraPermission");
            // Permissions start refused in this test, so each check asks. The order of the
            // requested names is part of what is checked.
            assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            answerPermissions(false, module);
            check(module, "checkAlbumPermission");
            assertEquals(List.of(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO),
                    Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            answerPermissions(false, module);
            assertEquals(module.getClass().getName(), List.of("noAuthority|null", "noAuthority|null"), events());
        }
    }

    @Test
    public void takePhotoAndPickerOpenTheCaptureScreensWithTheirParams() throws Exception {
        VelrotorTakeModule take = module(new VelrotorTakeModule());
        VelrotorTakeManager manager = VelrotorTakeManager.getInstance();
        // A quality of 0.5 maps to 50, and imageHeight passes through as 800. The photo screen
        // starts only after the dialog is allowed.
        take.takePhoto(JSON.parseObject("{\"quality\":0.5,\"imageHeight\":800}"), callback);
        answerPermissions(true, take);
        assertEquals(VelrotorTakePhotoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("50 800", manager.bitmapQuality + " " + manager.bitmapHeight);
        // The earlier allowed answer granted the permissions Picker needs, so its screen starts
        // with no new dialog. Quality 3 selects 1920x1080.
        take.Picker(JSON.parseObject("{\"quality\":3,\"maxTime\":30}"), callback);
        assertEquals(VelrotorTakeVideoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("1920x1080 30", manager.width + "x" + manager.height + " " + manager.maxTime);
        // The manager reports through the callback last passed to the module, as a JSONObject with
        // type and data.
        manager.onTakeCallback("onSuccess", "clip.mp4");
        assertEquals(List.of("onSuccess|clip.mp4"), events());
    }

    @Test
    public void takeParamsClampQualityIgnoreBadValuesAndResetOmittedKeys() throws Exception {
        // With everything granted, no dialog interrupts the parameter handling.
        grantAll();
        VelrotorTakeModule take = module(new VelrotorTakeModule());
        VelrotorTakeManager manager = VelrotorTakeManager.getInstance();
        take.takePhoto(JSON.parseObject("{\"quality\":1.5}"), callback);
        // 1.5 is clamped to 100, 0.004 (0.4 percent) is lifted to the minimum 1, and an omitted
        // quality falls back to 75.
        assertEquals(100, manager.bitmapQuality);
        take.takePhoto(JSON.parseObject("{\"quality\":0.004}"), callback);
        assertEquals(1, manager.bitmapQuality);
        take.takePhoto(new JSONObject(), callback);
        assertEquals(75, manager.bitmapQuality);
        take.Picker(JSON.parseObject("{\"quality\":0,\"width\":800,\"maxTime\":0}"), callback);
        // A maxTime of 0 becomes 7200, and quality 0 with width 800 gives 800x480.
        assertEquals("800x480 7200", manager.width + "x" + manager.height + " " + manager.maxTime);
        take.Picker(JSON.parseObject("{\"quality\":2}"), callback);
        // The width given in the previous call is not kept: quality 2 alone gives 1280x720, and
        // quality 4 gives 3840x2160.
        assertEquals("1280x720", manager.width + "x" + manager.height);
        take.Picker(JSON.parseObject("{\"quality\":4}"), callback);
        assertEquals("3840x2160", manager.width + "x" + manager.height);
    }

    @Test
    public void takeModuleReportsGrantFailedNamingWhatWasRefused() throws Exception {
        VelrotorTakeModule take = module(new VelrotorTakeModule());
        take.takePhoto(new JSONObject(), callback);
        // Both capture permissions are refused, so the failure names camera and record audio.
        answerPermissions(false, take);
        // Camera allowed, microphone refused.
        take.Picker(new JSONObject(), callback);
        ShadowActivity.PermissionsRequest dialog = shadowOf(activity).getLastRequestedPermission();
        // The answer is built by hand so the camera is granted and the microphone refused, and
        // only record audio is named.
        take.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // An interrupted dialog answers with empty arrays: the current state counts (camera allowed meanwhile).
        take.Picker(null, callback);
        dialog = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Empty arrays come from an interrupted dialog. The module then reads the current state:
        // the camera was granted meanwhile and the microphone is still refused.
        take.onRequestPermissionsResult(dialog.requestCode, new String[0], new int[0]);
        assertEquals(List.of("onGrantFailed|Permission denied: camera, record audio",
                "onGrantFailed|Permission denied: record audio", "onGrantFailed|Permission denied: record audio"), events());
        // Drains every started intent: each must be a permission request, so no capture screen
        // opened after a refusal.
        for (Intent started; (started = nextStarted()) != null; ) {
            assertEquals("only the permission dialogs", PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }

    @Test
    public void setImageQualityWritesANewJpegAtTheClampedQuality() throws Exception {
        VelrotorTakeModule take = module(new VelrotorTakeModule());
        File source = image("photo.jpg", 120, 90);
        byte[] original = Files.readAllBytes(source.toPath());
        // The three qualities become 87, 100 and 1 after clamping, and each call answers with a
        // new path.
        take.setImageQuality(0.876f, source.getPath(), callback);
        take.setImageQuality(1.5f, source.getPath(), callback);
        take.setImageQuality(-0.5f, source.getPath(), callback);
        assertEquals(3, received.size());
        assertNotEquals(source.getPath(), received.get(0));
        assertArrayEquals(jpeg(source, 87), written(received.get(0)));
        assertArrayEquals(jpeg(source, 100), written(received.get(1)));
        assertArrayEquals(jpeg(source, 1), written(received.get(2)));
        // The source file's bytes are unchanged.
        assertArrayEquals(original, Files.readAllBytes(source.toPath()));
    }

    @Test
    public void setImageHeightWritesANewFileOfThatHeightKeepingTheAspect() throws Exception {
        VelrotorTakeModule take = module(new VelrotorTakeModule());
        File source = image("wide.jpg", 300, 200);
        take.setImageHeight(100, source.getPath(), callback);
        assertNotEquals(source.getPath(), received.get(0));
        // The width follows the aspect ratio: 300 × 100 / 200 = 150.
        assertEquals("150x100", bounds(received.get(0)));
        assertEquals("300x200", bounds(source.getPath()));
    }

    @Test
    public void compressPicQualityWritesANewJpegAtTheClampedQuality() throws Exception {
        // Without this, the first gated call would be dropped and the counts below would be off by
        // one.
        passTrial();
        VelrotorCompressionModule compression = module(new VelrotorCompressionModule());
        File source = image("photo.jpg", 120, 90);
        compression.compressPicQuality(0.876f, source.getPath(), callback);
        compression.compressPicQuality(3f, "file://" + source.getPath(), callback);
        compression.compressPicQuality(-1f, source.getPath(), callback);
        assertEquals(3, received.size());
        assertNotEquals(source.getPath(), received.get(0));
        assertArrayEquals(jpeg(source, 87), written(received.get(0)));
        assertArrayEquals(jpeg(source, 100), written(received.get(1)));
        assertArrayEquals(jpeg(source, 1), written(received.get(2)));
    }

    @Test
    public void compressPicSizeScalesToTheHeightKeepingTheAspect() throws Exception {
        passTrial();
        VelrotorCompressionModule compression = module(new VelrotorCompressionModule());
        File source = image("wide.jpg", 400, 200);
        compression.compressPicSize(50, "file://" + source.getPath(), callback);
        assertNotEquals(source.getPath(), received.get(0));
        // 400 by 200 scaled to height 50 gives 400 × 50 / 200 = 100 wide.
        assertEquals("100x50", bounds(received.get(0)));
    }

    @Test
    public void compressVideoCopiesAFileAboveTheSizeBesideIt() throws Exception {
        passTrial();
        // 3 << 20 is 3,145,728 bytes of zeros.
        File clip = video("clips/big.mp4", 3 << 20);
        module(new VelrotorCompressionModule()).compressVideo("file://" + clip.getPath(), 2, callback);
        List<String> events = events();
        // Events arrive in a fixed order: the start notice, onStart, one or more onProgress, then
        // onSuccess carrying the copy's path.
        assertEquals(List.of("开始压缩了|null", "onStart|null"), events.subList(0, 2));
        assertTrue(events.size() > 3);
        events.subList(2, events.size() - 1).forEach(e -> assertEquals("onProgress|null", e));
        // The copy sits in the clip's own folder with the same length, so it is found as the only
        // other file there.
        File[] copies = clip.getParentFile().listFiles((dir, name) -> !name.equals("big.mp4"));
        assertEquals(1, copies.length);
        assertEquals(clip.length(), copies[0].length());
        assertEquals("onSuccess|" + copies[0].getPath(), events.get(events.size() - 1));
    }

    @Test
    public void compressVideoFailsUnderOneMiBAndReturnsFilesWithinTheSize() throws Exception {
        passTrial();
        VelrotorCompressionModule compression = module(new VelrotorCompressionModule());
        // 1,048,575 bytes, one byte under 1 MiB, which leads to onFail.
        File small = video("clips/small.mp4", (1 << 20) - 1);
        // 3,645,728 bytes requested with size 3. The module answers with the path unchanged, as a
        // raw string rather than JSON.
        File fits = video("clips/fits.mp4", (3 << 20) + 500_000);
        compression.compressVideo(small.getPath(), 0, callback);
        compression.compressVideo("file://" + fits.getPath(), 3, callback);
        compression.compressVideo(new File(temp.getRoot(), "clips/missing.mp4").getPath(), 0, callback);
        assertEquals("onFail|null", event(0));
        assertEquals(fits.getPath(), received.get(1));
        assertEquals("onFail|null", event(2));
        assertEquals(3, received.size());
        // The folder still holds only the two source clips, so the module made no copy for either.
        assertEquals("no copy made", 2, fits.getParentFile().list().length);
    }

    @Test
    public void compressionKitCommandsSendTheirResultsAsEvents() throws Exception {
        velrotorCompressionKitManager kit = velrotorCompressionKitManager.getInstance();
        // Registers the recorder once. Later commands pass a null callback, but their results
        // still arrive here as JSON strings whose type is the command name.
        kit.callMethod(activity, "{\"type\":\"setEventCallback\"}", callback);
        File source = image("wide.jpg", 400, 200);
        kit.callMethod(activity, command("compressPicQuality", "quality", 0.5, "imagePath", source.getPath()), null);
        String quality = JSON.parseObject((String) received.get(0)).getString("data");
        // The quality output is written under the camera folder rather than beside the source,
        // which is why written queues it for deletion.
        assertTrue(quality, quality.startsWith("/storage/emulated/0/DCIM/Camera/"));
        assertArrayEquals(jpeg(source, 50), written(quality));
        kit.callMethod(activity, command("compressPicSize", "height", 50, "imagePath", "file://" + source.getPath()), null);
        String size = JSON.parseObject((String) received.get(1)).getString("data");
        assertEquals("100x50", bounds(size));
        File clip = video("clips/big.mp4", 2 << 20);
        // 2 MiB with bitrate 1 is copied, giving the same event sequence as the module, tagged
        // compressVideo.
        kit.callMethod(activity, command("compressVideo", "videoPath", clip.getPath(), "bitrate", 1), null);
        List<String> events = events();
        assertEquals(List.of("compressPicQuality|" + quality, "compressPicSize|" + size,
                "compressVideo|开始压缩了", "compressVideo|onStart"), events.subList(0, 4));
        events.subList(4, events.size() - 1).forEach(e -> assertEquals("compressVideo|onProgress", e));
        File[] copies = clip.getParentFile().listFiles((dir, name) -> !name.equals("big.mp4"));
        assertEquals(1, copies.length);
        assertEquals("compressVideo|" + copies[0].getPath(), events.get(events.size() - 1));
    }

    @Test
    public void compressionKitReportsBadCommandsAndSmallVideos() throws Exception {
        velrotorCompressionKitManager kit = velrotorCompressionKitManager.getInstance();
        kit.callMethod(activity, "{\"type\":\"setEventCallback\"}", callback);
        // A command without data, and truncated JSON, each produce callMethodError rather than an
        // exception in the test.
        kit.callMethod(activity, "{\"type\":\"compressPicQuality\"}", null);
        kit.callMethod(activity, "{\"type\":", null);
        File small = video("small.mp4", 1000);
        File fits = video("fits.mp4", 2 << 20);
        DeviceRetriever.open = 0;
        // 1000 bytes with bitrate 0 fails; 2 MiB with bitrate 2 comes back as its own path; the
        // missing clip's retriever throws, which the kit reports as callMethodError.
        kit.callMethod(activity, command("compressVideo", "videoPath", small.getPath(), "bitrate", 0), null);
        kit.callMethod(activity, command("compressVideo", "videoPath", fits.getPath(), "bitrate", 2), null);
        kit.callMethod(activity, command("compressVideo", "videoPath", temp.getRoot() + "/missing.mp4", "bitrate", 2), null);
        List<String> events = events();
        assertTrue(events.get(0), events.get(0).startsWith("callMethodError|"));
        assertTrue(events.get(1), events.get(1).startsWith("callMethodError|"));
        assertEquals(List.of("compressVideo|onFail", "compressVideo|" + fits.getPath()), events.subList(2, 4));
        assertTrue(events.get(4), events.get(4).startsWith("callMethodError|"));
        assertEquals(5, events.size());
        // Every retriever given a source was released, including the one whose setDataSource
        // threw.
        assertEquals("every retriever released", 0, DeviceRetriever.open);
    }

    @Test
    public void licenceTrialDropsTheFirstGatedCallWithItsNotice() throws Exception {
        VelrotorCompressionModule compression = module(new VelrotorCompressionModule());
        File source = image("photo.jpg", 60, 40);
        // passTrial is not called, so this first gated call shows the trial notice toast and sends
        // nothing.
        compression.compressPicQuality(0.5f, source.getPath(), callback);
        assertEquals("感谢试用示例工作室插件", ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
        compression.compressPicQuality(0.5f, source.getPath(), callback);
        assertArrayEquals(jpeg(source, 50), written(received.get(0)));
        // The second call produces the 50-quality JPEG and shows no second toast.
        assertEquals("the notice shows once", 1, ShadowToast.shownToastCount());
    }
}
