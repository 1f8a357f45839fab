/*
 * Drives the media page of MainActivity against StubServer. It covers listing by category with
 * paging and refresh, opening images in the zoom viewer and videos in the player, deleting after
 * confirmation, and picking and uploading files. Picked files are created in a TemporaryFolder and
 * reach the app through the nested Files provider, which answers name, size and type queries,
 * while the shadow content resolver serves their bytes. openLibrary restarts the server and signs
 * in before each test, so tests share no server data. The private helpers simulate a two-finger
 * pinch, map viewer points back to bitmap coordinates and click views by their text.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /** Tells the test files' name, size (none for ?unsized) and type as a document provider does. */
    public static class Files extends ContentProvider {
        /**
         * Static because Robolectric instantiates the provider itself, so the test reaches it only
         * through this shared field; dir() repoints it when a new TemporaryFolder root appears.
         */
        static File dir;
        @Override public boolean onCreate() { return true; }
        /**
         * Answers with a single row; a URI carrying the unsized query parameter reports a null
         * SIZE, so the app sees clip.mp4 with no known length, while getLastPathSegment still
         * yields just clip.mp4 because the query is not part of the path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), uri.getQueryParameter("unsized") != null ? null : file.length()});
            return cursor;
        }
        /**
         * The type depends only on the extension: .png gives image/png, .mp4 gives video/mp4 and
         * anything else, such as notiz.txt, gives text/plain.
         */
        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            return name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "text/plain";
        }
        /**
         * The app only reads picked files, so the write operations do nothing and return null or
         * 0.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A new root for each test; dir() compares against it to notice the change.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    /**
     * Stopped once after the whole class, since each test restarts the server in openLibrary.
     */
    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    /** Fresh seeded stub, signed in, on the media page with the first page of the library. */
    @Before
    public void openLibrary() throws Exception {
        // The order matters: the server is reset and the session logged in before the activity is
        // created, so MainActivity starts signed in rather than on the login page.
        StubServer.restart();
        AuthSessionClient.INSTANCE.clear();
        AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
        activity = Robolectric.setupActivity(MainActivity.class);
        tap("Medien");
        // Waiting for Pasta ensures the first page of the library has arrived before any test
        // acts.
        Ui.awaitText(activity, "Pasta");
    }

    @Test
    public void listsByCategoryLoadsMoreAndRefreshes() {
        assertTrue(Ui.shows(activity, "Espresso"));
        // Thumbnails arrive after the titles, so the test waits until the Espresso row's image
        // view holds a BitmapDrawable.
        Ui.await("thumbnail", () -> thumbnail(Ui.root(activity), "Espresso"));
        assertFalse(Ui.shows(activity, "Tiramisu") || Ui.shows(activity, "Terrasse"));
        Ui.click(activity, "Weitere Medien laden");
        Ui.await("second page", () -> Ui.shows(activity, "Tiramisu") && Ui.shows(activity, "Pizza Margherita"));
        assertTrue(Ui.shows(activity, "Pasta"));
        assertFalse(Ui.shows(activity, "Weitere Medien laden"));
        // After both pages are loaded, the backgrounds category shows all three of its items. A
        // refresh fetches only the first page again, which contains Terrasse but not Holztisch,
        // and brings the load-more button back.
        tap("Hintergründe");
        assertTrue(Ui.shows(activity, "Holztisch") && Ui.shows(activity, "Terrasse") && Ui.shows(activity, "Abendstimmung"));
        assertFalse(Ui.shows(activity, "Pasta"));
        Ui.click(activity, "Bibliothek aktualisieren");
        Ui.await("first page again", () -> Ui.shows(activity, "Weitere Medien laden") && !Ui.shows(activity, "Holztisch"));
        assertTrue(Ui.shows(activity, "Terrasse"));
    }

    @Test
    public void opensImagesInTheViewerAndVideosInThePlayer() throws Exception {
        Ui.click(activity, "Bild vergrößern");
        Ui.await("image viewer", () -> Ui.shows(activity, "Einpassen"));
        NativeMediaUi.ZoomImage zoom = Ui.find(Ui.root(activity), NativeMediaUi.ZoomImage.class);
        // The viewer opens before its private bitmap field is set, and the matrix read by under()
        // only matters once the image is there.
        Ui.await("full image", () -> ReflectionHelpers.getField(zoom, "bitmap") != null);
        assertTrue(Ui.shows(activity, "Pasta"));
        // Spreading two fingers around a point zooms about it: the image point under it stays.
        float[] before = under(zoom, zoom.getWidth() / 3f, zoom.getHeight() / 2f);
        // The pinch centre is a third of the width across, off the view centre, so zooming about
        // the centre instead of the fingers would move the point and fail the checks below.
        pinch(zoom, zoom.getWidth() / 3f, zoom.getHeight() / 2f);
        // The fingers spread from 180 to 360 px apart, a factor of two; the check only demands
        // more than 1.5.
        assertTrue((float) ReflectionHelpers.getField(zoom, "zoom") > 1.5f);
        float[] after = under(zoom, zoom.getWidth() / 3f, zoom.getHeight() / 2f);
        // Allowed drift is one bitmap pixel in each axis.
        assertEquals(before[0], after[0], 1);
        assertEquals(before[1], after[1], 1);
        Ui.click(activity, "Schließen");
        // The video item is listed under the backgrounds category, so the closed viewer is
        // followed by a category switch.
        tap("Hintergründe");
        Ui.click(activity, "Video abspielen");
        Ui.await("player", () -> Ui.find(Ui.root(activity), VideoView.class) != null);
        VideoView video = Ui.find(Ui.root(activity), VideoView.class);
        // Reading VideoView's private mUri and mHeaders shows what the player was handed without
        // it having to play anything under Robolectric.
        Uri uri = ReflectionHelpers.getField(video, "mUri");
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        assertEquals("https://signage.example/api/manager_workspace.php?action=media_stream&source=video&id=6", uri.toString());
        // The PHPSESSID cookie travels as a header so the player's own requests carry the
        // signed-in session.
        assertTrue(headers.get("Cookie").startsWith("PHPSESSID="));
        // Replaying the request with that cookie checks that the server really streams the file:
        // status 200, video/mp4, 32768 bytes, and the MP4 ftyp box type at offset 4, right after
        // the 4-byte box size.
        HttpsURLConnection stream = (HttpsURLConnection) new URL(uri.toString()).openConnection();
        stream.setRequestProperty("Cookie", headers.get("Cookie"));
        assertEquals(200, stream.getResponseCode());
        assertEquals("video/mp4", stream.getContentType());
        try (InputStream in = stream.getInputStream()) {
            byte[] bytes = in.readAllBytes();
            assertEquals(32768, bytes.length);
            assertEquals("ftyp", new String(bytes, 4, 4, "US-ASCII"));
        }
    }

    @Test
    public void deletesAfterConfirmation() {
        // Löschen is clicked twice: first the item's delete button, then the confirmation in the
        // dialog that names the item. The row must vanish at once and stay gone after a reload
        // from the server.
        Ui.click(activity, "Löschen");
        Ui.awaitText(activity, "„Pasta“ aus deiner Bibliothek entfernen?");
        Ui.click(activity, "Löschen");
        Ui.await("list without the item", () -> !Ui.shows(activity, "Pasta") && Ui.shows(activity, "Espresso"));
        Ui.click(activity, "Bibliothek aktualisieren");
        Ui.await("reloaded", () -> Ui.shows(activity, "Espresso"));
        assertFalse(Ui.shows(activity, "Pasta"));
    }

    @Test
    public void uploadsPickedFilesInChunksAfterRefusingOthers() throws Exception {
        // notiz.txt is refused for its type and the 105000000-byte gross.mp4 for its size, 100 MB
        // being 104857600 bytes, each with its own per-file message.
        pick(activity, file("notiz.txt", 10));
        Ui.awaitText(activity, "notiz.txt: Dieses Format wird nicht unterstützt.");
        pick(activity, file("gross.mp4", 105_000_000));
        Ui.awaitText(activity, "gross.mp4: Die Datei ist größer als 100 MB.");
        pick(activity, file("clip.mp4", 2_500_000), image("weit.png", 2400, 600));
        Ui.awaitText(activity, "Ausgewählt · 2 Dateien");
        // 2500000 bytes shows as 2,4 MB, because 2500000 / 1048576 ≈ 2.38 rounds to one decimal.
        // The 2400 × 600 image is listed with its pixel size and the category's 1200 px limit
        // note.
        assertTrue(Ui.shows(activity, "2,4 MB") && Ui.shows(activity, "2400 × 600 px"));
        assertTrue(Ui.shows(activity, "Maximal 1200 px an der längsten Seite") && Ui.shows(activity, "Bis 100 MB pro Datei"));
        List<String> seen = upload();
        // Both progress texts belong to file 1 and are replaced quickly, so they can only be
        // asserted from what upload() recorded while stepping the looper.
        assertTrue(seen.toString(), seen.contains("Datei 1 / 2 · clip.mp4\n41 % übertragen"));
        assertTrue(seen.toString(), seen.contains("Datei 1 / 2 · clip.mp4\nLetzter Teil: Übertragung und Vorbereitung …"));
        assertTrue(Ui.shows(activity, "2 Dateien von Tavolo bestätigt."));
        // Uploaded items are listed under their file names without extension, and the selection is
        // cleared.
        Ui.await("uploads listed", () -> Ui.shows(activity, "clip") && Ui.shows(activity, "weit") && Ui.shows(activity, "Pasta"));
        assertFalse(Ui.shows(activity, "Ausgewählt"));
    }

    /** Unknown size: the file is spooled and counted first, and spooling stops above the limit. */
    @Test
    public void spoolsFilesOfUnknownSize() throws Exception {
        // With no size from the provider the app cannot check the limit up front and says the size
        // will be checked before uploading.
        pick(activity, unsized("clip.mp4", 2_500_000));
        Ui.awaitText(activity, "Größe wird vor dem Upload geprüft");
        upload();
        Ui.await("upload listed", () -> Ui.shows(activity, "1 Datei von Tavolo bestätigt.") && Ui.shows(activity, "clip"));
        // 104857601 bytes is one byte over 100 × 1048576. Spooling must stop, report the limit,
        // keep the selection for another try, and leave no tavolo-upload- file in the cache
        // directory.
        pick(activity, unsized("gross.mp4", 104_857_601));
        Ui.awaitText(activity, "Größe wird vor dem Upload geprüft");
        upload();
        Ui.awaitText(activity, "0 Dateien von Tavolo bestätigt.\nDie Datei überschreitet das Größenlimit.");
        Ui.await("selection kept", () -> Ui.shows(activity, "Ausgewählt · 1 Datei"));
        assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.startsWith("tavolo-upload-")).length);
    }

    /** Starts the upload and records every progress text until it ends, one main-thread task at a time. */
    private List<String> upload() throws InterruptedException {
        // Progress is posted to the main thread, so running its tasks one by one lets each status
        // text be seen before the next one replaces it.
        Ui.find(Ui.root(activity), "Jetzt hochladen").performClick();
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop ends when the activity clears uploading or after 60 seconds, whichever comes
        // first; the assertion below turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 60000; activity.uploading && System.currentTimeMillis() < end; ) {
            // Sleeping while the looper is idle gives the background upload time to post its next
            // update.
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
            TextView status = Ui.find(Ui.root(activity), "Datei 1 / ");
            if (status != null && !seen.contains(status.getText().toString())) seen.add(status.getText().toString());
        }
        assertFalse("upload ended", activity.uploading);
        // Flushes the tasks still queued after uploading became false, such as the final status
        // and the list reload.
        Ui.idle();
        return seen;
    }

    /** Two fingers 90 px above and below (x, y) spread to 180 px in ten moves, then lifted one after the other. */
    private static void pinch(View view, float x, float y) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) { fingers[i].id = i; fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER; }
        // The pointer index 1 is shifted into the action bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long start = SystemClock.uptimeMillis();
        // Steps: 0 puts down the first finger, 1 the second, 2 to 11 move, 12 lifts the second and
        // 13 the first; events are 10 ms apart.
        for (int step = 0; step <= 13; step++) {
            // The half-gap is 90 for steps 0 and 1 and grows by 9 per step up to 180 at step 11.
            // For example, step 5 gives 90 + 9 × 4 = 126, so the fingers are 252 px apart.
            float half = 90 + 9 * Math.min(10, Math.max(0, step - 1));
            at[0].y = y - half; at[1].y = y + half; at[0].x = at[1].x = x;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : step < 12 ? MotionEvent.ACTION_MOVE : step == 12 ? MotionEvent.ACTION_POINTER_UP | second : MotionEvent.ACTION_UP;
            // Steps 0 and 13 report one pointer, so only the first finger's properties and
            // coordinates are used there.
            MotionEvent event = MotionEvent.obtain(start, start + 10 * step, action, step == 0 || step == 13 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The bitmap point shown at (x, y) of the viewer. */
    private static float[] under(NativeMediaUi.ZoomImage zoom, float x, float y) {
        zoom.draw(new Canvas(Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888)));
        // The view's private matrix maps bitmap coordinates to view coordinates; its inverse turns
        // the view point back into the bitmap point drawn there.
        Matrix inverse = new Matrix();
        ((Matrix) ReflectionHelpers.getField(zoom, "matrix")).invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point;
    }

    /** Opens the picker and answers request 42 with these files. */
    static void pick(Activity activity, Uri... uris) {
        Ui.click(activity, "Bilder oder Videos auswählen");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The activity must launch the picker with request code 42, or the result below would go
        // to the wrong request.
        assertEquals(42, started.requestCode);
        // The first URI builds the ClipData and the rest are added as items, so at least one URI
        // is required.
        ClipData clip = new ClipData("Auswahl", new String[]{"*/*"}, new ClipData.Item(uris[0]));
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers the selection as if the system picker had returned it, and then runs the queued
        // main-thread work.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        Ui.idle();
    }

    private Uri file(String name, long size) throws Exception {
        // setLength gives the file that many bytes without writing them, which keeps a
        // 105000000-byte test file cheap to make.
        try (RandomAccessFile out = new RandomAccessFile(new File(dir(), name), "rw")) { out.setLength(size); }
        return uri(name, false);
    }

    private Uri unsized(String name, long size) throws Exception {
        // The file is the same as for file(); only the URI differs, by the unsized parameter that
        // makes Files report no size.
        file(name, size);
        return uri(name, true);
    }

    private Uri image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single solid colour is enough, since the tests only look at the image's dimensions.
        new Canvas(bitmap).drawColor(Color.rgb(200, 90, 40));
        try (FileOutputStream out = new FileOutputStream(new File(dir(), name))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return uri(name, false);
    }

    private File dir() {
        // Files.dir outlives each test while TemporaryFolder gives every test a new root, so a
        // path outside the current root means the provider must be pointed at the new folder and
        // registered again.
        if (Files.dir == null || !Files.dir.getPath().startsWith(folder.getRoot().getPath())) {
            Files.dir = folder.getRoot();
            Robolectric.setupContentProvider(Files.class, "com.qualetro.manager.testfiles");
        }
        return Files.dir;
    }

    /** The file's content URI; its bytes are read through the resolver's registered streams. */
    private Uri uri(String name, boolean unsized) {
        // The authority matches the one registered in dir(), so the resolver routes queries to
        // Files.
        Uri uri = Uri.parse("content://com.qualetro.manager.testfiles/" + name + (unsized ? "?unsized=1" : ""));
        File file = new File(Files.dir, name);
        // The supplier opens a new FileInputStream each time it is called, so the app can read the
        // same file more than once; the checked exception is wrapped because the supplier cannot
        // throw it.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (java.io.FileNotFoundException e) { throw new IllegalStateException(e); }
        });
        return uri;
    }

    /** Clicks the clickable view around the first view showing exactly this text. */
    private void tap(String text) {
        View view = null;
        // Only the first exact match is kept, so a later view with the same text is ignored.
        for (TextView shown : Ui.texts(Ui.root(activity))) if (view == null && shown.getText().toString().equals(text)) view = shown;
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        Ui.idle();
    }

    /** True once the list row's image for that title shows a loaded bitmap. */
    private static boolean thumbnail(View view, String title) {
        // Searches depth first through the view tree and stops at the first image view whose
        // description equals the title.
        if (view instanceof ImageView && title.equals(view.getContentDescription())) {
            return ((ImageView) view).getDrawable() instanceof BitmapDrawable;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (thumbnail(((ViewGroup) view).getChildAt(i), title)) return true;
        }
        return false;
    }
}
