/*
 * Drives NativeDisplayEditorActivity against StubServer. Each test restarts the stub, signs in and
 * opens the editor through editor(), which captures the intent that MainActivity started and
 * builds the editor activity from it. The editor answers asynchronously, so every click that
 * reaches the server goes through edit() or is followed by settle(), which polls until neither the
 * loading nor the saving text shows. stage() returns the HTML last loaded into the editor's
 * WebView, so content assertions check what the preview renders. fixtureTransport is a static
 * hook, and the test that sets it resets it in a finally block.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The display editor (NativeDisplayEditorActivity) against the stub's display_editor and display_edit. */
@RunWith(RobolectricTestRunner.class)
public class DisplayEditorTest {
    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    @Before
    public void signedIn() throws Exception {
        // Restarted before every test rather than once per class, as tests here save edits to the
        // stub.
        StubServer.restart();
        AuthSessionClient.INSTANCE.clear();
        AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
    }

    /** Opens the editor from the first display's design page with the given button. */
    static NativeDisplayEditorActivity editor(String button) {
        MainActivity main = DisplaysTest.displays();
        Ui.click(main, "Design, Inhalte & Zeitplan");
        Ui.awaitText(main, button);
        Ui.click(main, button);
        // The started intent is only recorded, so the editor is built from it explicitly; setup()
        // runs the activity through create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivity();
        NativeDisplayEditorActivity editor = Robolectric.buildActivity(NativeDisplayEditorActivity.class, intent).setup().get();
        settle(editor);
        return editor;
    }

    static void settle(NativeDisplayEditorActivity editor) {
        // Returns once both progress texts are gone, whether the request succeeded or showed an
        // error.
        Ui.await("editor reply", () -> !Ui.shows(editor, "werden geladen …") && !Ui.shows(editor, "werden gespeichert …"));
    }

    /**
     * Yields "" when no WebView exists or nothing has been loaded yet, so contains() checks simply
     * fail instead of throwing.
     */
    static String stage(NativeDisplayEditorActivity editor) { return DisplaysTest.html(editor.getWindow().getDecorView()); }

    /** Picks an entry of the latest list dialog. */
    static void pick(String label) {
        // Matches entries by their String.valueOf text and clicks through performItemClick with
        // the entry's own view. A missing label throws AssertionError, so a renamed entry fails
        // the test loudly.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                Ui.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Clicks an editor control and waits for the server's reply. */
    static void edit(NativeDisplayEditorActivity editor, String button) {
        Ui.click(editor, button);
        settle(editor);
    }

    static void editText(NativeDisplayEditorActivity editor, String block, String text) {
        // Always selects the "Rechts" area first, so block labels such as "1. Text" refer to that
        // area's blocks.
        Ui.click(editor, "Bereich wählen");
        pick("Rechts");
        Ui.click(editor, block);
        Ui.click(editor, "Element bearbeiten");
        Ui.type(editor, "Text", text);
        edit(editor, "Vorschau aktualisieren");
    }

    @Test
    public void previewsSavesReloadsAndDiscards() {
        NativeDisplayEditorActivity editor = editor("Darstellung · Elemente gestalten");
        assertTrue(Ui.shows(editor, "Darstellung · Theke"));
        assertTrue(stage(editor).contains("Heute: Pizza Margherita"));
        TextView save = Ui.find(Ui.root(editor), "Auf Tafelfix speichern");
        // Saving stays disabled until there is an unsaved preview; it turns on after the edit and
        // off again after saving.
        assertFalse(save.isEnabled());

        editText(editor, "1. Text", "Frische Pasta");
        assertTrue(Ui.shows(editor, "Vorschau deiner Änderungen"));
        assertTrue(stage(editor).contains("Frische Pasta"));
        assertTrue(save.isEnabled());
        edit(editor, "Auf Tafelfix speichern");
        assertTrue(Ui.shows(editor, "Gespeicherte Ansicht ·"));
        assertFalse(save.isEnabled());

        // With nothing unsaved, discarding keeps the text that was just saved.
        edit(editor, "Änderungen verwerfen");
        assertTrue(stage(editor).contains("Frische Pasta"));

        editText(editor, "1. Text", "Nur Vorschau");
        assertTrue(stage(editor).contains("Nur Vorschau"));
        // With an unsaved preview, discarding waits for "Übernehmen", after which the stage
        // returns to the saved text.
        Ui.click(editor, "Änderungen verwerfen");
        edit(editor, "Übernehmen");
        assertTrue(Ui.shows(editor, "Gespeicherte Ansicht ·"));
        assertTrue(stage(editor).contains("Frische Pasta"));
        assertFalse(stage(editor).contains("Nur Vorschau"));
    }

    @Test
    public void addsMovesAndDeletesScenesAndBlocks() {
        NativeDisplayEditorActivity editor = editor("Szenen & Inhalte planen");
        edit(editor, "Neue Szene");
        Ui.click(editor, "Bereich wählen");
        pick("Rechts");
        edit(editor, "Element hinzufügen");
        Ui.click(editor, "3. Text");
        Ui.click(editor, "Element verschieben");
        // The added block is "3. Text"; moving it to position 1 makes the former first block "2.
        // Text", and deleting that removes the block that showed "Heute: Pizza".
        pick("Position 1");
        settle(editor);
        Ui.click(editor, "2. Text");
        Ui.click(editor, "Element löschen");
        edit(editor, "Übernehmen");
        assertTrue(stage(editor).contains("Neues Element"));
        assertFalse(stage(editor).contains("Heute: Pizza"));

        // The scene is moved to position 2, "Szene 3" is switched to and deleted, and the result
        // is saved.
        Ui.click(editor, "Szene verschieben");
        pick("Position 2");
        settle(editor);
        Ui.click(editor, "Szene wechseln");
        pick("Szene 3");
        settle(editor);
        Ui.click(editor, "Szene löschen");
        edit(editor, "Übernehmen");
        edit(editor, "Auf Tafelfix speichern");
        assertTrue(Ui.shows(editor, "Mittag · Gesamtansicht"));

        MainActivity main = DisplaysTest.displays();
        Ui.click(main, "Design, Inhalte & Zeitplan");
        Ui.awaitText(main, "Szene bearbeiten");
        // Joining all texts with "|" lets "|Abend|" match a whole text view only, so the index
        // comparison checks that Abend is listed before Mittag.
        String page = Ui.texts(main.getWindow().getDecorView()).stream().map(view -> view.getText().toString()).reduce("", (a, b) -> a + "|" + b);
        assertTrue(page, page.contains("|Abend|") && page.indexOf("|Abend|") < page.indexOf("|Mittag|") && !page.contains("Szene 3"));
    }

    @Test
    public void refusedPreviewRollsBackOnlyItsOperation() {
        NativeDisplayEditorActivity editor = editor("Szenen & Inhalte planen");
        editText(editor, "1. Text", "Erste Änderung");
        // Returns to the whole view before opening the scene settings.
        Ui.click(editor, "Gesamtansicht");
        Ui.click(editor, "Szene, Zeiten & Hintergrund");
        pick("Allgemein");
        // 2 lies below the range the refusal names, 3 to 3600.
        Ui.type(editor, "Anzeigedauer in Sekunden", "2");
        edit(editor, "Vorschau aktualisieren");
        assertTrue(Ui.shows(editor, "Anzeigedauer in Sekunden: erlaubt sind 3 bis 3600."));
        // Only the refused operation was dropped: the next edit previews and saves with the first.
        Ui.click(editor, "Szene, Zeiten & Hintergrund");
        pick("Allgemein");
        Ui.type(editor, "Anzeigedauer in Sekunden", "45");
        edit(editor, "Vorschau aktualisieren");
        assertTrue(Ui.shows(editor, "Vorschau deiner Änderungen"));
        edit(editor, "Auf Tafelfix speichern");
        assertTrue(Ui.shows(editor, "Gespeicherte Ansicht ·"));
        assertTrue(stage(editor).contains("Erste Änderung"));

        MainActivity main = DisplaysTest.displays();
        Ui.click(main, "Design, Inhalte & Zeitplan");
        // The saved 45 seconds shows on the design page's schedule line.
        Ui.awaitText(main, "Aktiv · 45 Sekunden · 11:00–15:00");
    }

    @Test
    public void staleRevisionIsRefused() {
        // Both editors load the same display. After the first saves, the second's preview is
        // refused as out of date, and discarding loads the first device's saved text.
        NativeDisplayEditorActivity first = editor("Darstellung · Elemente gestalten");
        NativeDisplayEditorActivity second = editor("Darstellung · Elemente gestalten");
        editText(first, "1. Text", "Vom ersten Gerät");
        edit(first, "Auf Tafelfix speichern");
        editText(second, "1. Text", "Vom zweiten Gerät");
        assertTrue(Ui.shows(second, "„Theke“ wurde inzwischen geändert. Bitte die Ansicht neu laden."));
        assertFalse(stage(second).contains("Vom zweiten Gerät"));
        edit(second, "Änderungen verwerfen");
        assertTrue(stage(second).contains("Vom ersten Gerät"));
    }

    /** Finishes the stage's page load and answers its measuring script with the geometry the page reports. */
    static void measure(WebView web, String geometry) {
        // Robolectric's WebView loads no page, so the client's onPageFinished is called by hand.
        // Then the main looper is advanced by 700 ms, so that the editor's measuring script has
        // been evaluated.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://signage.example/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // evaluateJavascript hands results back JSON-encoded, so the geometry string is passed in
        // quoted, as a script's string result would arrive.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(geometry));
        Ui.idle();
    }

    @Test
    public void measuredSceneGetsAreaTargetsAndTheWholeViewZoomsOut() {
        NativeDisplayEditorActivity editor = editor("Darstellung · Elemente gestalten");
        WebView web = Ui.find(editor.getWindow().getDecorView(), WebView.class);
        View canvas = (View) web.getParent();
        // A video file named with brackets, a heading area with neither id nor data-wm-area, and the right area.
        measure(web, "{\"videos\":[{\"url\":\"https://signage.example/media/werbung[1].mp4\",\"x\":0,\"y\":0,\"w\":0.5,\"h\":0.5}],"
                + "\"areas\":[{\"key\":\"\",\"x\":0,\"y\":0,\"w\":0.5,\"h\":0.2},{\"key\":\"two_right\",\"x\":0.5,\"y\":0.2,\"w\":0.5,\"h\":0.8}]}");
        assertEquals(1f, canvas.getScaleX(), 0f);
        ArrayList<View> targets = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(targets, "Bereich two_right bearbeiten", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, targets.size());
        targets.get(0).performClick();
        Ui.idle();
        // Tapping the area target zooms the canvas to 1.25; "Gesamtansicht" sets it back to 1.
        assertEquals(1.25f, canvas.getScaleX(), 0f);
        Ui.click(editor, "Gesamtansicht");
        assertEquals(1f, canvas.getScaleX(), 0f);
    }

    @Test
    public void failedReloadWithoutTextAndNewSignInLeaveNoStalledEditor() throws Exception {
        // Replaces the static transport so that every request fails with IOException; the finally
        // block clears it again, or it would affect later tests.
        NativeDisplayEditorActivity.fixtureTransport = (uri, body, requestHeaders, csrf) -> { throw new IOException(); };
        try {
            NativeDisplayEditorActivity editor = editor("Darstellung · Elemente gestalten");
            assertTrue(Ui.shows(editor, "Die Anfrage konnte nicht abgeschlossen werden."));
            // Signing in again while the reload is still running closes the editor of the old session.
            Ui.find(Ui.root(editor), "Gespeicherte Daten erneut laden").performClick();
            AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
            Ui.await("editor closed", editor::isFinishing);
        } finally {
            NativeDisplayEditorActivity.fixtureTransport = null;
        }
    }
}
