/*
 * Exercises the demo that opens from the login page. Each test starts signed out, opens
 * MainActivity, taps the demo button and keeps a handle on the "local_preview" preferences. The
 * tests drive screens through the Ui and Screen helpers, then check both the visible text and the
 * stored keys, such as price0_0, display_0, scene, board_color, media_uri and company. Media picks
 * reuse MediaLibraryTest's content provider: image() writes real PNG files into a temporary folder
 * and registers them with the shadow content resolver.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Demo mode from the login page's demo button: no account and no server; edits stay in local_preview. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    /**
     * A fresh directory for each test's image files, removed by JUnit afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    /**
     * Read after UI actions to prove what the demo wrote, independent of what the screen shows.
     */
    private SharedPreferences stored;

    @Before
    public void openDemo() {
        // Signing out first makes MainActivity open on the login page that carries the demo
        // button.
        AuthSessionClient.INSTANCE.clear();
        activity = Robolectric.setupActivity(MainActivity.class);
        Ui.click(activity, "Demo ohne Konto ansehen");
        stored = activity.getSharedPreferences("local_preview", Context.MODE_PRIVATE);
    }

    @Test
    public void editsADemoProduct() {
        Ui.click(activity, "Menüs & Preise öffnen");
        Screen.tap(activity, "01  Döner im Brot");
        Ui.awaitText(activity, "Produkt bearbeiten");
        Ui.type(activity, "Produktname", "Lahmacun");
        Ui.type(activity, "Beschreibung", "Mit Petersilie");
        // With this input the save is refused: the dialog stays open and no name_0 key is written,
        // as the next assertion checks.
        Ui.type(activity, "Groß (€)", "12345");
        Ui.type(activity, "Allergen-Codes (Beispiel)", "A, G, L");
        Ui.click(activity, "Vorschau speichern");
        assertFalse("a bad price keeps the dialog and writes nothing", stored.contains("name_0"));
        // "8,5" is typed with a comma. The screen then shows "8,50", while the preferences hold
        // "8.50" and "10.00", so prices are stored with a dot and two decimals.
        Ui.type(activity, "Standard (€)", "8,5");
        Ui.type(activity, "Groß (€)", "10");
        Ui.click(activity, "Vorschau speichern");
        assertTrue(Ui.shows(activity, "01  Lahmacun") && Ui.shows(activity, "Mit Petersilie") && Ui.shows(activity, "8,50"));
        assertEquals("In der Vorschau gespeichert", ShadowToast.getTextOfLatestToast());
        assertEquals("8.50", stored.getString("price0_0", null));
        assertEquals("10.00", stored.getString("price1_0", null));
        assertEquals("A, G, L", stored.getString("allergens_0", null));
        // Reopening the renamed product must load the stored allergen codes back into the editor.
        Screen.tap(activity, "01  Lahmacun");
        Ui.awaitText(activity, "Produkt bearbeiten");
        assertTrue("the editor shows the stored allergens", Ui.shows(activity, "A, G, L"));
    }

    @Test
    public void renamesADemoDisplay() {
        Screen.tap(activity, "Displays");
        Ui.click(activity, "In Vorschau umbenennen");
        // A name of only spaces counts as empty; the rename dialog's title stays visible because
        // the save was refused.
        Ui.type(activity, "Displayname", "  ");
        Ui.click(activity, "Vorschau speichern");
        assertTrue("an empty name is refused", Ui.shows(activity, "Display umbenennen"));
        Ui.type(activity, "Displayname", "Tresen");
        Ui.click(activity, "Vorschau speichern");
        // "Theke" was the previous name, so it must disappear; the new name lands under display_0.
        assertTrue(Ui.shows(activity, "Tresen") && !Ui.shows(activity, "Theke"));
        assertEquals("Tresen", stored.getString("display_0", null));
    }

    @Test
    public void choosesSceneAndStyleForADisplay() {
        Screen.tap(activity, "Displays");
        ((TextView) Ui.texts(Ui.root(activity)).stream().filter(view -> view.getText().toString().equals("Design & Szenen öffnen"))
                .skip(1).findFirst().get()).performClick();
        Ui.idle();
        assertTrue(Ui.shows(activity, "Display: Fenster") && Ui.shows(activity, "Szene: Mittag · lokale Demo"));
        // Choosing "Abend" updates the scene caption and the "scene" key, and the style marked
        // active then reads "Dunkel & klar".
        Ui.click(activity, "Abend");
        assertTrue(Ui.shows(activity, "Szene: Abend · lokale Demo"));
        assertEquals("Abend", stored.getString("scene", null));
        assertEquals("Dunkel & klar", activeStyle());
        Screen.tap(activity, "Nachtblau");
        assertEquals("Nachtblau", activeStyle());
        // The style is stored as a packed colour int under board_color; 0 is only the default for
        // a missing key.
        assertEquals(Color.rgb(20, 40, 64), stored.getInt("board_color", 0));
    }

    @Test
    public void copiesTheDemoQrLink() throws Exception {
        Screen.tap(activity, "QR-Codes");
        // The sample QR image must have a drawable rendered for the example link.
        assertNotNull(Screen.image(Ui.root(activity), "Beispiel-QR: https://tavolo.example").getDrawable());
        Ui.click(activity, "Beispiel-Link kopieren");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://tavolo.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Beispiel-Link kopiert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picksMediaWithinTheBundledLimitsAndPreviewsImagesLocally() throws Exception {
        Screen.tap(activity, "Medien");
        assertTrue(Ui.shows(activity, "Bis 100 MB pro Datei") && Ui.shows(activity, "Bis 10 Dateien pro Auswahl"));
        assertTrue(Ui.shows(activity, "Produkte: maximal 1600 px; Hintergründe: maximal 3840 px"));
        // No content is registered for these eleven URIs, and the limit dialog still appears,
        // because the count alone is refused.
        Uri[] eleven = new Uri[11];
        for (int i = 0; i < eleven.length; i++) eleven[i] = Uri.parse("content://com.qualetro.manager.testfiles/" + i + ".png");
        MediaLibraryTest.pick(activity, eleven);
        Ui.awaitText(activity, "Bitte höchstens 10 Dateien auswählen.");
        Ui.click(activity, "Verstanden");
        // A 2000 × 1000 image is longer than the 1600 px product limit, so the size hint appears,
        // and the demo offers no upload button.
        MediaLibraryTest.pick(activity, image("foto.png", 2000, 1000));
        Ui.awaitText(activity, "Ausgewählt · 1 Datei");
        assertTrue(Ui.shows(activity, "foto.png") && Ui.shows(activity, "2000 × 1000 px"));
        assertTrue(Ui.shows(activity, "Maximal 1600 px an der längsten Seite"));
        assertFalse(Ui.shows(activity, "Jetzt hochladen"));
        // The local preview is found by its bitmap width of 1000 px, half the picked 2000 px
        // width, so it is told apart from other images on screen.
        Ui.await("local preview image", () -> previewShown(Ui.root(activity)));
        Ui.click(activity, "Hintergründe");
        assertTrue(Ui.shows(activity, "Maximal 3840 px an der längsten Seite"));
        Ui.click(activity, "Auswahl entfernen");
        assertFalse(Ui.shows(activity, "foto.png"));
        Uri single = image("vorschau.png", 2000, 1000);
        Ui.click(activity, "Vorschaubild wählen");
        // The preview-image button starts an activity for result with request code 41. The test
        // answers it with RESULT_OK and the PNG's URI, as a picker would.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(41, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(single));
        Ui.awaitText(activity, "Dein Vorschaubild");
        // The chosen URI is kept as its string form under media_uri.
        assertEquals(single.toString(), stored.getString("media_uri", null));
        Ui.click(activity, "Aus Vorschau entfernen");
        assertTrue(Ui.shows(activity, "Vorschaubild wählen"));
    }

    @Test
    public void savesTheDemoProfileShownOnTheStartPage() {
        Screen.tap(activity, "Profil");
        Ui.type(activity, "Betriebsname", "Imbiss Sonne");
        Ui.type(activity, "E-Mail", "sonne@example.invalid");
        Ui.click(activity, "In Vorschau speichern");
        assertEquals("Vorschaudaten gespeichert", ShadowToast.getTextOfLatestToast());
        assertEquals("Imbiss Sonne", stored.getString("company", null));
        assertEquals("sonne@example.invalid", stored.getString("email", null));
        // The start page reads the saved company name back from the preview data.
        Screen.tap(activity, "Start");
        assertTrue(Ui.shows(activity, "Imbiss Sonne"));
    }

    @Test
    public void showsAboutInDemoForm() {
        Screen.tap(activity, "Mehr");
        Screen.tap(activity, "Über diese Vorschau");
        assertTrue(Ui.shows(activity, "Tavolo für Android") && Ui.shows(activity, "native Vorschau"));
        assertTrue(Ui.shows(activity, "Bitte mit deinem Tavolo Konto anmelden."));
        assertFalse(Ui.shows(activity, "Dein Tavolo Konto"));
        // Both the activity's demoMode flag and the visible DEMO badge must be set.
        assertTrue(activity.demoMode && Ui.shows(activity, "DEMO"));
    }

    /** The style row that carries the AKTIV badge. */
    private String activeStyle() {
        // Reads the style name from child 1 of the badge's parent row, so the helper depends on
        // the row placing the name at index 1 next to the badge.
        TextView badge = Ui.find(Ui.root(activity), "AKTIV");
        return ((TextView) ((LinearLayout) badge.getParent()).getChildAt(1)).getText().toString();
    }


    /** A PNG served by MediaLibraryTest's test provider, its bytes through the resolver's streams. */
    private Uri image(String name, int width, int height) throws Exception {
        // Points the provider's static directory at this test's folder, then registers the
        // provider under the authority that the URIs use.
        MediaLibraryTest.Files.dir = folder.getRoot();
        Robolectric.setupContentProvider(MediaLibraryTest.Files.class, "com.qualetro.manager.testfiles");
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real PNG of the requested size is written, so decoding in the app sees the true
            // dimensions; PNG is lossless and ignores the quality argument.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://com.qualetro.manager.testfiles/" + name);
        // Each open of the URI through the resolver gets a new stream on the file. The checked
        // FileNotFoundException is wrapped, because the supplier cannot throw it.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (java.io.FileNotFoundException e) { throw new IllegalStateException(e); }
        });
        return uri;
    }

    /**
     * Depth-first search over the view tree. It returns true at the first ImageView whose
     * BitmapDrawable is 1000 px wide. For views that are not ViewGroups the loop condition fails
     * at once, so leaves end the recursion.
     */
    private static boolean previewShown(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() == 1000;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (previewShown(((android.view.ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
