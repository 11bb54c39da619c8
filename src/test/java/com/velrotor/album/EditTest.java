/*
 * Drives the album plugin's edit features under Robolectric and checks what comes back through the
 * JS callback. Each test asks a module or the edit kit to start a screen for result, reads the
 * started intent, and builds that screen from the very same intent. It then clicks, touches or
 * confirms the screen and passes the screen's result code and intent back into onActivityResult,
 * so each module only answers after its screen has finished. The request codes checked are 1000
 * for image crop or edit, 1100 for video, 1200 for the magnifier and 1500 for the picker. Screens
 * whose geometry matters are laid out at 480x800 first, and every file a test writes is listed in
 * outputs so teardown can delete it.
 */
package com.velrotor.album;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tellarix.ClipMainActivity;
import com.tellarix.view.CorpToView;
import com.velrotor.album.component.ScaleActivity;
import com.velrotor.album.component.VelrotorEditModule;
import com.velrotor.album.component.velrotorImageEditClipModule;
import com.velrotor.album.component.view.newScaleBigView;
import com.velrotor.album.example.FolderMediaProvider;
import com.velrotor.album.uts.velrotorCameraManager;
import com.velrotor.album.uts.velrotorEditImpl;
import com.velrotor.album.uts.velrotorEditKitManager;
import com.zhaoss.weixinrecorded.activity.EditVideoActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import me.minetsh.imaging.IMGEditActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Image edit (straighten, turn, crop), magnifier, video edit hand-off and the edit kit's UTS commands. */
public class EditTest extends HostTest {
    /**
     * Holds the paths the tests caused to be written. done adds every path it returns, including
     * the source's own path when a screen hands it back unchanged, so that file is removed as
     * well.
     */
    private final List<String> outputs = new ArrayList<>();

    @After
    public void removeOutputs() {
        // File.delete returns false rather than throwing when the file is missing, so a path that
        // was never written does not fail teardown.
        for (String path : outputs) new File(path).delete();
    }

    // ---- helpers ----

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        // Reads the arguments as key, value pairs, so json("x", 1, "y", 2) gives {"x":1,"y":2}. An
        // odd count runs past the end of the array, a key that is not a String fails its cast, and
        // a repeated key keeps the later value.
        for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return object;
    }

    private JSONObject last() {
        // Module callbacks deliver JSONObjects, so the newest entry is cast directly. This throws
        // when nothing has been received yet.
        return (JSONObject) received.get(received.size() - 1);
    }

    private JSONObject event(int index) {
        // Edit kit hub events arrive as JSON strings, so they are parsed before fields are read.
        // The index counts every delivery in order.
        return JSONObject.parseObject((String) received.get(index));
    }

    /** Lays the screen out at a real size, as the window would. */
    private static <T extends Activity> T laidOut(T screen) {
        View decor = screen.getWindow().getDecorView();
        // Exact measure specs force a 480x800 size; without them, views built by Robolectric keep
        // zero width and height and the fit and tap arithmetic below collapses.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return screen;
    }

    private ClipMainActivity clipScreen(File source) {
        // The clip screen finds its image through EXTRA_IMAGE_PATH, the same extra the module sets
        // when it starts the screen.
        Intent intent = new Intent(activity, ClipMainActivity.class).putExtra("EXTRA_IMAGE_PATH", source.getPath());
        return laidOut(Robolectric.buildActivity(ClipMainActivity.class, intent).setup().get());
    }

    private static void click(Activity screen, int id, int times) {
        // performClick runs the listener synchronously, so repeated presses add up before the next
        // assertion, and presses past a limit still count as clicks.
        for (int i = 0; i < times; i++) screen.findViewById(id).performClick();
    }

    /** Presses the screen's second control: Done on the editors, OK on the magnifier. */
    private static void confirm(Activity screen) {
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
    }

    /** Presses done and returns the result's savePath (recorded for removal when it is a new file). */
    private String done(ClipMainActivity screen) {
        click(screen, R.id.ib_clip_done, 1);
        // 1000 is the result code the clip screen sets when it saves. A screen that finishes
        // without a result fails here.
        assertEquals(1000, shadowOf(screen).getResultCode());
        String path = shadowOf(screen).getResultIntent().getStringExtra("savePath");
        // The path is recorded even when it is the source's own path.
        outputs.add(path);
        return path;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixels are decoded, so a large output stays
        // cheap to check.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    private static boolean isJpeg(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            // A JPEG opens with the bytes FF D8 FF. The && stops at the first mismatch, and read
            // gives -1 at end of file, so a short or empty file yields false.
            return in.read() == 0xFF && in.read() == 0xD8 && in.read() == 0xFF;
        }
    }

    private static newScaleBigView bigView(ScaleActivity screen) {
        // Relies on the magnifier's root layout holding the zoom view as its first child; any
        // other view there fails the cast.
        return (newScaleBigView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at one point with no move between them form a tap.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Draws the magnifier (which reports its point as it draws), presses OK and gives the point it returns. */
    private static String confirmedPoint(ScaleActivity screen) {
        View decor = screen.getWindow().getDecorView();
        // The decor must already be laid out: a zero width or height makes createBitmap throw.
        // Drawing is what makes the magnifier record its point.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        confirm(screen);
        Intent result = shadowOf(screen).getResultIntent();
        // Locale.ROOT keeps "." as the decimal mark whatever the default locale is. A missing
        // extra shows up as "-1.00".
        return String.format(Locale.ROOT, "%.2f,%.2f", result.getFloatExtra("EXTRA_IMAGE_X", -1), result.getFloatExtra("EXTRA_IMAGE_Y", -1));
    }

    /** A picker's provider whose rows have no file path column; it keeps the cursors it gives. */
    public static class PathlessProvider extends FolderMediaProvider {
        /**
         * Static, so it is shared by every provider instance the resolver creates; tests read the
         * first cursor handed out.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Whatever uri, projection or selection is asked for, there is only an id column and a
            // display name, and no column with a file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{1, "picked.jpg"});
            // Kept so a test can check that whoever queried also closed the cursor.
            cursors.add(cursor);
            return cursor;
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both set to now, with meta state 0. recycle returns the
        // event to the pool after dispatch, so the view must not keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- jobs ----

    @Test
    public void editImage_turnAndCropWritesTurnedCropJpeg() throws Exception {
        passTrial();
        VelrotorEditModule module = module(new VelrotorEditModule());
        // A 400x200 landscape source, so a quarter turn visibly swaps width and height.
        File source = image("photo.jpg", 400, 200);
        module.edit(json("path", source.getPath(), "type", "image", "saveToPic", false), callback);
        // The module starts ClipMainActivity for result with code 1000 and passes the source path
        // through.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals(ClipMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(source.getPath(), started.intent.getStringExtra("EXTRA_IMAGE_PATH"));

        // Built from the module's own intent so the screen sees exactly the extras it was sent.
        ClipMainActivity screen = laidOut(Robolectric.buildActivity(ClipMainActivity.class, started.intent).setup().get());
        // One quarter turn makes the image 200x400 source pixels, which the fit below assumes,
        // before the clip button is pressed.
        click(screen, R.id.clip_rogate_btn, 1);
        click(screen, R.id.clip_btn_clip, 1);
        // The turned image (200x400 source pixels) is fitted, centred, into the view less a 20dp margin
        CorpToView corp = screen.findViewById(R.id.corpToView1);
        float pad = 20 * screen.getResources().getDisplayMetrics().density;
        // s is view pixels per source pixel. For example, a 480x600 view with a 20 pixel pad gives
        // min(440/200, 560/400) = min(2.2, 1.4) = 1.4, so the image's top-left lands at (240-140,
        // 300-280) = (100, 20).
        float s = Math.min((corp.getWidth() - 2 * pad) / 200, (corp.getHeight() - 2 * pad) / 400);
        float left = corp.getWidth() / 2f - 100 * s, top = corp.getHeight() / 2f - 200 * s;
        // Drag the top-left corner 50 source pixels right and down
        touch(corp, MotionEvent.ACTION_DOWN, left, top);
        // Moving 50*s view pixels equals 50 source pixels, so the crop loses 50 from each side:
        // 200-50 = 150 wide and 400-50 = 350 high.
        touch(corp, MotionEvent.ACTION_MOVE, left + 50 * s, top + 50 * s);
        touch(corp, MotionEvent.ACTION_UP, left + 50 * s, top + 50 * s);
        String saved = done(screen);

        // A changed image is written to a new file rather than over the source.
        assertNotEquals(source.getPath(), saved);
        BitmapFactory.Options out = bounds(saved);
        assertTrue(isJpeg(saved));
        assertEquals(150, out.outWidth);
        assertEquals(350, out.outHeight);

        // The module turns the screen's result into an editImage report carrying the new path and
        // an oldPath key.
        module.onActivityResult(1000, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("editImage", last().getString("type"));
        assertEquals(saved, last().getJSONObject("data").getString("path"));
        assertTrue(last().getJSONObject("data").containsKey("oldPath"));
    }

    @Test
    public void clipScreen_tiltStopsAt45AroundQuarterTurnAndSeekBarMovesIt() throws Exception {
        ClipMainActivity screen = clipScreen(image("photo.jpg", 400, 200));
        // du_value shows the tilt in degrees, and the bar holds the tilt plus 45, so -45° maps to
        // 0, 0° to 45 and 45° to 90.
        TextView du = screen.findViewById(R.id.du_value);
        SeekBar bar = screen.findViewById(R.id.seekBar);
        // Each press adds one degree; after 45 presses the tilt reaches 45 and the remaining
        // presses are ignored.
        click(screen, R.id.jia, 50);
        assertEquals("45°", du.getText().toString());
        assertEquals(90, bar.getProgress());
        // 100 presses from 45 reach -45 after 90 and stop there.
        click(screen, R.id.jian, 100);
        assertEquals("-45°", du.getText().toString());
        assertEquals(0, bar.getProgress());
        // After a quarter turn the limits hold around the turned angle, not around 0
        click(screen, R.id.clip_rogate_btn, 1);
        assertEquals("-45°", du.getText().toString());
        click(screen, R.id.jia, 100);
        assertEquals("45°", du.getText().toString());
        assertEquals(90, bar.getProgress());
        // Moving the bar (right after pressing + at the limit) sets the tilt
        bar.setProgress(30);
        assertEquals("-15°", du.getText().toString());
        click(screen, R.id.jia, 1);
        assertEquals("-14°", du.getText().toString());
        assertEquals(31, bar.getProgress());
    }

    @Test
    public void clipScreen_quarterTurnSwapsTheOutputAndFourWrapToTheSource() throws Exception {
        File source = image("photo.jpg", 400, 200);
        // One clockwise turn: the whole image comes out turned, 200x400
        ClipMainActivity screen = clipScreen(source);
        // Clockwise turn button; the whole image comes out turned with no crop.
        click(screen, R.id.clip_shun_btn, 1);
        BitmapFactory.Options turned = bounds(done(screen));
        assertEquals(200, turned.outWidth);
        assertEquals(400, turned.outHeight);
        // Four turns either way come back to 0 with the tilt untouched: the source's size again
        for (int button : new int[]{R.id.clip_shun_btn, R.id.clip_rogate_btn}) {
            screen = clipScreen(source);
            click(screen, button, 4);
            assertEquals("0°", ((TextView) screen.findViewById(R.id.du_value)).getText().toString());
            // 45 is the bar's middle, meaning no tilt.
            assertEquals(45, ((SeekBar) screen.findViewById(R.id.seekBar)).getProgress());
            BitmapFactory.Options back = bounds(done(screen));
            assertEquals(400, back.outWidth);
            assertEquals(200, back.outHeight);
        }
    }

    @Test
    public void clipScreen_doneUnchangedOrAfterResetReturnsTheGivenPath() throws Exception {
        File source = image("photo.jpg", 400, 200);
        // An untouched screen returns the path it was given instead of writing a copy.
        assertEquals(source.getPath(), done(clipScreen(source)));

        ClipMainActivity screen = clipScreen(source);
        click(screen, R.id.clip_shun_btn, 1);
        click(screen, R.id.jia, 10);
        // The reset button clears both the turn and the 10° tilt, so done again returns the source
        // path.
        click(screen, R.id.fuwei_btn, 1);
        assertEquals("0°", ((TextView) screen.findViewById(R.id.du_value)).getText().toString());
        assertEquals(45, ((SeekBar) screen.findViewById(R.id.seekBar)).getProgress());
        assertEquals(source.getPath(), done(screen));
    }

    @Test
    public void clipScreen_unreadableImageGivesNoClipAndNoResult() throws Exception {
        // As on a device, an unreadable file decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A 100-byte file with a .jpg name that holds no image.
        File broken = video("broken.jpg", 100);
        CorpToView view = attach(new CorpToView(activity, null));
        // With no bitmap loaded, turning must not throw, and there is no clip to return.
        view.showImage(broken.getPath());
        view.rotate90();
        assertNull(view.getClipRectImage());

        passTrial();
        VelrotorEditModule module = module(new VelrotorEditModule());
        module.edit(json("path", broken.getPath(), "type", "image", "saveToPic", false), callback);
        // Uses the intent the module just started for the broken file.
        ClipMainActivity screen = laidOut(Robolectric.buildActivity(ClipMainActivity.class, nextStarted()).setup().get());
        click(screen, R.id.clip_shun_btn, 1);
        click(screen, R.id.ib_clip_done, 1);
        assertTrue(screen.isFinishing());
        // Done on a screen with no image finishes it without any result intent.
        assertNull(shadowOf(screen).getResultIntent());
        module.onActivityResult(1000, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The module still answers, with only the type and no data, so the caller is not left
        // waiting.
        assertEquals(json("type", "editImage"), last());
    }

    @Test
    public void magnifier_confirmReturnsTheTappedPointInImagePixels() throws Exception {
        passTrial();
        VelrotorEditModule module = module(new VelrotorEditModule());
        File source = image("photo.jpg", 200, 100);
        // The point passed in is the magnifier's starting point, in image pixels.
        module.magnifier(json("path", source.getPath(), "x", 20, "y", 10), callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1200, started.requestCode);
        assertEquals(ScaleActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(20f, started.intent.getFloatExtra("EXTRA_IMAGE_X", -1), 0);
        assertEquals(10f, started.intent.getFloatExtra("EXTRA_IMAGE_Y", -1), 0);

        ScaleActivity screen = laidOut(Robolectric.buildActivity(ScaleActivity.class, started.intent).setup().get());
        newScaleBigView big = bigView(screen);
        // With no background, a window skips a view group that will not draw: the photo would never show
        assertFalse(big.willNotDraw());
        // The 200x100 image fills the width: 2.4 view pixels per image pixel, centred vertically
        float scale = big.getWidth() / 200f, imageY = (big.getHeight() - 100 * scale) / 2;
        // Taps view coordinates that correspond to image pixel (150, 60).
        tap(big, 150 * scale, imageY + 60 * scale);
        assertEquals("150.00,60.00", confirmedPoint(screen));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        module.onActivityResult(1200, Activity.RESULT_OK, result);
        // The module reports the point as floats x and y, compared within 0.01.
        assertEquals(150f, last().getFloatValue("x"), 0.01);
        assertEquals(60f, last().getFloatValue("y"), 0.01);

        // Laid out once more, as a parent's relayout does: the point stays on its image pixel
        ScaleActivity again = laidOut(Robolectric.buildActivity(ScaleActivity.class, started.intent).setup().get());
        // A layout request followed by a second layout pass must not move the point; with no tap,
        // the starting point (20, 10) is returned.
        again.getWindow().getDecorView().requestLayout();
        assertEquals("20.00,10.00", confirmedPoint(laidOut(again)));
        // Another photo for the shown view: the tap is read in its pixels
        ScaleActivity other = laidOut(Robolectric.buildActivity(ScaleActivity.class, started.intent).setup().get());
        big = bigView(other);
        // Swaps in a 100x100 bitmap, and the view is laid out again so the new size applies.
        big.setBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        laidOut(other);
        scale = big.getWidth() / 100f;
        // At width/100 view pixels per image pixel, the square image is centred vertically, and
        // the tap maps to pixel (30, 70) of the new bitmap.
        tap(big, 30 * scale, (big.getHeight() - 100 * scale) / 2 + 70 * scale);
        assertEquals("30.00,70.00", confirmedPoint(other));

        // Back leaves without a point
        ScaleActivity back = Robolectric.buildActivity(ScaleActivity.class, started.intent).setup().get();
        // The screen is not laid out here; pressing back alone must cancel with no intent.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertNull(shadowOf(back).getResultIntent());
    }

    @Test
    public void editVideo_reportsTheEditedClip() throws Exception {
        passTrial();
        VelrotorEditModule module = module(new VelrotorEditModule());
        // A result that arrives before any call has no callback to reach; nothing is delivered and
        // the null intent causes no failure.
        module.onActivityResult(1100, Activity.RESULT_CANCELED, null); // before any call: no callback yet
        assertTrue(received.isEmpty());
        File clip = video("clip.mp4", 2000);
        // Without saveToPic the video edit still starts.
        module.edit(json("path", clip.getPath(), "type", "video"), callback); // saveToPic left out
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1100, started.requestCode);
        assertEquals(EditVideoActivity.class.getName(), started.intent.getComponent().getClassName());
        // The video screen reads the clip path from the extra named by INTENT_PATH.
        assertEquals(clip.getPath(), started.intent.getStringExtra(VelrotorEditModule.INTENT_PATH));

        EditVideoActivity screen = Robolectric.buildActivity(EditVideoActivity.class, started.intent).setup().get();
        // Pressing the editor's second control, Done, with no changes.
        confirm(screen);
        module.onActivityResult(1100, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("editVideo", last().getString("type"));
        assertEquals(clip.getPath(), last().getJSONObject("data").getString("path"));
        // With nothing edited, path and oldPath are both the clip's own path.
        assertEquals(clip.getPath(), last().getJSONObject("data").getString("oldPath"));
    }

    @Test
    public void getFileSize_bytesOrMinusOneForMissing() throws Exception {
        VelrotorEditModule module = module(new VelrotorEditModule());
        // Gives the length in bytes; the delta form compares the sizes as doubles.
        assertEquals(1234, module.getFileSize(video("clip.mp4", 1234).getPath()), 0);
        // A missing file gives -1 rather than an error.
        assertEquals(-1, module.getFileSize(new File(temp.getRoot(), "missing.mp4").getPath()), 0);
    }

    @Test
    public void aaaa_pickedImageOpensTheMagnifierAt100() throws Exception {
        File older = image("a/older.jpg", 40, 40);
        File newer = image("b/newer.jpg", 40, 40);
        // Two modification times a fixed interval apart, so the two images have a definite
        // newest-first order.
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(1_100_000_000_000L);
        serveMedia();
        VelrotorEditModule module = module(new VelrotorEditModule());
        // aaaa as the page's first call: both results come back on its own callback
        module.aaaa(callback);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1500, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // Row 1 is the second newest: the older file
        Intent picked = new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
        // A picked image opens the magnifier at (100, 100) on that file's path.
        module.onActivityResult(1500, Activity.RESULT_OK, picked);
        ShadowActivity.IntentForResult magnifier = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1200, magnifier.requestCode);
        assertEquals(ScaleActivity.class.getName(), magnifier.intent.getComponent().getClassName());
        assertEquals(older.getPath(), magnifier.intent.getStringExtra("EXTRA_IMAGE_PATH"));
        assertEquals(100f, magnifier.intent.getFloatExtra("EXTRA_IMAGE_X", -1), 0);
        assertEquals(100f, magnifier.intent.getFloatExtra("EXTRA_IMAGE_Y", -1), 0);
        // The pick is reported right away with an empty object, before any point exists.
        assertEquals("[{}]", JSON.toJSONString(received));

        ScaleActivity screen = Robolectric.buildActivity(ScaleActivity.class, magnifier.intent).setup().get();
        // Confirmed without a tap, the magnifier returns its starting point.
        confirm(screen);
        module.onActivityResult(1200, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The point arrives as a second entry on the same callback.
        assertEquals("[{},{\"x\":100.0,\"y\":100.0}]", JSON.toJSONString(received));
    }

    @Test
    public void imageEditClip_reportsTheSavePathOnceWithPlainInvoke() throws Exception {
        List<String> calls = new ArrayList<>();
        // Records which method the module calls, so the test can require a single plain invoke and
        // no keep-alive.
        UniJSCallback once = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                calls.add("invoke " + ((JSONObject) data).getString("data"));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                calls.add("keepAlive");
            }
        };
        velrotorImageEditClipModule module = module(new velrotorImageEditClipModule());
        // A result for another request, before any edit, must not reach this callback; calls stays
        // empty.
        module.onActivityResult(1100, Activity.RESULT_OK, new Intent()); // another screen's answer before any edit
        File source = image("photo.png", 60, 40);
        module.edit(source.getPath(), once);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals(IMGEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(source.getPath(), started.intent.getStringExtra(IMGEditActivity.EXTRA_IMAGE_PATH));
        // The module picks the save path itself; it keeps the source's .png extension, and its
        // folder already exists.
        String savePath = started.intent.getStringExtra("IMAGE_SAVE_PATH");
        outputs.add(savePath);
        assertTrue(savePath.endsWith(".png"));
        assertTrue(new File(savePath).getParentFile().isDirectory());

        IMGEditActivity screen = Robolectric.buildActivity(IMGEditActivity.class, started.intent).setup().get();
        confirm(screen);
        module.onActivityResult(1000, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // A second answer after the edit has finished is ignored; only one call is recorded.
        module.onActivityResult(1000, Activity.RESULT_OK, new Intent()); // a later answer: the finished edit hears nothing
        assertEquals(List.of("invoke " + savePath), calls);
    }

    @Test
    public void editKit_commandsStartScreensAndSendHubEvents() throws Exception {
        // Hub events go to the camera manager's callback, and callMethod answers go to the same
        // callback, so event indexes count both kinds together.
        velrotorCameraManager.getInstance().setEventCallback(callback);
        velrotorEditImpl kit = (velrotorEditImpl) velrotorEditKitManager.getInstance();
        File photo = image("photo.jpg", 400, 200);
        File clip = video("clip.mp4", 500);

        // Commands are JSON strings with a type and a data object.
        kit.callMethod(activity, json("type", "edit", "data", json("path", photo.getPath(), "type", "image")).toJSONString(), callback);
        ShadowActivity.IntentForResult image = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, image.requestCode);
        assertEquals(ClipMainActivity.class.getName(), image.intent.getComponent().getClassName());
        assertEquals(photo.getPath(), image.intent.getStringExtra("EXTRA_IMAGE_PATH"));
        // Starting the screen is announced as an edit event whose data names editImage.
        assertEquals("edit", event(0).getString("type"));
        assertEquals("editImage", event(0).getJSONObject("data").getString("type"));
        ClipMainActivity clipper = Robolectric.buildActivity(ClipMainActivity.class, image.intent).setup().get();
        // Untouched, so the result carries the photo's own path.
        done(clipper);
        kit.onActivityResult(1000, shadowOf(clipper).getResultCode(), shadowOf(clipper).getResultIntent());
        // Results come back wrapped: an onActivityResult event whose data holds the module's
        // report under its own data field.
        assertEquals("onActivityResult", event(1).getString("type"));
        assertEquals("editImage", event(1).getJSONObject("data").getString("type"));
        assertEquals(photo.getPath(), event(1).getJSONObject("data").getJSONObject("data").getString("path"));

        kit.callMethod(activity, json("type", "edit", "data", json("path", clip.getPath(), "type", "video")).toJSONString(), callback);
        ShadowActivity.IntentForResult video = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1100, video.requestCode);
        assertEquals(EditVideoActivity.class.getName(), video.intent.getComponent().getClassName());
        // The video path travels in the intent_path extra.
        assertEquals(clip.getPath(), video.intent.getStringExtra("intent_path"));
        assertEquals("editVideo", event(2).getJSONObject("data").getString("type"));
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class, video.intent).setup().get();
        confirm(editor);
        kit.onActivityResult(1100, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("editVideo", event(3).getJSONObject("data").getString("type"));
        assertEquals(clip.getPath(), event(3).getJSONObject("data").getJSONObject("data").getString("oldPath"));

        // The x coordinate may be fractional, such as 12.5; y is given as an integer and still
        // arrives as 30.
        kit.callMethod(activity, json("type", "magnifier", "data", json("path", photo.getPath(), "x", 12.5, "y", 30)).toJSONString(), callback);
        ShadowActivity.IntentForResult magnifier = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1200, magnifier.requestCode);
        assertEquals(ScaleActivity.class.getName(), magnifier.intent.getComponent().getClassName());
        assertEquals(12.5f, magnifier.intent.getFloatExtra("EXTRA_IMAGE_X", -1), 0);
        ScaleActivity scale = Robolectric.buildActivity(ScaleActivity.class, magnifier.intent).setup().get();
        confirm(scale);
        // With no tap, the confirmed point is the starting point (12.5, 30).
        kit.onActivityResult(1200, shadowOf(scale).getResultCode(), shadowOf(scale).getResultIntent());
        assertEquals("onActivityResult", event(4).getString("type"));
        assertEquals(12.5f, event(4).getJSONObject("data").getFloatValue("x"), 0);
        assertEquals(30f, event(4).getJSONObject("data").getFloatValue("y"), 0);

        // An edit command without data is reported as callMethodError and starts no screen,
        // leaving six deliveries in total.
        kit.callMethod(activity, "{\"type\":\"edit\"}", callback);
        assertEquals("callMethodError", event(5).getString("type"));
        assertEquals(6, received.size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void editKit_pickedRowWithoutFilePathReportsAndTheMagnifierClosesEmpty() throws Exception {
        Robolectric.setupContentProvider(PathlessProvider.class, "picker");
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        velrotorCameraManager.getInstance().setEventCallback(callback);
        velrotorEditImpl kit = (velrotorEditImpl) velrotorEditKitManager.getInstance();
        kit.callMethod(activity, "{\"type\":\"aaaa\"}", callback);
        assertEquals(1500, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The picked uri resolves through PathlessProvider, whose row carries no file path.
        kit.onActivityResult(1500, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/1")));
        // The cursor is closed even though the path column was missing.
        assertTrue(PathlessProvider.cursors.get(0).isClosed());
        // The pick is still reported, with an empty data object.
        assertEquals(json("type", "onActivityResult", "data", new JSONObject()), event(0));
        ShadowActivity.IntentForResult magnifier = shadowOf(activity).getNextStartedActivityForResult();
        // The magnifier is started anyway, but without an image path.
        assertNull(magnifier.intent.getStringExtra("EXTRA_IMAGE_PATH"));
        ScaleActivity screen = Robolectric.buildActivity(ScaleActivity.class, magnifier.intent).setup().get();
        // With no image, the magnifier finishes at once and sets no result intent.
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getResultIntent());
    }
}
