/*
 * Tests MainActivity's displays and device-setup screens against a freshly restarted StubServer
 * with a signed-in session, and checks NativeDeviceUi.pairToken's input parsing directly.
 * displays() and html() are shared with DisplayEditorTest, and awaitDialog() polls the latest
 * dialog. Dialog checks cover both the local refusals before sending and the stub's own replies.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Displays list, display edit, connection code, scene schedule and device setup against the stub. */
@RunWith(RobolectricTestRunner.class)
public class DisplaysTest {
    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    @Before
    public void signedIn() throws Exception {
        // Restarted for each test, as several tests change displays on the stub.
        StubServer.restart();
        AuthSessionClient.INSTANCE.clear();
        AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
    }

    static MainActivity displays() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Routes to the displays screen and waits for its refresh button, which marks the loaded
        // page.
        activity.go("displays");
        Ui.awaitText(activity, "Displays aktualisieren");
        return activity;
    }

    static String html(View root) {
        WebView web = Ui.find(root, WebView.class);
        // Returns "" when there is no WebView or no loadDataWithBaseURL call yet, so callers can
        // use contains() without null checks.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static void awaitDialog(String text) {
        // getLatestDialog is null before any dialog opens, so the check guards for null, then
        // requires the dialog to show the text inside its own window.
        Ui.await("dialog with \"" + text + "\"", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
    }

    @Test
    public void listsDisplaysEditsOneAndShowsItsConnectionCode() {
        MainActivity activity = displays();
        // Three displays over two pages: signal, licence date, preview placeholder.
        Ui.awaitText(activity, "Lager-TV");
        assertTrue(Ui.shows(activity, "VERBUNDEN"));
        assertTrue(Ui.shows(activity, "KEIN AKTUELLES SIGNAL"));
        assertTrue(Ui.shows(activity, "Display-Freigabe bis 30.06.2027"));
        assertTrue(Ui.shows(activity, "Keine aktive Display-Laufzeit hinterlegt"));
        assertTrue(Ui.shows(activity, "1920 × 1080 px · Querformat"));
        // The preview placeholder stays while the saved scene's page (display_preview) renders.
        assertTrue(Ui.shows(activity, "Gespeicherte Ansicht wird geladen"));
        // The saved-scene page renders asynchronously, so its HTML is polled for until it contains
        // the expected text.
        Ui.await("saved scene page", () -> html(activity.getWindow().getDecorView()).contains("Heute: Pizza Margherita"));

        Ui.click(activity, "Display bearbeiten");
        Ui.type(activity, "Displayname", "Theke am Eingang");
        Ui.type(activity, "Beschreibung", "Neuer Platz");
        Ui.click(activity, "Speichern");
        Ui.awaitText(activity, "Theke am Eingang");

        Ui.click(activity, "Verbindungscode anzeigen");
        awaitDialog("Verbindungscode: TK4-82QX");
        Ui.click(activity, "Kopieren");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts only the code on the clipboard, without the label text.
        assertEquals("TK4-82QX", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Verbindungscode kopiert", ShadowToast.getTextOfLatestToast());
    }

    static MainActivity sceneDialog() {
        MainActivity activity = displays();
        Ui.click(activity, "Design, Inhalte & Zeitplan");
        Ui.awaitText(activity, "Szene bearbeiten");
        Ui.click(activity, "Szene bearbeiten");
        awaitDialog("TV-Szene bearbeiten");
        return activity;
    }

    @Test
    public void editsASceneScheduleWithTheDialogChecks() {
        MainActivity activity = sceneDialog();
        EditText duration = Ui.type(activity, "Anzeigedauer in Sekunden", "2");
        Ui.click(activity, "Speichern");
        // 2 is refused locally with a field error before anything is sent.
        assertEquals("3 bis 3600 Sekunden", String.valueOf(duration.getError()));
        Ui.type(activity, "Szenenname", "Mittagstisch");
        Ui.type(activity, "Anzeigedauer in Sekunden", "25");
        Ui.type(activity, "Beginn (HH:MM)", "11:30");
        Ui.type(activity, "Hintergrundfarbe (#RRGGBB)", "#223344");
        ((CheckBox) Ui.find(Ui.root(activity), "Samstag")).setChecked(true);
        Ui.click(activity, "Speichern");
        // The summary shows the new 25 seconds and 11:30 start, with the 15:00 end unchanged.
        Ui.awaitText(activity, "Aktiv · 25 Sekunden · 11:30–15:00");
        assertTrue(Ui.shows(activity, "Mittagstisch"));

        // The reloaded scene carries every saved value.
        Ui.click(activity, "Szene bearbeiten");
        awaitDialog("TV-Szene bearbeiten");
        View dialog = Ui.root(activity);
        assertEquals("#223344", Screen.field(activity, "Hintergrundfarbe (#RRGGBB)").getText().toString());
        assertTrue(((CheckBox) Ui.find(dialog, "Samstag")).isChecked());
        assertFalse(((CheckBox) Ui.find(dialog, "Sonntag")).isChecked());
    }

    @Test
    public void sceneDialogRefusesBadValuesBeforeSending() {
        MainActivity activity = sceneDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each row holds a field label, an input and the expected error text. Examples: "7:30"
        // lacks the two-digit hour, "24:00" is past 23:59, and "#22334" has only five hex digits.
        String[][] cases = {
            {"Szenenname", " ", "Szenennamen eingeben"},
            {"Anzeigedauer in Sekunden", "3601", "3 bis 3600 Sekunden"},
            {"Anzeigedauer in Sekunden", "", "Gültige Dauer eingeben"},
            {"Beginn (HH:MM)", "7:30", "HH:MM eingeben"},
            {"Ende (HH:MM)", "24:00", "HH:MM eingeben"},
            {"Hintergrundfarbe (#RRGGBB)", "#22334", "Farbwert wie #046c31 eingeben"},
        };
        for (String[] check : cases) {
            EditText field = Screen.field(activity, check[0]);
            // Kept so that the field can be restored, leaving only one bad value in the form per
            // case.
            String before = field.getText().toString();
            field.setText(check[1]);
            // Clearing the old error ensures that the assertion sees an error produced by this
            // click.
            field.setError(null);
            Ui.click(activity, "Speichern");
            assertEquals(check[0], check[2], String.valueOf(field.getError()));
            assertTrue(dialog.isShowing());
            field.setText(before);
        }
        // Unchecking Monday to Friday is expected to leave no weekday checked, which is refused
        // with a toast rather than a field error.
        for (String day : new String[]{"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag"}) ((CheckBox) Ui.find(Ui.root(activity), day)).setChecked(false);
        Ui.click(activity, "Speichern");
        assertEquals("Mindestens einen Wochentag auswählen", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void createsPairsAndRefusesLicenceActivation() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.go("device_setup");
        Ui.awaitText(activity, "TV verbinden");
        Ui.click(activity, "Display hinzufügen");
        awaitDialog("Bildformat");
        Ui.type(activity, "Displayname", "Terrasse");
        // Creating a display shows a confirmation first; the new name then appears on the page.
        Ui.click(activity, "Übernehmen");
        awaitDialog("„Terrasse“ wurde angelegt");
        Ui.click(activity, "Verstanden");
        Ui.awaitText(activity, "Terrasse");

        activity.go("device_setup");
        Ui.awaitText(activity, "TV verbinden");
        Ui.click(activity, "TV verbinden");
        awaitDialog("Verbindungslink oder Token vom TV");
        // The 32-character lowercase token has the accepted shape, yet the stub answers with an
        // invalid-code dialog, not pairToken's local format message.
        Ui.type(activity, "Verbindungslink oder Token vom TV", "ffffffffffffffffffffffffffffffff");
        Ui.click(activity, "Übernehmen");
        awaitDialog("Dieser Verbindungscode ist ungültig");
        // A signage link with a token pairs the TV, and the reply names the display "Theke".
        Ui.type(activity, "Verbindungslink oder Token vom TV", "https://signage.example/pair?token=5f2c9a7e1b3d4c6f8a0e2b4d6f8a1c3e");
        Ui.click(activity, "Übernehmen");
        awaitDialog("zeigt jetzt „Theke“");
        Ui.click(activity, "Verstanden");

        activity.go("device_setup");
        Ui.awaitText(activity, "Vorhandenes Display aktivieren");
        Ui.click(activity, "Vorhandenes Display aktivieren");
        awaitDialog("TV-Display Jahreslizenz");
        Ui.click(activity, "Übernehmen");
        // Activating a licence is refused, because no licence is assigned.
        awaitDialog("Es wurde keine Lizenz zugeordnet.");
    }

    @Test
    public void pairTokenTakesABareTokenOrASignageLink() throws Exception {
        String token = "5f2c9a7e1b3d4c6f8a0e2b4d6f8a1c3e";
        // Surrounding whitespace is trimmed, and from an https signage link only the token
        // parameter is taken, even with other parameters present.
        assertEquals(token, NativeDeviceUi.pairToken("  " + token + "\n"));
        assertEquals(token, NativeDeviceUi.pairToken("https://signage.example/tv/pair?code=1&token=" + token));
        // Refused inputs: uppercase, 31 characters, an http link, another host, 33 characters and
        // an empty string. Each must throw IllegalArgumentException with the same message; fail()
        // throws AssertionError, which the catch does not swallow.
        for (String bad : new String[]{token.toUpperCase(), token.substring(1), "http://signage.example/?token=" + token,
                "https://evil.example/?token=" + token, "https://signage.example/?token=" + token + "0", ""}) {
            try {
                NativeDeviceUi.pairToken(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("Bitte den aktuellen Verbindungslink oder Token vom TV eingeben.", expected.getMessage());
            }
        }
    }
}
