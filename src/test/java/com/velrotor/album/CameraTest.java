/*
 * Each test starts from the two cameras and the JPEG frame set up in addCameras. It drives one
 * screen, component or kit view, then checks the payloads in received and the files they name. The
 * shadows expose what the code under test did through static fields. current is the camera last
 * configured or shot with, and DeviceRecorder.last is the recorder last handed a camera. busy and
 * unsupportedSize switch the two failure modes on. Recording timers move only when advance() idles
 * the main looper, and event() waits for payloads sent from other threads.
 */
package com.velrotor.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.component.VelrotorCameraComponent;
import com.velrotor.album.component.VelrotorVideoPreviewActivity;
import com.velrotor.album.component.view.AutoVideoView;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.take.VelrotorTakeModule;
import com.velrotor.album.take.VelrotorTakePhotoActivity;
import com.velrotor.album.take.VelrotorTakeVideoActivity;
import com.velrotor.album.take.view.SurfacePreview;
import com.velrotor.album.take.view.VelrotorTakeView;
import com.velrotor.album.take.view.tabeVideoView;
import com.velrotor.album.uts.velrotorCameraKitView;
import com.velrotor.album.uts.velrotorCameraManager;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera jobs: the photo and video screens behind VelrotorTakeModule, the camera component, the UTS camera kit
 * view and the video preview screen. The device camera is Robolectric's, except that a shot hands over a real
 * 40x30 JPEG frame (Robolectric's own gives an empty array) and stops the preview, as a phone's camera does.
 * Robolectric runs its legacy graphics here (no native runtime for Linux Arm): sizes and JPEG encoding are real,
 * pixels moved by a Matrix are not, so photos are checked by size.
 */
@Config(shadows = {CameraTest.FrameCamera.class, CameraTest.DeviceRecorder.class})
public class CameraTest extends HostTest {
    // Rebuilt before each test; handed unchanged to every jpeg callback.
    static byte[] frame;
    // Set by takePicture and setParameters, so it points to the shadow of the camera in use. Reset
    // to null before each test.
    static FrameCamera current;
    // Files registered through made(), deleted after each test.
    private final List<File> made = new ArrayList<>();

    @Implements(Camera.class)
    public static class FrameCamera extends ShadowCamera {
        /** Another app holds the camera: opening it fails. */
        static boolean busy;
        /**
         * The Camera object itself, compared with the recorder's camera and used to read the
         * applied parameters.
         */
        @RealObject
        Camera real;

        /** As on a device, lock takes the camera back from the recorder. */
        @Implementation
        protected void lock() {
            reconnect();
        }

        @Implementation
        protected static Camera open(int cameraId) {
            // Thrown before the default shadow opens anything, so no camera id is recorded as
            // opened.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are never called. The jpeg callback runs synchronously
            // on the caller's thread, after stopPreview, so isPreviewing is false unless the
            // callback restarts the preview.
            current = this;
            stopPreview();
            jpeg.onPictureTaken(frame, real);
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Recorded so that tests can read flash mode and picture size from
            // current.real.getParameters().
            current = this;
            super.setParameters(parameters);
        }
    }

    /**
     * As on a device: reset forgets the camera, stop throws when nothing was recorded yet (no time passed since
     * start), and prepare fails for a size the device does not support.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * The recorder the code under test last gave a camera. Tests read its camera and its
         * state.
         */
        static DeviceRecorder last;
        /**
         * When true, every prepare throws, standing in for a device that rejects the size.
         */
        static boolean unsupportedSize;
        /**
         * Uptime at start, compared in stop.
         */
        private long started;

        @Implementation
        protected void setCamera(Camera camera) {
            last = this;
            super.setCamera(camera);
        }

        @Implementation
        protected void reset() {
            super.reset();
            // Calls super.setCamera directly rather than this class's override, so last keeps
            // pointing to this recorder.
            super.setCamera(null);
        }

        @Implementation
        protected void prepare() {
            if (unsupportedSize) throw new IllegalStateException("prepare failed.");
            super.prepare();
        }

        @Implementation
        protected void start() {
            started = SystemClock.uptimeMillis();
            super.start();
        }

        @Implementation
        protected void stop() {
            // Robolectric's SystemClock moves only when the looper is idled for time. start and
            // stop with no advance between them therefore see the same millisecond and throw.
            if (SystemClock.uptimeMillis() == started) throw new RuntimeException("stop failed.");
            super.stop();
        }
    }

    @Before
    public void addCameras() {
        // Static switches are reset so that one test's failure mode does not carry into the next.
        FrameCamera.busy = false;
        DeviceRecorder.unsupportedSize = false;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Id 0 is the back camera at 90 and id 1 the front camera at 270. Both orientations turn
        // the 40x30 frame into a 30x40 photo.
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        frame = out.toByteArray();
        current = null;
        // The manager is a singleton shared across tests, so callbacks left by an earlier test are
        // removed.
        VelrotorTakeManager.getInstance().setEventCallback(null);
        VelrotorTakeManager.getInstance().setUtsEventCallback(null);
    }

    @After
    public void removeFiles() {
        for (File file : made) file.delete();
    }

    private File made(String path) {
        File file = new File(path);
        made.add(file);
        return file;
    }

    /** The surface of a SurfaceView comes up, as the window does it on a phone. */
    private void surfaceCreated(View view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks during surfaceCreated
        // does not break the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
        }
    }

    /** The window gives the camera view a real surface, then its size. */
    private static void sized(SurfacePreview preview) {
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                // Each call returns a new Surface over a new SurfaceTexture.
                return new Surface(new SurfaceTexture(0));
            }
        };
        preview.surfaceCreated(holder);
        // The surface is created first, then changed to the view's current size, in that order.
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
    }

    private void advance(int seconds) {
        // Runs the main-looper work due within that many seconds; advance(1) during a recording
        // moves the timer to 00:00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The index-th payload, waiting for the background thread that sends it. */
    private Object event(int index) throws InterruptedException {
        // At most 300 rounds of 10 ms, about three seconds. If the payload never arrives, get
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < 300 && received.size() <= index; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return received.get(index);
    }

    private static JSONObject json(Object payload) {
        return payload instanceof String ? JSONObject.parseObject((String) payload) : (JSONObject) payload;
    }

    /** A saved photo: a JPEG of the given size. */
    private File photo(String path, int width, int height) throws Exception {
        File file = made(path);
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // A JPEG starts with the bytes 0xFF 0xD8.
        assertTrue(bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the size; no bitmap is allocated.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        assertEquals(width + "x" + height, size.outWidth + "x" + size.outHeight);
        return file;
    }

    private <T extends android.app.Activity> T screen(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The intent the module started is replayed on a new activity brought through setup.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // No window creates the preview surface here, so it is raised by hand.
        surfaceCreated(screen.findViewById(R.id.sv_recorder_surface));
        return screen;
    }

    private VelrotorCameraComponent cameraComponent() {
        passTrial();
        return attach(new VelrotorCameraComponent(new UniSDKInstance(activity), null, null));
    }

    private String docFolder() {
        String pkg = activity.getPackageName();
        // A fixed external storage path built from the package name.
        return "/storage/emulated/0/Android/data/" + pkg + "/apps/" + pkg + "/doc";
    }

    @Test
    public void takePhotoShutterReportsSavedPhotoAndClosesScreen() throws Exception {
        grantAll();
        module(new VelrotorTakeModule()).takePhoto(JSONObject.parseObject("{\"imageWidth\":15}"), callback);
        VelrotorTakePhotoActivity screen = screen(VelrotorTakePhotoActivity.class);
        ((VelrotorTakeView) screen.findViewById(R.id.takeView)).getChildAt(0).performClick();
        // The tap above hit the take view's child 0, the shutter. settle lets the save and report
        // run.
        settle();

        assertEquals(1, received.size());
        JSONObject event = json(received.get(0));
        assertEquals("onTakePhoto", event.getString("type"));
        // the back camera's 40x30 frame turned upright (30x40), then scaled to imageWidth 15
        photo(event.getString("data"), 15, 20);
        // The screen closes after reporting the photo.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void takePhotoDenialCloseAndFrontCamera() throws Exception {
        VelrotorTakeModule module = module(new VelrotorTakeModule());
        module.takePhoto(null, callback);
        answerPermissions(false, module);
        assertEquals("onGrantFailed", json(received.get(0)).getString("type"));
        // The data names each permission that was refused.
        assertEquals("Permission denied: camera, record audio", json(received.get(0)).getString("data"));
        nextStarted(); // the permission dialog
        // The only activity started is the permission dialog; no photo screen follows the denial.
        assertEquals(null, nextStarted());

        grantAll();
        module.takePhoto(null, callback);
        VelrotorTakePhotoActivity screen = screen(VelrotorTakePhotoActivity.class);
        screen.findViewById(R.id.btn_close).performClick();
        assertEquals("onCancel", json(received.get(1)).getString("type"));
        // Closing sends onCancel with an empty string as its data.
        assertEquals("", json(received.get(1)).getString("data"));
        assertTrue(screen.isFinishing());

        module.takePhoto(null, callback);
        screen = screen(VelrotorTakePhotoActivity.class);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        screen.findViewById(R.id.btn_switch_camera).performClick();
        // The back camera, id 0, opens first. The switch reopens the camera with id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ((VelrotorTakeView) screen.findViewById(R.id.takeView)).getChildAt(0).performClick();
        settle();
        assertEquals("onTakePhoto", json(received.get(2)).getString("type"));
        // With no imageWidth the photo is not scaled. The front camera's 270 also makes it 30x40.
        photo(json(received.get(2)).getString("data"), 30, 40);
        // Three events: the denial, the cancel and this photo.
        assertEquals(3, received.size());
    }

    @Test
    public void pickerRecordsWithTimerAndReportsVideoAndCover() throws Exception {
        grantAll();
        module(new VelrotorTakeModule()).Picker(null, callback);
        VelrotorTakeVideoActivity screen = screen(VelrotorTakeVideoActivity.class);
        // The path the screen records to. Its frame at time 1, 24x16, is what a cover can be made
        // from.
        String video = Environment.getExternalStorageDirectory() + "/candoo_video.mp4";
        ShadowMediaMetadataRetriever.addFrame(video, 1, Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888));
        VelrotorTakeView take = screen.findViewById(R.id.takeView);
        TextView time = screen.findViewById(R.id.timeTextView);

        // Child 1 of the take view starts and stops recording.
        take.getChildAt(1).performClick();
        // Once recording starts, the camera is unlocked and the recorder holds the same Camera
        // object.
        assertFalse(current.isLocked()); // the recorder has the camera
        assertSame(current.real, DeviceRecorder.last.getCamera());
        advance(1);
        assertEquals("00:00:01", time.getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());
        // Nothing is reported while recording.
        assertTrue(received.isEmpty());

        take.getChildAt(1).performClick();
        settle();
        assertEquals(1, received.size());
        assertEquals("onTakeVideo", json(received.get(0)).getString("type"));
        String cover = Environment.getExternalStorageDirectory() + "/candoo_video_cover.jpg";
        // The data is the video path and the cover path, joined by a comma.
        assertEquals(video + "," + cover, json(received.get(0)).getString("data"));
        // A width of 24 proves that the cover came from the registered frame.
        assertEquals(24, BitmapFactory.decodeFile(cover).getWidth());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoScreenStopsAtMaxTimeAndDiscardsPausedOrEmptyRecording() throws Exception {
        grantAll();
        VelrotorTakeModule module = module(new VelrotorTakeModule());
        // With maxTime 2 there is no second tap; the screen stops on its own at two seconds.
        module.Picker(JSONObject.parseObject("{\"maxTime\":2}"), callback);
        VelrotorTakeVideoActivity screen = screen(VelrotorTakeVideoActivity.class);
        ((VelrotorTakeView) screen.findViewById(R.id.takeView)).getChildAt(1).performClick();
        advance(1);
        // Nothing is reported after only one second.
        assertTrue(received.isEmpty());
        advance(1);
        settle();
        assertEquals("onTakeVideo", json(received.get(0)).getString("type"));
        assertTrue(screen.isFinishing());

        module.Picker(null, callback);
        Intent intent = nextStarted();
        ActivityController<VelrotorTakeVideoActivity> controller = Robolectric.buildActivity(VelrotorTakeVideoActivity.class, intent).setup();
        surfaceCreated(controller.get().findViewById(R.id.sv_recorder_surface));
        VelrotorTakeView take = controller.get().findViewById(R.id.takeView);
        take.getChildAt(1).performClick();
        advance(1);
        // Pausing the screen while recording throws the recording away: the timer resets and
        // hides, and the record button's first child hides.
        controller.pause();
        advance(3);
        TextView time = controller.get().findViewById(R.id.timeTextView);
        assertEquals("00:00:00", time.getText().toString());
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(View.GONE, ((ViewGroup) take.getChildAt(1)).getChildAt(0).getVisibility());
        assertEquals(1, received.size());
        // No new event is sent and the screen stays open.
        assertFalse(controller.get().isFinishing());

        // Stopped at once, before anything was recorded: nothing is reported, and the screen stays
        module.Picker(null, callback);
        VelrotorTakeVideoActivity again = screen(VelrotorTakeVideoActivity.class);
        take = again.findViewById(R.id.takeView);
        take.getChildAt(1).performClick();
        take.getChildAt(1).performClick();
        // The second tap came in the same instant, so DeviceRecorder.stop threw. The recorder
        // still ends released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
        assertEquals(1, received.size());
        assertFalse(again.isFinishing());
    }

    @Test
    public void cameraComponentTakesPhotosSwitchesCameraAndFlash() throws Exception {
        grantAll();
        VelrotorCameraComponent camera = cameraComponent();
        // Child 0 of the host view is the preview's SurfaceView.
        surfaceCreated(camera.getHostView().getChildAt(0));
        camera.setEventCallback(callback);

        camera.takePhotoAction(); // continuous by default: saved on a thread, the preview goes on
        // Waits for the background save to send its event.
        JSONObject event = json(event(0));
        assertEquals("imageType", event.getString("type"));
        assertEquals("image", event.getJSONObject("data").getString("type"));
        File continuous = made(event.getJSONObject("data").getString("path"));
        photo(continuous.getPath(), 30, 40);
        assertTrue(current.isPreviewing());

        camera.continueTake(false); // single: saved at quality 100, the preview waits for resetCameraPreview
        camera.takePhotoAction();
        File single = made(json(event(1)).getJSONObject("data").getString("path"));
        photo(single.getPath(), 30, 40);
        // Both photos are 30x40, so the larger single-shot file shows its higher JPEG quality.
        assertTrue(single.length() > continuous.length());
        // After a single shot the preview stays stopped until resetCameraPreview starts it again.
        assertFalse(current.isPreviewing());
        camera.resetCameraPreview();
        assertTrue(current.isPreviewing());

        camera.useFrontCamera(true);
        // useFrontCamera reopens the camera with id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.takePhotoAction();
        photo(json(event(2)).getJSONObject("data").getString("path"), 30, 40);

        camera.flashLightAction(true);
        // Torch on, then off. Flash changes send no events, which leaves three in total.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, current.real.getParameters().getFlashMode());
        camera.flashLightAction(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, current.real.getParameters().getFlashMode());
        assertEquals(3, received.size());
    }

    @Test
    public void cameraComponentRecordsWithTimeEventsAndReportsVideo() throws Exception {
        grantAll();
        VelrotorCameraComponent camera = cameraComponent();
        surfaceCreated(camera.getHostView().getChildAt(0));
        camera.setEventCallback(callback);
        // The cover is registered for deletion and any leftover is deleted, so the decode at the
        // end reads the cover this test produced.
        String video = docFolder() + "/candoo_video.mp4", cover = made(docFolder() + "/candoo_video_cover.jpg").getPath();
        made(cover).delete();
        ShadowMediaMetadataRetriever.addFrame(video, 1, Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888));
        // Child 1 of the host view is the timer text. changeType(2) shows it.
        TextView time = (TextView) camera.getHostView().getChildAt(1);
        camera.changeType(2);
        assertEquals(View.VISIBLE, time.getVisibility());

        camera.takeVideoAction(true);
        assertSame(current.real, DeviceRecorder.last.getCamera()); // the recorder has the unlocked camera
        advance(2);
        // Each second the timer updates and a recordingTime event is sent.
        assertEquals("00:00:02", time.getText().toString());
        // stopRecordAction ends the first recording with a videoType event, as
        // takeVideoAction(false) does for the second.
        camera.stopRecordAction();
        camera.takeVideoAction(true);
        advance(1);
        camera.takeVideoAction(false);
        settle();
        // Stopped at once, before anything was recorded: no video is reported
        camera.takeVideoAction(true);
        camera.takeVideoAction(false);
        // A stop in the same instant as the start throws in the recorder shadow; the recorder
        // still ends released and nothing is sent.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
        // The recorder fails to prepare: the camera is taken back, and no time runs
        DeviceRecorder.unsupportedSize = true;
        camera.takeVideoAction(true);
        // prepare threw, so the camera is locked again and the recorder released.
        assertTrue(current.isLocked());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
        // Two seconds pass with no recordingTime event, because no recording is running.
        advance(2);
        camera.takeVideoAction(false);
        settle();

        // Each second's event gives the seconds shown
        String[] types = {"recordingTime", "recordingTime", "videoType", "recordingTime", "videoType"};
        Object[] data = {1, 2, video + "," + cover, 1, video + "," + cover};
        assertEquals(types.length, received.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], json(received.get(i)).getString("type"));
            assertEquals(data[i], json(received.get(i)).get("data"));
        }
        assertEquals(24, BitmapFactory.decodeFile(cover).getWidth());
        // The timer is back at zero after the last stop.
        assertEquals("00:00:00", time.getText().toString());
        camera.changeType(1);
        // changeType(1) hides the timer.
        assertEquals(View.GONE, time.getVisibility());
    }

    @Test
    @Config(qualifiers = "w480dp-h640dp-mdpi")
    public void cameraComponentTakesThePictureSizeOfTheScreensShape() throws Exception {
        grantAll();
        cameraComponent();
        // Of the camera's 4:3 sizes 320x240, 640x480 and 800x600, the first one opened takes the one as long as the
        // portrait screen is high
        Camera.Size picture = current.real.getParameters().getPictureSize();
        assertEquals("640x480", picture.width + "x" + picture.height);
    }

    @Test
    public void cameraComponentWithTheCameraHeldElsewhereDoesNothing() throws Exception {
        FrameCamera.busy = true;
        grantAll();
        VelrotorCameraComponent camera = cameraComponent();
        // Gives the preview a real surface and its size. With busy set, every camera open throws.
        sized((SurfacePreview) camera.getHostView().getChildAt(0));
        camera.setEventCallback(callback);
        camera.flashLightAction(true);
        camera.takePhotoAction();
        camera.takeVideoAction(true);
        advance(2);
        camera.takeVideoAction(false);
        settle();
        // None of flash, photo or a two-second recording sends an event.
        assertTrue(received.isEmpty());
    }

    @Test
    public void cameraComponentReportsDenialAndPermissionChecks() throws Exception {
        VelrotorCameraComponent camera = cameraComponent();
        camera.setEventCallback(callback); // before the user answers the host view's request
        answerPermissions(false, camera);
        assertEquals("noAuthority", json(received.get(0)).getString("type"));
        // After denial the host view has no children.
        assertEquals(0, camera.getHostView().getChildCount());

        camera.checkPermission(callback);
        answerPermissions(false, camera);
        assertEquals("noAuthority", json(received.get(1)).getString("type"));
        camera.checkPermission(callback);
        answerPermissions(true, camera);
        assertEquals("success", json(received.get(2)).getString("type"));
        // When granted, the answer has type success and no data key at all.
        assertFalse(json(received.get(2)).containsKey("data"));
        assertEquals(3, received.size());
    }

    @Test
    public void cameraKitViewPlacesCameraAndSendsEventsThroughManager() throws Exception {
        grantAll();
        velrotorCameraManager.getInstance().setEventCallback(callback);
        velrotorCameraKitView kit = attach(new velrotorCameraKitView(activity));
        kit.callMethod("{\"type\":\"setEventCallback\"}", callback);
        kit.initCameraView();
        assertEquals(1, kit.getChildCount());
        // The kit's only child is the camera view, and that view's child 0 is the surface.
        tabeVideoView view = (tabeVideoView) kit.getChildAt(0);
        surfaceCreated(view.getChildAt(0));

        // false selects single shots. The key "aaa" is used as the kit reads it.
        kit.callMethod("{\"type\":\"continueTake\",\"data\":{\"aaa\":false}}", callback);
        kit.callMethod("{\"type\":\"takePhotoAction\"}", callback);
        JSONObject event = json(event(0));
        assertEquals("imageType", event.getString("type"));
        photo(event.getJSONObject("data").getString("path"), 30, 40);

        kit.callMethod("{\"type\":\"useFrontCamera\",\"data\":{\"front\":true}}", callback);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        kit.callMethod("{\"type\":\"checkPermission\"}", callback);
        // Through the kit, the answer has type checkPermission with data "success", unlike the
        // component's success type.
        assertEquals("checkPermission", json(event(1)).getString("type"));
        assertEquals("success", json(event(1)).getString("data"));
        // Two events: the photo and the permission answer.
        assertEquals(2, received.size());
    }

    @Test
    public void cameraKitReportsBadCommandsAndDenial() throws Exception {
        velrotorCameraManager.getInstance().setEventCallback(callback);
        velrotorCameraKitView kit = attach(new velrotorCameraKitView(activity));
        kit.callMethod("{\"type\":\"changeType\"}", callback); // no data
        kit.callMethod("not json", callback);
        assertEquals("callMethodError", json(received.get(0)).getString("type"));
        // Missing data and unparseable text each give callMethodError.
        assertEquals("callMethodError", json(received.get(1)).getString("type"));

        kit.initCameraView();
        answerPermissions(false, kit);
        assertEquals("noAuthority", json(received.get(2)).getString("type"));
        // Without a grant, the kit's camera view is left with no children.
        assertEquals(0, ((ViewGroup) kit.getChildAt(0)).getChildCount());
        assertEquals(3, received.size());
    }

    @Test
    public void videoPreviewPlaysTheUrlAndClosesOnTap() {
        Intent intent = new Intent(activity, VelrotorVideoPreviewActivity.class)
                .putExtra(VelrotorVideoPreviewActivity.KEY_VIDEO_URL, "/sdcard/DCIM/clip.mp4");
        VelrotorVideoPreviewActivity screen = Robolectric.buildActivity(VelrotorVideoPreviewActivity.class, intent).setup().get();
        // The activity's root layout: child 0 is the video view, child 1 is hidden once playback
        // is prepared.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        AutoVideoView video = (AutoVideoView) layout.getChildAt(0);
        ShadowVideoView player = shadowOf(video);
        assertEquals("/sdcard/DCIM/clip.mp4", player.getVideoPath());
        // Preparation is signalled by hand with no player. Playback then starts and child 1
        // disappears.
        player.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, layout.getChildAt(1).getVisibility());

        // A tap anywhere on the root layout closes the screen.
        layout.performClick();
        assertTrue(screen.isFinishing());
    }
}
