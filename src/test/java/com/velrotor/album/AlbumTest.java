/*
 * Drives the album grid component, and the kit view that hosts the same grid, end to end under
 * Robolectric. media() lays down five dated files in two folders, and album() attaches the
 * component with access already allowed. Each test then reads the grid back through three sources:
 * the adapter's data, the bound cell views and the recorded event payloads. Cells are addressed by
 * adapter position, so every assertion depends on the newest-first order that stamp() fixes.
 * Copies and thumbnails the component writes are collected in made and deleted after each test.
 */
package com.velrotor.album;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.component.DataAdapter;
import com.velrotor.album.component.VelrotorAlbumComponent;
import com.velrotor.album.component.VelrotorAlbumModel;
import com.velrotor.album.component.VelrotorAlbumView;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.uts.velrotorAlbumKitView;
import com.velrotor.album.uts.velrotorCameraManager;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The screen is 1080 px wide, so that the window's own layout and grid(...) agree on the cell size. */
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class AlbumTest extends HostTest {
    /**
     * Set by media(). Each file's stamped time decides its grid position.
     */
    private File a, clip, b, c, e;
    /**
     * Paths of copies and thumbnails written by the component, deleted by removeOutputs even when
     * a test fails.
     */
    private final List<String> made = new ArrayList<>();

    /** Trip: a.png, b.jpg, e.mp4; Home: clip.mp4, c.jpg. Newest first: a, clip, b, c, e. */
    private void media() throws Exception {
        a = stamp(image("Trip/a.png", 40, 30), 5);
        clip = stamp(video("Home/clip.mp4", 3000), 4);
        b = stamp(image("Trip/b.jpg", 30, 40), 3);
        c = stamp(image("Home/c.jpg", 20, 20), 2);
        e = stamp(video("Trip/e.mp4", 2000), 1);
        serveMedia();
    }

    /**
     * Sets the modification time to a fixed base plus whole minutes; minute 5 gives base + 300000
     * ms. The assertTrue makes a refused time fail the test rather than silently reorder the grid.
     */
    private static File stamp(File file, int minute) {
        assertTrue(file.setLastModified(1_700_000_000_000L + minute * 60_000L));
        return file;
    }

    @After
    public void removeOutputs() {
        // Delete results are ignored, so a registered path that was never written does no harm.
        for (String path : made) new File(path).delete();
    }

    /** The component attached with file access already allowed, its events recorded. */
    private VelrotorAlbumComponent album() throws Exception {
        // Trial and permissions are settled before attach, so the component finds file access
        // allowed without a permission answer.
        passTrial();
        grantAll();
        VelrotorAlbumComponent album = attach(new VelrotorAlbumComponent(new UniSDKInstance(activity), null, null));
        album.setEventCallback(callback);
        return album;
    }

    /** Lets pending work run, then lays the album view out at 1080x1920 so that its grid binds its cells. */
    private RecyclerView grid(VelrotorAlbumView host) {
        // Pending work runs first so the adapter has rows. Layout comes after, because a grid laid
        // out before its data arrives binds no cells.
        settle();
        layOut(host);
        // Child 0 of the host is the grid. Tests of denied access instead check that the host has
        // no children at all.
        return (RecyclerView) host.getChildAt(0);
    }

    private static void layOut(View view) {
        // EXACTLY specs fix the size whatever the layout params say. At mdpi, 1080 px equals the
        // qualifier's 1080 dp, so cell widths match the window's own layout.
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static List<String> paths(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's data rather than views, so rows outside the 1920 px window are
        // included too.
        for (Object model : ((DataAdapter<?>) grid.getAdapter()).getDatas()) out.add(((VelrotorAlbumModel) model).getPath());
        return out;
    }

    private static List<String> paths(File... files) {
        List<String> out = new ArrayList<>();
        for (File file : files) out.add(file.getAbsolutePath());
        return out;
    }

    private View cell(VelrotorAlbumView host, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out in the window; the
        // assert then names the position.
        RecyclerView.ViewHolder holder = grid(host).findViewHolderForAdapterPosition(position);
        assertNotNull("cell " + position + " is bound", holder);
        return holder.itemView;
    }

    private void tapCheck(VelrotorAlbumView host, int position) {
        // Taps only the check area, which toggles selection.
        cell(host, position).findViewById(R.id.check_click_layout).performClick();
    }

    private void tapItem(VelrotorAlbumView host, int position) {
        // Taps the whole cell, which sends the item's click event rather than changing selection.
        cell(host, position).findViewById(R.id.item_layout).performClick();
    }

    /** Each cell as shown: its selection number, "x" when covered (not selectable), "-" otherwise. */
    private String marks(VelrotorAlbumView host) {
        RecyclerView grid = grid(host);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            String number = ((TextView) cell.findViewById(R.id.checkTextView)).getText().toString();
            boolean covered = cell.findViewById(R.id.cover_layout).getVisibility() == View.VISIBLE;
            // A number wins over the cover, so a selected cell never reads "x". After only a's
            // check is tapped, the string is "1 x - - x".
            out.append(i > 0 ? " " : "").append(!number.isEmpty() ? number : covered ? "x" : "-");
        }
        return out.toString();
    }

    /** The data of every event of that type, in order (component payloads and the hub's JSON strings). */
    private List<Object> events(String type) {
        List<Object> out = new ArrayList<>();
        for (Object payload : received) {
            // Hub events arrive as JSON strings and component events as JSONObject. Other
            // payloads, such as the JSONArray of album names, are skipped.
            JSONObject event = payload instanceof String ? JSON.parseObject((String) payload) : payload instanceof JSONObject ? (JSONObject) payload : null;
            if (event != null && type.equals(event.getString("type"))) out.add(event.get("data"));
        }
        return out;
    }

    private JSONArray names() {
        // Searched from the end, so after repeated requests the latest listing is the one
        // returned.
        for (int i = received.size() - 1; i >= 0; i--) if (received.get(i) instanceof JSONArray) return (JSONArray) received.get(i);
        throw new AssertionError("no album names in " + received);
    }

    private static String albumId(JSONArray names, String name, int total) {
        for (int i = 0; i < names.size(); i++) {
            JSONObject album = names.getJSONObject(i);
            // Matches on both name and total, because two buckets can share a name: "Home" with 2
            // items and with 1.
            if (name.equals(album.getString("name")) && album.getIntValue("total") == total) return album.getString("albumId");
        }
        throw new AssertionError(name + " not in " + names);
    }

    private Object last() {
        // The most recent payload, which is the callback's answer to the call just made.
        return received.get(received.size() - 1);
    }

    private void assertCopy(File original, String copy, String extension, String folder) throws Exception {
        // Registered before the assertions, so the copy is deleted even when one of them fails.
        made.add(copy);
        assertNotEquals(original.getAbsolutePath(), copy);
        assertEquals(folder, new File(copy).getParent());
        assertTrue(copy + " ends " + extension, copy.endsWith(extension));
        // Last check: a different path in the expected folder, with the expected ending and
        // byte-for-byte the original's content.
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(copy).toPath()));
    }

    /** Whether the clip the cell draws its content in has a square top-left corner. */
    private static boolean squareCorner(View cell) {
        List<Path> clips = new ArrayList<>();
        // The canvas subclass records every clip path the cell sets while drawing. Only the first
        // one is checked.
        cell.draw(new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipPath(Path path) {
                clips.add(new Path(path));
                return super.clipPath(path);
            }
        });
        // approximate(0.5f) returns triples of (fraction, x, y), so points[i + 1] and points[i +
        // 2] are a point's coordinates. A point exactly at (0,0) means the outline reaches the
        // corner; a rounded outline curves past it.
        float[] points = clips.get(0).approximate(0.5f);
        for (int i = 0; i < points.length; i += 3) if (points[i + 1] == 0 && points[i + 2] == 0) return true;
        return false;
    }

    private static void gps(File jpeg, String longitudeRef) throws Exception {
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        // EXIF GPS values are rational degree, minute and second strings, with N/S and E/W refs
        // stored separately.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,2400/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,17/1,4000/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
        // saveAttributes rewrites the file, which changes its modification time. Callers stamp the
        // file again afterwards to keep its place in the newest-first order.
        exif.saveAttributes();
    }

    /** Lays the view out at 1080x1920, draws it, and gives the colour of the last fill that covers all of it. */
    private static int shownColour(View view) {
        layOut(view);
        // A one-element array so the anonymous canvas can write the result. It stays 0 when no
        // fill covers the whole view.
        int[] shown = {0};
        view.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                // Only rects of at least 1080x1920 count, so cell and badge fills drawn later do
                // not replace the background colour.
                if (rect.width() >= 1080 && rect.height() >= 1920) shown[0] = paint.getColor();
                super.drawRect(rect, paint);
            }
        });
        return shown[0];
    }

    @Test
    public void gridListsMediaAfterFileGrantWithAlbumNamesAndFilters() throws Exception {
        media();
        // Minute 0 puts old.jpg after all five files from media().
        File old = stamp(image("2019/Home/old.jpg", 10, 10), 0); // a second album named "Home"
        video("Home/empty.mp4", 0); // empty rows are left out
        passTrial();
        VelrotorAlbumComponent album = attach(new VelrotorAlbumComponent(new UniSDKInstance(activity), null, null));
        VelrotorAlbumView host = album.getHostView();
        album.getAlbumTypeNames(callback); // kept until the user allows file access
        settle();
        // Before the grant, no grid is added and nothing is sent.
        assertEquals(0, host.getChildCount());
        assertTrue(received.isEmpty());

        // The grant releases both the listing and the held names request.
        answerPermissions(true, album);
        assertEquals(paths(a, clip, b, c, e, old), paths(grid(host)));
        JSONArray names = names();
        // Four entries: the all-media entry plus the buckets Trip, Home and 2019/Home.
        assertEquals(4, names.size());
        // The first entry has an empty albumId and counts all six listed files: old.jpg is
        // included and empty.mp4 is not.
        assertEquals(JSON.parseObject("{\"albumId\":\"\",\"name\":\"所有图片\",\"total\":6}"), names.getJSONObject(0));
        // One entry per album folder (bucket), counted by bucket, even when two share a name.
        HashSet<String> albums = new HashSet<>();
        for (int i = 1; i < names.size(); i++) albums.add(names.getJSONObject(i).getString("name") + ":" + names.getJSONObject(i).getIntValue("total"));
        assertEquals(new HashSet<>(Arrays.asList("Trip:3", "Home:2", "Home:1")), albums);

        // loadAlbum takes a bucket's albumId, so the two "Home" buckets list apart.
        album.loadAlbum(albumId(names, "Home", 2));
        assertEquals(paths(clip, c), paths(grid(host)));
        album.loadAlbum(albumId(names, "Home", 1));
        assertEquals(paths(old), paths(grid(host)));
        // albumType filters by kind across every album, not only the one just loaded: 1 gives the
        // four images, 2 the two videos.
        album.albumType(1);
        assertEquals(paths(a, b, c, old), paths(grid(host)));
        album.albumType(2);
        assertEquals(paths(clip, e), paths(grid(host)));
    }

    @Test
    public void deniedFileAccessReportsNoAuthorityAndListsNothing() throws Exception {
        media();
        passTrial();
        VelrotorAlbumComponent album = attach(new VelrotorAlbumComponent(new UniSDKInstance(activity), null, null));
        album.setEventCallback(callback);
        answerPermissions(false, album);
        // Denial sends exactly one noAuthority event and adds no grid.
        assertEquals(1, events("noAuthority").size());
        assertEquals(0, album.getHostView().getChildCount());
    }

    @Test
    public void selectionNumbersLocksOtherTypeAndCaps() throws Exception {
        media();
        VelrotorAlbumComponent album = album();
        VelrotorAlbumView host = album.getHostView();
        List<Integer> selected = new ArrayList<>();
        // The listener receives the checked models after each change, so recording their count
        // shows the selection growing.
        host.setOnCheckedChangedListener(models -> selected.add(models.size()));
        assertEquals("- - - - -", marks(host));
        tapCheck(host, 0); // an image first: videos lock
        // a is an image, so the two videos at positions 1 and 4 are covered.
        assertEquals("1 x - - x", marks(host));
        tapCheck(host, 3);
        tapCheck(host, 2);
        // Numbers follow tap order, not grid order: c got 2 before b got 3.
        assertEquals("1 x 3 2 x", marks(host));
        assertEquals(Arrays.asList(1, 2, 3), selected);
        tapCheck(host, 1); // a locked video stays unselected
        assertEquals("1 x 3 2 x", marks(host));
        album.clearCheckedIndex(0); // the rest renumber
        // a's check goes and the others shift down: c from 2 to 1, b from 3 to 2.
        assertEquals("- x 2 1 x", marks(host));

        // The cap of 2 is set while c and b are both selected. The next tap takes b off, leaving c
        // alone as 1.
        album.setMaxCount(2);
        tapCheck(host, 2); // unchecks b
        assertEquals("- x - 1 x", marks(host));
        tapCheck(host, 0); // the second image reaches the cap: all unselected lock
        assertEquals("2 x x 1 x", marks(host));
        tapCheck(host, 2);
        // A tap on a covered image changes nothing.
        assertEquals("2 x x 1 x", marks(host));
        album.clearCheckedImages();
        // Clearing drops every selection and every cover.
        assertEquals("- - - - -", marks(host));

        album.setMaxVideoCount(2); // a video first: images lock, videos cap at 2
        tapCheck(host, 1);
        // With clip selected, the three images are covered and e stays open.
        assertEquals("x 1 x x -", marks(host));
        tapCheck(host, 4);
        assertEquals("x 1 x x 2", marks(host));
        album.clearCheckedImages();

        album.albumType(3); // mixed: any type, all against the max count
        album.setMaxCount(3);
        tapCheck(host, 1);
        tapCheck(host, 0);
        assertEquals("2 1 - - -", marks(host));
        tapCheck(host, 3);
        // c makes three selections, the cap, so the unselected b and e are covered whatever their
        // type.
        assertEquals("2 1 x 3 x", marks(host));

        List<Object> changes = events("onCheckedChanged");
        // Ten events, one per tap that changed a selection: a, c, b, b off, a, clip, e, clip, a,
        // c. Blocked taps and the clear calls add none, which is why index 3 is b's removal.
        assertEquals(10, changes.size());
        assertEquals(JSON.parseObject("{\"imagePath\":\"" + a + "\",\"state\":true}"), changes.get(0));
        assertEquals(JSON.parseObject("{\"imagePath\":\"" + b + "\",\"state\":false}"), changes.get(3));
    }

    @Test
    public void tapsOnItemsAndCustomButtonsSendEvents() throws Exception {
        media();
        VelrotorAlbumComponent album = album();
        VelrotorAlbumView host = album.getHostView();
        album.getAlbumTypeNames(callback);
        settle();
        // The second button has no imagePath and gets no cell, so only camera.png precedes Home's
        // two items.
        album.setCustomButtons(JSON.parseArray("[{\"imagePath\":\"/btn/camera.png\",\"tag\":\"camera\"},{\"tag\":\"no image\"}]"));
        album.loadAlbum(albumId(names(), "Home", 2));
        assertEquals(Arrays.asList("/btn/camera.png", clip.getAbsolutePath(), c.getAbsolutePath()), paths(grid(host)));
        // A custom button cell has no check area.
        assertEquals(View.GONE, cell(host, 0).findViewById(R.id.check_click_layout).getVisibility());

        tapItem(host, 0);
        tapItem(host, 1);
        tapItem(host, 2);
        assertEquals(Arrays.asList("camera"), events("onClickCustomButton"));
        // The index is the adapter position counting the button, so clip is 1 and c is 2. The
        // button tap sends only its tag, under a different type.
        assertEquals(Arrays.asList(JSON.parseObject("{\"path\":\"" + clip + "\",\"index\":1,\"type\":\"video\"}"),
                JSON.parseObject("{\"path\":\"" + c + "\",\"index\":2,\"type\":\"image\"}")), events("onClickEditImage"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void checkedPathsGiveCopiesOrOriginalsWithTheSameBytes() throws Exception {
        media();
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The frame registered for clip at time 1 is what its thumbnail must show, so the
        // thumbnail's 16x9 size proves where the thumbnail came from.
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1, frame);
        VelrotorAlbumComponent album = album();
        VelrotorAlbumView host = album.getHostView();
        // Mixed type, so an image and a video can be selected together.
        album.albumType(3);
        tapCheck(host, 0);
        tapCheck(host, 1);
        tapCheck(host, 3);
        // Copies are expected beside the take manager's image output path, in its parent folder.
        String folder = new File(VelrotorTakeManager.getInstance().getImageOutputPath(activity)).getParent();

        album.getCheckedImagePaths(callback);
        List<String> copies = (List<String>) last();
        assertEquals(3, copies.size());
        assertCopy(a, copies.get(0), ".png", folder);
        // A video entry is "copy,thumbnail" joined by a comma.
        String[] video = copies.get(1).split(",");
        assertCopy(clip, video[0], ".mp4", folder);
        made.add(video[1]);
        Bitmap thumb = android.graphics.BitmapFactory.decodeFile(video[1]);
        assertEquals(16, thumb.getWidth());
        assertEquals(9, thumb.getHeight());
        assertCopy(c, copies.get(2), ".jpg", folder);

        album.getCheckedImagePathsSymbolicLink(callback);
        List<String> links = (List<String>) last();
        album.getCheckedImageOrginPaths(callback);
        List<String> origins = (List<String>) last();
        // The SymbolicLink and Orgin variants return the originals' own paths but still write a
        // new video thumbnail, which is registered for deletion and must be 9 px high.
        for (List<String> originals : Arrays.asList(links, origins)) {
            String[] pair = originals.get(1).split(",");
            made.add(pair[1]);
            assertEquals(Arrays.asList(a.getAbsolutePath(), clip.getAbsolutePath(), c.getAbsolutePath()), Arrays.asList(originals.get(0), pair[0], originals.get(2)));
            assertEquals(9, android.graphics.BitmapFactory.decodeFile(pair[1]).getHeight());
        }

        album.getSymbolicLinkRealLind(callback);
        List<String> real = (List<String>) last();
        assertCopy(a, real.get(0), ".png", folder);
        assertCopy(clip, real.get(1).split(",")[0], ".mp4", folder);
        made.add(real.get(1).split(",")[1]);
        assertCopy(c, real.get(2), ".png", folder); // keeps the output path's extension
    }

    @Test
    public void lookSettersShowInTheGrid() throws Exception {
        media();
        gps(b, "W");
        stamp(b, 3);
        gps(c, "E");
        stamp(c, 2);
        // Gives clip a location in its video metadata. a and e get no location at all.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_LOCATION, "+48.8584+002.2945/");
        File pin = new File(activity.getCacheDir(), "pin.png");
        // An 8x8 PNG used as the location icon.
        try (FileOutputStream out = new FileOutputStream(pin)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        passTrial();
        VelrotorAlbumComponent album = attach(new VelrotorAlbumComponent(new UniSDKInstance(activity), null, null));
        VelrotorAlbumView host = album.getHostView();
        album.setEventCallback(callback);
        album.showLocation(true); // both kept until the grant
        album.setlocationImage(pin.getAbsolutePath());
        answerPermissions(true, album);
        settle();
        int[] location = new int[5];
        // The location icon's visibility for each of the five cells, in grid order.
        for (int i = 0; i < 5; i++) location[i] = cell(host, i).findViewById(R.id.location_id).getVisibility();
        // a.png and e.mp4 have no location; b is at a western longitude
        assertArrayEquals(new int[]{View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE}, location);
        // c, at position 3, shows the pin file as a bitmap drawable.
        assertTrue(((ImageView) cell(host, 3).findViewById(R.id.location_id)).getDrawable() instanceof BitmapDrawable);

        album.setAlbumColor("#336699");
        // "#336699" is parsed as the opaque colour 0xFF336699.
        assertEquals(0xFF336699, shownColour(host));
        velrotorAlbumKitView kit = attach(new velrotorAlbumKitView(activity));
        // The kit takes the colour as an int. 0xFF2266FF is negative as a Java int, so the command
        // text carries "color":-14522625, and the view draws it back as 0xFF2266FF.
        kit.callMethod("{\"type\":\"setAlbumColor\",\"data\":{\"color\":" + 0xFF2266FF + "}}", callback);
        assertEquals(1, ((ViewGroup) kit.getChildAt(0)).getChildCount()); // its grid is set up
        assertEquals(0xFF2266FF, shownColour(kit));
        album.setSelectNumColor("#FF0000");
        tapCheck(host, 1); // selects the video: its number shows on the set colour
        TextView number = cell(host, 1).findViewById(R.id.checkTextView);
        assertEquals("1", number.getText().toString());
        assertEquals(0xFFFF0000, ((GradientDrawable) number.getBackground()).getColor().getDefaultColor());
        View image = cell(host, 0);
        // Before setRound, the cell's clip reaches its top-left corner.
        assertTrue(squareCorner(image));

        album.setGutter(7);
        album.setAlbumSelectNum(false);
        album.setRound(12);
        image = cell(host, 0);
        // At mdpi the gutter of 7 appears as 7 px of item decoration on the first cell's left and
        // top.
        assertEquals(7, grid(host).getLayoutManager().getLeftDecorationWidth(image));
        assertEquals(7, grid(host).getLayoutManager().getTopDecorationHeight(image));
        assertFalse(squareCorner(image)); // the corners are cut
        number = cell(host, 1).findViewById(R.id.checkTextView);
        assertEquals(0xFF1E88E5, ((GradientDrawable) number.getBackground()).getColor().getDefaultColor()); // check_on_blue

        album.setSpanCount(3);
        // With 3 columns each slot is 1080 / 3 = 360 px wide. The cell's height is set equal to
        // its width, so it stays square.
        assertEquals(3, ((GridLayoutManager) grid(host).getLayoutManager()).getSpanCount());
        View square = cell(host, 0); // 360 less the gutter on both sides
        assertEquals(346, square.getWidth());
        assertEquals(346, square.getLayoutParams().height);
    }

    @Test
    public void imageExifGivesGpsTagsAndEditedImageReplacesItsRow() throws Exception {
        media();
        gps(c, "E");
        stamp(c, 2);
        VelrotorAlbumComponent album = album();
        VelrotorAlbumView host = album.getHostView();
        album.getImageExif(c.getAbsolutePath(), callback);
        // getImageExif returns the GPS strings and refs exactly as gps() wrote them.
        assertEquals(JSON.parseObject("{\"latitude\":\"48/1,51/1,2400/100\",\"latitudeRef\":\"N\",\"longitude\":\"2/1,17/1,4000/100\",\"longitudeRef\":\"E\"}"), last());

        File edited = new File(temp.newFolder("edits"), "c-edited.jpg");
        // An edit whose oldPath matches no row changes nothing, and nothing becomes selected.
        album.changeListEditImage(JSON.parseObject("{\"data\":{\"savePath\":\"/nowhere.jpg\",\"oldPath\":\"/missing.jpg\"}}"));
        assertEquals("- - - - -", marks(host));
        tapCheck(host, 3); // an image that is already selected is edited: it stays selected once
        album.changeListEditImage(new JSONObject().fluentPut("data", new JSONObject().fluentPut("savePath", edited.getAbsolutePath()).fluentPut("oldPath", c.getAbsolutePath())));
        // The edited path replaces c's row in place at position 3. The list is not re-sorted.
        assertEquals(Arrays.asList(a.getAbsolutePath(), clip.getAbsolutePath(), b.getAbsolutePath(), edited.getAbsolutePath(), e.getAbsolutePath()), paths(grid(host)));
        assertEquals("- x - 1 x", marks(host));
        album.getCheckedImagePathsSymbolicLink(callback);
        // The selection now refers to the edited path instead of c.
        assertEquals(Arrays.asList(edited.getAbsolutePath()), last());
        album.changeListEditImage(new JSONObject().fluentPut("data", new JSONObject().fluentPut("savePath", edited.getParent() + "/b-edited.jpg").fluentPut("oldPath", b.getAbsolutePath())));
        assertEquals("- x 2 1 x", marks(host)); // an unselected one is added
    }

    @Test
    public void kitListsAlbumsThroughTheHubAndGivesCheckedCopies() throws Exception {
        media();
        passTrial();
        grantAll();
        velrotorCameraManager.getInstance().setEventCallback(callback);
        velrotorAlbumKitView kit = attach(new velrotorAlbumKitView(activity));
        // The kit's child 0 is the same host class as the component's, so the same grid helpers
        // apply to it.
        VelrotorAlbumView host = (VelrotorAlbumView) kit.getChildAt(0);
        // Up to 100 settle rounds wait for the names event from the listing the grant started, so
        // that it cannot arrive after received is cleared.
        for (int i = 0; i < 100 && events("getAlbumTypeNames").isEmpty(); i++) settle(); // the listing the grant started
        kit.callMethod("{\"type\":\"setEventCallback\"}", callback);
        // Cleared after setEventCallback, so that only this command's events are counted.
        received.clear();
        kit.callMethod("{\"type\":\"getAlbumTypeNames\"}", callback);
        settle();
        List<Object> names = events("getAlbumTypeNames"); // the command's echo, then the names
        assertEquals(2, names.size());
        JSONArray latest = (JSONArray) names.get(1);
        // Three entries: the all-media entry, Trip and Home. old.jpg is not created in this test.
        assertEquals(3, latest.size());
        assertEquals(5, latest.getJSONObject(0).getIntValue("total"));

        kit.callMethod("{\"type\":\"setCustomButtons\",\"data\":{\"buttons\":[{\"imagePath\":\"/btn/camera.png\",\"tag\":\"camera\"}]}}", callback);
        kit.callMethod("{\"type\":\"loadAlbum\",\"data\":{\"albumId\":\"" + albumId(latest, "Home", 2) + "\"}}", callback);
        // The button sits at position 0, with clip and c after it.
        assertEquals(paths(clip, c), paths(grid(host)).subList(1, 3));
        tapCheck(host, 2);
        // The button cell reads "-", and clip is covered because c, an image, is selected.
        assertEquals("- x 1", marks(host));
        // The grid's taps reach the hub with the component's types and data
        tapItem(host, 0);
        tapItem(host, 2);
        assertEquals(Arrays.asList("camera"), events("onClickCustomButton"));
        assertEquals(Arrays.asList(JSON.parseObject("{\"path\":\"" + c + "\",\"index\":2,\"type\":\"image\"}")), events("onClickEditImage"));
        assertEquals(Arrays.asList(JSON.parseObject("{\"imagePath\":\"" + c + "\",\"state\":true}")), events("onCheckedChanged"));
        kit.callMethod("{\"type\":\"getCheckedImagePaths\"}", callback);
        List<Object> copies = events("getCheckedImagePaths");
        // The copy list is the data of the latest getCheckedImagePaths event.
        JSONArray copy = (JSONArray) copies.get(copies.size() - 1);
        assertEquals(1, copy.size());
        assertCopy(c, copy.getString(0), ".jpg", new File(VelrotorTakeManager.getInstance().getImageOutputPath(activity)).getParent());
    }

    @Test
    public void kitReportsCallMethodErrorForBadCommands() throws Exception {
        passTrial();
        grantAll();
        velrotorCameraManager.getInstance().setEventCallback(callback);
        velrotorAlbumKitView kit = attach(new velrotorAlbumKitView(activity));
        received.clear();
        kit.callMethod("{\"type\":\"setGutter\"}", callback); // its data is missing
        kit.callMethod("not json", callback);
        // Three payloads: the setGutter command echoed back, then one callMethodError for its
        // missing data and one for the unparseable text, which gets no echo.
        assertEquals(3, received.size());
        assertEquals(JSON.parseObject("{\"type\":\"setGutter\"}"), JSON.parseObject((String) received.get(0)));
        for (Object error : received.subList(1, 3)) {
            JSONObject event = JSON.parseObject((String) error);
            assertEquals("callMethodError", event.getString("type"));
            // Each error carries a non-empty message as its data.
            assertTrue(event.getString("data").length() > 0);
        }
    }
}
