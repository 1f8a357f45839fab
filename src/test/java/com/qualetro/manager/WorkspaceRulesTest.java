/*
 * Tests of three rules behind the workspace forms. changeElsewhere saves through a second
 * WorkspaceClient that shares the signed-in session, which outdates the revision an open form
 * still holds. The stale save must be refused with the form kept open. Price popup steps must stay
 * between zero and the largest allowed price, and typed prices must have at most eight digits and
 * two decimals. The stub server is restarted and the session cleared before each test.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the workspace jobs rest on: stale revisions, the price popup's step bounds and the product price check. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceRulesTest {
    @Before
    public void freshServer() throws Exception {
        StubServer.restart();
        AuthSessionClient.INSTANCE.clear();
    }

    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    /** Saves a change as another device would, with its own workspace client. */
    private static void changeElsewhere(String action, JSONObject request) throws Exception {
        // The second client uses the same signed-in session as the app but keeps its own state,
        // acting as another device.
        WorkspaceClient other = new WorkspaceClient(AuthSessionClient.INSTANCE);
        other.get("profile");
        other.save(action, request);
    }

    @Test
    public void aStaleRevisionIsRefusedAndShownInTheOpenForm() throws Exception {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Bestehende Betriebe");
        Screen.tap(activity, "Restaurant bearbeiten");
        // The form was opened before this save, so after it the revision the form holds no longer
        // matches the server's.
        changeElsewhere("restaurant_save", new JSONObject().put("id", 1).put("revision", "1")
                .put("changes", new JSONObject().put("name", "Trattoria Sole am Markt")));
        Screen.type(activity, "Restaurantname", "Trattoria Nuova");
        Screen.tap(activity, "Speichern");
        // workspaceLoading drops once the refused save's reply has been handled.
        Ui.await("refused", () -> !activity.workspaceLoading);
        AlertDialog form = (AlertDialog) Screen.dialog();
        assertTrue(form.isShowing());
        String message = "Dieser Eintrag wurde inzwischen geändert. Bitte die Ansicht neu laden und erneut speichern.";
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.find(activity.getWindow().getDecorView(), message) != null);
        // The form stays open with its save button enabled again, and the refusal shows both as a
        // toast and as text in the activity's window.
        assertTrue(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        Screen.tap(activity, "Abbrechen");
        // After a refresh, the other device's name is listed. Editing from there uses the new
        // revision, so the same rename then succeeds.
        Screen.tap(activity, "Restaurants aktualisieren");
        Screen.await(activity, "Trattoria Sole am Markt");
        Screen.tap(activity, "Restaurant bearbeiten");
        Screen.type(activity, "Restaurantname", "Trattoria Nuova");
        Screen.save(activity);
        Screen.await(activity, "Trattoria Nuova");
    }

    @Test
    public void thePricePopupStepsStayWithinZeroAndTheLargestPrice() throws Exception {
        // Logging in directly lets changeElsewhere raise price 2 of product 1 before the app signs
        // in and loads the list.
        AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
        // 99999999.99 is the largest value allowed by the eight-digit, two-decimal rule tested
        // below.
        changeElsewhere("item_save", new JSONObject().put("id", 1).put("revision", "1")
                .put("changes", new JSONObject().put("item_price2", "99999999.99")));
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Menüs, Kategorien und Produkte");
        Screen.tap(activity, "Kategorien & Produkte");
        Screen.await(activity, "Klein: 8,50");
        Screen.tap(activity, "Klein: 8,50");
        AlertDialog popup = activity.management.pricePopup.dialog;
        // Before a step width is picked, neither arrow nor save is enabled.
        assertFalse(Screen.enabled(activity, "▼ Runter"));
        assertFalse(Screen.enabled(activity, "▲ Hoch"));
        assertFalse(popup.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        Screen.tap(activity, "Schrittweite wählen");
        Screen.pick("1,00");
        assertTrue(Screen.enabled(activity, "▲ Hoch"));
        // 8,50 minus eight steps of 1,00 gives 0,50. One more step would go below zero, so down is
        // disabled and the changed value can be saved.
        for (int i = 0; i < 8; i++) Screen.tap(activity, "▼ Runter");
        assertTrue(Screen.shows(activity, "0,50"));
        assertFalse(Screen.enabled(activity, "▼ Runter"));
        assertTrue(popup.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        Screen.tap(activity, "Abbrechen");
        Screen.tap(activity, "Groß: 99.999.999,99");
        // The popup for the largest price also shows a step of 1,00.
        assertTrue(Screen.shows(activity, "Schrittweite: 1,00"));
        // Up is disabled at 99.999.999,99 because one step would exceed it. After one step down,
        // up is enabled, and it is disabled again once back at the top.
        assertFalse(Screen.enabled(activity, "▲ Hoch"));
        Screen.tap(activity, "▼ Runter");
        assertTrue(Screen.enabled(activity, "▲ Hoch"));
        Screen.tap(activity, "▲ Hoch");
        assertFalse(Screen.enabled(activity, "▲ Hoch"));
    }

    @Test
    public void productPricesNeedAtMostEightDigitsAndTwoDecimals() throws Exception {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Menüs, Kategorien und Produkte");
        Screen.tap(activity, "Kategorien & Produkte");
        Screen.await(activity, "Klein: 8,50");
        Screen.tap(activity, "Produkt bearbeiten");
        // Refused inputs: a leading zero, three decimals, nine digits, a currency sign, and an
        // empty field.
        for (String wrong : new String[]{"012", "8,555", "123456789", "8,5€", ""}) {
            // Resetting first makes the latest toast belong to this attempt, not the previous one.
            ShadowToast.reset();
            EditText price = Screen.type(activity, "Preis 1 (€) · Klein", wrong);
            Screen.tap(activity, "Speichern");
            assertEquals(wrong, "Bitte die Preise prüfen.", ShadowToast.getTextOfLatestToast());
            assertEquals("Preis mit bis zu zwei Nachkommastellen", String.valueOf(price.getError()));
            // A refused price starts no server request.
            assertFalse(activity.workspaceLoading);
        }
        // Eight integer digits and one decimal are accepted and shown as 99.999.999,90.
        Screen.type(activity, "Preis 1 (€) · Klein", "99999999,9");
        Screen.save(activity);
        Screen.await(activity, "Klein: 99.999.999,90");
    }
}
