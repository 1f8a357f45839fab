/*
 * Drives the signed-in app under Robolectric against the stub backend. Each test clicks through
 * MainActivity to open a menu tool or the print center, acts on the activity that was started, and
 * waits for its status texts. It then reads the backend through its own WorkspaceClient to check
 * what was stored. The server starts once per class and is not reset between tests, so products
 * and drafts written by one test stay visible to the others. Pixel checks draw a view at a fixed
 * width, save it under target/ and count dark pixels inside chosen rectangles.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Menu tools (JSON import, menu PDF) and the print center, opened from the signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class ToolJobsTest {
    /**
     * The server is restarted once for the whole class, not before each test, so every test here
     * sees the state the earlier tests left behind.
     */
    @BeforeClass
    public static void server() throws Exception { StubServer.restart(); }

    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    private MainActivity main;
    /**
     * Uses the same session singleton that the app signs in with, so the tests can read back what
     * the app saved without going through any screen.
     */
    private final WorkspaceClient workspace = new WorkspaceClient(AuthSessionClient.INSTANCE);

    @Before
    public void signedIn() throws Exception {
        // The session is cleared before login, so each test starts from a fresh sign-in rather
        // than reusing a session from an earlier test.
        AuthSessionClient.INSTANCE.clear();
        AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
        main = Robolectric.setupActivity(MainActivity.class);
        // The activity is only usable once workspaceLoading turns false; the menu and tools clicks
        // that follow depend on the loaded workspace.
        Ui.await("workspace loaded", () -> !main.workspaceLoading);
    }

    /** Menü "Abendkarte" → "PDF & Druck / Import" → the tool at that position of the dialog. */
    private NativeMenuToolsActivity menuTool(int tool) {
        // The dialog position chooses the tool: this file opens position 0 for the PDF preview and
        // position 1 for the JSON import.
        main.go("menus");
        Ui.await("menus", () -> Ui.shows(main, "Kategorien & Produkte"));
        Ui.click(main, "Kategorien & Produkte");
        Ui.await("menu detail", () -> Ui.shows(main, "PDF & Druck / Import"));
        Ui.click(main, "PDF & Druck / Import");
        // Clicks the chosen entry of the most recent dialog, which is the one opened by "PDF &
        // Druck / Import" on the line above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tool);
        // The header text awaited next shows that the tool has loaded the menu it was opened for.
        NativeMenuToolsActivity activity = started(NativeMenuToolsActivity.class);
        Ui.awaitText(activity, "Trattoria Sole · Abendkarte");
        return activity;
    }

    /**
     * Takes the next intent that main started, checks its target class and builds the activity
     * from that same intent, so the new activity gets whatever extras main put into it.
     */
    private <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Walks the tree depth first and collects views whose own visibility is VISIBLE. Callers pick
     * spinners and edit fields by index, so a change in layout order changes which widget a test
     * touches.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * Returns the first view in tree order whose content description matches exactly. A view with
     * no description is compared as the text "null".
     */
    private static View described(Activity activity, String description) {
        for (View view : views(activity.getWindow().getDecorView(), View.class, new ArrayList<>())) {
            if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        throw new AssertionError("no view described as " + description);
    }

    /** Draws the view at that width, writes target/name.png and returns the bitmap. */
    private static Bitmap draw(View view, int width, String name) throws Exception {
        // Width is EXACTLY the given value and height is UNSPECIFIED, so the view lays out at its
        // full natural height. The bitmap is then sized to that measured height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, width, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // Fills the bitmap with white first, so transparent areas count as light in dark() instead
        // of as zero.
        bitmap.eraseColor(0xffffffff);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return bitmap;
    }

    /**
     * Counts pixels whose low byte (the blue channel) is below 200. Right and bottom are
     * exclusive, so (32, 73, 200, 82) scans 168 x 9 pixels.
     */
    private static int dark(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) for (int y = top; y < bottom; y++) if ((bitmap.getPixel(x, y) & 0xff) < 200) count++;
        return count;
    }

    /**
     * Returns null when no item has that name, so a missing product makes the caller fail with a
     * NullPointerException rather than an assertion message.
     */
    private static JSONObject item(JSONObject detail, String name) throws Exception {
        JSONArray items = detail.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("item_name").equals(name)) return items.getJSONObject(i);
        return null;
    }

    private static void check(Activity activity, String json) {
        // The JSON goes into the first visible EditText of the tool, which the tests treat as the
        // import text field.
        views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(json);
        Ui.click(activity, "Prüfen & Vorschau");
    }

    @Test
    public void jsonImportCreatesProductsAndTakesOverImages() throws Exception {
        NativeMenuToolsActivity tool = menuTool(1);
        // The unclosed items array ends at the stray "}", which is character 48 when counted from
        // 1 with "ä" as one character.
        check(tool, "{\"categories\": [{\"name\": \"Getränke\", \"items\": [}]}");
        assertTrue(Ui.shows(tool, "Ungültiges JSON bei Zeichen 48."));
        // Mixes key spellings on purpose: "menu" as the wrapper, "title" and "products" for a
        // category, "item_name" and "item_price1" for a product, and both "price" and "prices".
        // The checks below expect 2.5 to be stored as "2.50", "Glas: 4,90" to become price 1 named
        // Glas, and "Flasche 19 €" to become price 2 "19.00".
        check(tool, "{\"menu\": [{\"name\": \"Getränke\", \"items\": [{\"name\": \"Wasser\", \"price\": \"2.5\"},"
                + " {\"name\": \"Hauswein\", \"prices\": [\"Glas: 4,90\", \"Flasche 19 €\"]}]},"
                + " {\"title\": \"Pasta\", \"products\": [{\"item_name\": \"Lasagne\", \"item_price1\": \"11\", \"allergens\": [\"A\", \"G\"]}]}]}");
        assertTrue(Ui.shows(tool, "JSON geprüft · 2 Kategorien · 3 Produkte"));
        assertTrue(Ui.shows(tool, "Kategorien: 2 · Produkte: 3 · Bildeinträge: 0"));
        assertTrue(Ui.shows(tool, "\"label\": \"Glas\""));
        Ui.click(tool, "Komplettes JSON importieren");
        Ui.click(tool, "Jetzt importieren");
        Ui.awaitText(tool, "Import bestätigt: 2 neue Kategorien · 3 Produkte");
        JSONObject detail = workspace.get("menu_detail&menu_id=1");
        JSONObject wine = item(detail, "Hauswein");
        assertEquals("4.90", wine.getString("item_price1"));
        assertEquals("Glas", wine.getString("item_price1_name"));
        assertEquals("19.00", wine.getString("item_price2"));
        assertEquals("2.50", item(detail, "Wasser").getString("item_price1"));
        assertEquals("A, G", item(detail, "Lasagne").getString("allergens"));

        // Images only: a picture of the media library for an existing product, one unknown product.
        JSONObject picture = null;
        // Takes the first media entry whose mime starts with image/, so the image import uses a
        // path that already exists in the library.
        JSONArray media = workspace.get("media&offset=0").getJSONArray("items");
        for (int i = 0; i < media.length() && picture == null; i++) if (media.getJSONObject(i).getString("mime").startsWith("image/")) picture = media.getJSONObject(i);
        assertNotNull("the media library holds an image", picture);
        // The tool is closed and reopened so the second import starts from an empty form.
        tool.finish();
        tool = menuTool(1);
        // Pizza Salami already exists in the menu and gets the picture through the "image" key.
        // Calzone uses "bild" and matches no product, which gives the expected "1 … aktualisiert ·
        // 1 übersprungen".
        check(tool, new JSONObject().put("categories", new JSONArray().put(new JSONObject().put("name", "Pizza").put("items", new JSONArray()
                .put(new JSONObject().put("name", "Pizza Salami").put("image", picture.getString("path")))
                .put(new JSONObject().put("name", "Calzone").put("bild", picture.getString("path")))))).toString());
        Ui.click(tool, "Nur Bilder übernehmen");
        Ui.click(tool, "Bilder übernehmen");
        Ui.awaitText(tool, "1 Produktbilder aktualisiert · 1 übersprungen");
        detail = workspace.get("menu_detail&menu_id=1");
        assertFalse(item(detail, "Pizza Salami").getString("image_path").isEmpty());
        // A product that is not named in the import must keep its empty image_path, which shows
        // that only matched products were changed.
        assertTrue(item(detail, "Pizza Margherita").optString("image_path").isEmpty());
    }

    @Test
    public void menuPdfPreviewDrawsPagesWithTheContactLine() throws Exception {
        NativeMenuToolsActivity tool = menuTool(0);
        // Spinners are taken by their position in the layout; the selections below choose the
        // options this preview's expected layout relies on.
        List<Spinner> spinners = views(tool.getWindow().getDecorView(), Spinner.class, new ArrayList<>());
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(0);
        Ui.idle();
        Ui.click(tool, "Vorschau erstellen");
        Ui.awaitText(tool, "Druckvorschau · 1 Seite · A4");
        // 595 is the width of A4 in points (210 mm × 72 / 25.4 ≈ 595.3), so one bitmap pixel
        // matches one page point.
        Bitmap page = draw(described(tool, "Druckseite 1"), 595, "menu-pdf");
        // Contact line "Hauptstraße 1 10115 Berlin · 030 1234567" at y 80, under the title and the restaurant name.
        assertTrue(dark(page, 32, 73, 200, 82) > 20);
        // The band from y 20 to 45 holds the title and the restaurant name above the contact line.
        assertTrue(dark(page, 32, 20, 200, 45) > 40);
        // The "Pizza" heading's underline runs between the heading and its description "Aus dem
        // Steinofen" (y 116 to 122), not through the description's row.
        assertTrue(dark(page, 150, 104, 560, 113) > 300);
        // Not one dark pixel may lie in the description's band, so an underline drawn a few points
        // lower fails this check.
        assertEquals(0, dark(page, 150, 113, 560, 125));
    }

    @Test
    public void printCenterCreatesPreviewsAndSavesDrafts() throws Exception {
        main.go("tools");
        // The print center is opened through the tools tab entry found by its content description.
        described(main, "PDF & Druckvorlagen").performClick();
        NativePrintCenterActivity print = started(NativePrintCenterActivity.class);
        Ui.awaitText(print, "Visitenkarten Sole · Entwurf");
        assertTrue(Ui.shows(print, "Menükarten"));
        Ui.click(print, "Flyer");
        Ui.awaitText(print, "Neuer Entwurf");
        ((EditText) print.getWindow().getDecorView().findViewWithTag("project_name")).setText("Sommerflyer");
        List<Spinner> spinners = views(print.getWindow().getDecorView(), Spinner.class, new ArrayList<>());
        // Spinner 1 lists the print variants. Choosing item 1 is what later makes the saved
        // project carry variant_id 4.
        assertEquals("250 Stück, gefalzt · DIN lang · 59,00 €", spinners.get(1).getItemAtPosition(1));
        spinners.get(1).setSelection(1);
        spinners.get(2).setSelection(1);
        spinners.get(3).setSelection(1);
        Ui.idle();
        Ui.type(print, "Slogan", "Pizza, Pasta & mehr");
        Ui.type(print, "Zusätzlicher Text · Seite 2", "Jeden Mittwoch Pizza-Tag");
        Ui.click(print, "Vorschau erstellen");
        Ui.awaitText(print, "Druckvorschau · 2 Seiten · DIN lang");
        // Only writes page 2 to target/print-page-2.png for inspection; nothing is asserted on its
        // pixels.
        draw(described(print, "Druckvorschau · Seite 2"), 600, "print-page-2");
        Ui.click(print, "Entwurf erstellen");
        Ui.click(print, "Speichern");
        Ui.awaitText(print, "Entwurf erstellt.");
        Ui.click(print, "Projektliste");
        Ui.awaitText(print, "Sommerflyer · Entwurf");
        JSONObject created = project("Sommerflyer");
        assertEquals(4, created.getInt("variant_id"));
        assertEquals("flyer-minimal", created.getString("template_slug"));
        assertEquals("Jeden Mittwoch Pizza-Tag", created.getJSONObject("data").getString("page_text_2"));

        // Reopens the existing seeded draft. Saving it is expected to raise its revision to "2",
        // which relies on the server state set up by restart in BeforeClass.
        Ui.click(print, "Visitenkarten Sole · Entwurf");
        Ui.type(print, "Zusätzlicher Text · Seite 2", "Mo–Sa 12–23 Uhr");
        // The slogan fits under the name on the page that also has a page text.
        Ui.type(print, "Slogan", "Pizza & Pasta");
        Ui.click(print, "Vorschau erstellen");
        Ui.awaitText(print, "Druckvorschau · 2 Seiten · 85 x 55 mm");
        Ui.click(print, "Entwurf auf Kartenwerk speichern");
        Ui.click(print, "Speichern");
        Ui.awaitText(print, "Entwurf gespeichert.");
        JSONObject saved = project("Visitenkarten Sole");
        assertEquals("Mo–Sa 12–23 Uhr", saved.getJSONObject("data").getString("page_text_2"));
        assertEquals("2", saved.getString("revision"));
    }

    @Test
    public void printCenterPreviewFailingWithoutTextSaysSo() {
        // The image request fails without any text, as a broken connection may.
        NativePrintCenterActivity.fixtureImages = (uri, headers) -> { throw new IllegalStateException(); };
        try {
            main.go("tools");
            described(main, "PDF & Druckvorlagen").performClick();
            NativePrintCenterActivity print = started(NativePrintCenterActivity.class);
            Ui.click(print, "Visitenkarten Sole · Entwurf");
            Ui.click(print, "Vorschau erstellen");
            Ui.awaitText(print, "Druckvorschau konnte nicht erstellt werden. Bitte erneut versuchen.");
        } finally {
            // The hook is static, so it is reset in finally; otherwise later tests in the same JVM
            // would also have their image requests fail.
            NativePrintCenterActivity.fixtureImages = null;
        }
    }

    private JSONObject project(String name) throws Exception {
        // Finds the first project with that exact name in print_catalog, or fails with an
        // AssertionError naming the missing project.
        JSONArray projects = workspace.get("print_catalog").getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) if (projects.getJSONObject(i).getString("name").equals(name)) return projects.getJSONObject(i);
        throw new AssertionError("no project " + name);
    }
}
