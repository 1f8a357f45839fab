/*
 * End-to-end tests of MainActivity's workspace screens, run against a stub server that is
 * restarted before each test, so every test begins from the same seeded data and signed out. Each
 * test signs in through Screen, taps labels, and waits for text that only appears once a server
 * reply has been handled, then asserts on what is visible. menuDetail is the shared opening for
 * the category, product, price and image tests: it leaves the first restaurant's menu open with
 * the Pizza category selected. One test holds the activity's network executor with a latch to
 * check that a reply arriving late is dropped after the restaurant is switched.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The restaurant, menu, product, profile and QR jobs, signed in with the seeded account against a fresh stub. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceJobsTest {
    @Before
    public void freshServer() throws Exception {
        // Tests rename and add records, so without a restart the next test would see those changes
        // instead of the seed. The server is restarted first, then the session is cleared.
        StubServer.restart();
        AuthSessionClient.INSTANCE.clear();
    }

    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    @Test
    public void homeShowsTheAccountsRestaurants() throws Exception {
        MainActivity activity = Screen.signedIn();
        assertTrue(Screen.shows(activity, "Trattoria Sole"));
        // The seeded account has two restaurants, Trattoria Sole and Café Linde.
        assertTrue(Screen.shows(activity, "2 Restaurants in deinem Konto"));
    }

    @Test
    public void restaurantsAreAddedAndEdited() throws Exception {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Bestehende Betriebe");
        Screen.await(activity, "Café Linde");
        Screen.tap(activity, "Restaurant hinzufügen");
        Screen.tap(activity, "Speichern");
        // Typing an empty name after the refused save returns the field, so the test can read the
        // validation error set on it.
        EditText name = Screen.type(activity, "Restaurantname", "");
        assertEquals("Bitte einen Namen eingeben", String.valueOf(name.getError()));
        Screen.type(activity, "Restaurantname", "Osteria Mare");
        Screen.save(activity);
        Screen.await(activity, "Osteria Mare");
        Screen.tap(activity, "Restaurant bearbeiten");
        Screen.type(activity, "Restaurantname", "Trattoria Luna");
        Screen.save(activity);
        Screen.await(activity, "Trattoria Luna");
        // The edit applied to Trattoria Sole, so its old name must be gone from the list.
        assertFalse(Screen.shows(activity, "Trattoria Sole"));
    }

    @Test
    public void menusAreListedSwitchedAddedAndEdited() throws Exception {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Menüs, Kategorien und Produkte");
        Screen.await(activity, "Mittagstisch");
        assertTrue(Screen.shows(activity, "Abendkarte"));
        // Switched while Trattoria Sole's menus are still loading, the late reply is not shown for Café Linde.
        CountDownLatch held = new CountDownLatch(1);
        // A task that blocks until the latch opens is queued on the activity's network executor
        // before the refresh. The test relies on the refresh reply coming only after countDown, by
        // which point Café Linde is already picked.
        activity.network.execute(() -> { try { held.await(); } catch (InterruptedException ignored) { } });
        Screen.tap(activity, "Menüs aktualisieren");
        Screen.tap(activity, "Trattoria Sole · Wechseln");
        Screen.pick("Café Linde");
        held.countDown();
        Screen.await(activity, "Frühstück");
        // Abendkarte belongs to Trattoria Sole, so seeing it here would mean the stale reply was
        // shown.
        assertFalse(Screen.shows(activity, "Abendkarte"));
        Screen.tap(activity, "Menü hinzufügen");
        Screen.type(activity, "Menüname", "Brunch");
        Screen.type(activity, "Beschreibung", "Sonntags");
        Screen.save(activity);
        Screen.await(activity, "Sonntags");
        Screen.tap(activity, "Menü bearbeiten");
        Screen.type(activity, "Menüname", "Frühstück & Kaffee");
        // Tapping Aktiv turns the menu off, which is why the list then reads "Ausgeschaltet".
        Screen.tap(activity, "Aktiv");
        Screen.save(activity);
        Screen.await(activity, "Frühstück & Kaffee");
        assertTrue(Screen.shows(activity, "Ausgeschaltet"));
    }

    /**
     * Opens the first restaurant's menus, then the categories and products of the shown menu, and
     * waits until Pizza is the selected category.
     */
    private static MainActivity menuDetail() throws Exception {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Menüs, Kategorien und Produkte");
        Screen.await(activity, "Abendkarte");
        Screen.tap(activity, "Kategorien & Produkte");
        Screen.await(activity, "Pizza · Kategorie wechseln");
        return activity;
    }

    @Test
    public void categoriesAndProductsAreAddedEditedSwitchedAndSearched() throws Exception {
        MainActivity activity = menuDetail();
        Screen.tap(activity, "Kategorie hinzufügen");
        Screen.type(activity, "Kategoriename", "Salate");
        // Naming the first price "Schale" changes the product form's label to "Preis 1 (€) ·
        // Schale", which the later type calls must match exactly.
        Screen.type(activity, "Name für Preis 1", "Schale");
        Screen.save(activity);
        Screen.tap(activity, "Kategorie wechseln");
        Screen.pick("Salate");
        Screen.await(activity, "Salate · Kategorie wechseln");
        Screen.tap(activity, "Kategorie bearbeiten");
        Screen.type(activity, "Beschreibung", "Frisch vom Markt");
        Screen.save(activity);
        Screen.await(activity, "Frisch vom Markt");
        Screen.tap(activity, "Produkt hinzufügen");
        Screen.type(activity, "Produktname", "Insalata Mista");
        // The price is typed with a German comma and one decimal, and is shown as "Schale: 7,50".
        Screen.type(activity, "Preis 1 (€) · Schale", "7,5");
        Screen.save(activity);
        Screen.await(activity, "Insalata Mista");
        assertTrue(Screen.shows(activity, "Schale: 7,50"));
        Screen.tap(activity, "Produkt bearbeiten");
        Screen.type(activity, "Preis 1 (€) · Schale", "8");
        Screen.type(activity, "Preis 2 (€)", "11,9");
        Screen.save(activity);
        // The category names only its first price, so the second reads "Preis 2".
        Screen.await(activity, "Preis 2: 11,90");
        assertTrue(Screen.shows(activity, "Schale: 8,00"));

        Screen.tap(activity, "Salate · Kategorie wechseln");
        Screen.pick("Pizza");
        Screen.await(activity, "Pizza Margherita");
        Screen.tap(activity, "Produkt suchen");
        // "salami" matches Pizza Salami and not Pizza Margherita, and the result replaces the
        // list.
        Screen.field(activity).setText("salami");
        Screen.tap(activity, "Suchen");
        assertTrue(Screen.shows(activity, "Pizza Salami"));
        assertFalse(Screen.shows(activity, "Pizza Margherita"));
        // The search button now shows the current term; tapping it reopens the search for a new
        // term.
        Screen.tap(activity, "Suche: salami");
        Screen.field(activity).setText("10");
        Screen.tap(activity, "Suchen");
        assertTrue(Screen.shows(activity, "Pizza Margherita"));
        assertFalse(Screen.shows(activity, "Pizza Salami"));
    }

    @Test
    public void thePricePopupSavesOneChangedPrice() throws Exception {
        MainActivity activity = menuDetail();
        Screen.tap(activity, "Groß: 11,50");
        assertTrue(Screen.shows(activity, "Preis ändern · Pizza Margherita"));
        Screen.tap(activity, "Schrittweite wählen");
        // With a step of 0,50, starting from 11,50: up gives 12,00, up gives 12,50, down gives
        // 12,00.
        Screen.pick("0,50");
        Screen.tap(activity, "▲ Hoch");
        Screen.tap(activity, "▲ Hoch");
        Screen.tap(activity, "▼ Runter");
        Screen.await(activity, "12,00");
        Screen.save(activity);
        Screen.await(activity, "Groß: 12,00");
        // The small price stays at 8,50, so only the edited price was saved.
        assertTrue(Screen.shows(activity, "Klein: 8,50"));
    }

    @Test
    public void aProductImageIsChosenFromTheGalleryAndItsThumbnailShows() throws Exception {
        MainActivity activity = menuDetail();
        Screen.tap(activity, "Produkt bearbeiten");
        assertTrue(Screen.shows(activity, "Noch kein Produktbild"));
        // The form only reports that there is no image yet, so it is closed and the product's
        // image view is tapped instead.
        Screen.dialog().dismiss();
        Screen.image(Screen.top(activity), "Produktbild wählen · Pizza Margherita").performClick();
        Screen.await(activity, "Systemalbum · gemeinsame Produktbilder");
        Screen.loaded(activity, "Pizza Tomate", 240);
        // The first page of the album stops before Limonade; "Weitere Bilder" appends the next
        // page and keeps Pizza Tomate.
        assertFalse(Screen.shows(activity, "Limonade"));
        Screen.tap(activity, "Weitere Bilder");
        Screen.await(activity, "Limonade");
        assertTrue(Screen.shows(activity, "Pizza Tomate"));
        Screen.tap(activity, "Kategorie auswählen");
        Screen.pick("Desserts");
        Screen.await(activity, "Panna Cotta");
        // The category filter replaces the list with Desserts, so the pizza image is gone.
        assertFalse(Screen.shows(activity, "Pizza Tomate"));
        Screen.field(activity).setText("cotta");
        Screen.tap(activity, "Suchen");
        // Both conditions are checked together, because the search reply arrives asynchronously
        // and the list can briefly show the old entries.
        Ui.await("search", () -> !Screen.shows(activity, "Tiramisu") && Screen.shows(activity, "Panna Cotta"));
        Screen.tap(activity, "Eigene Bilder");
        Screen.await(activity, "Eigene Bilder · dein Konto");
        Screen.tap(activity, "Systemalbum");
        // After switching to the account's own images and back, the system album shows Panna Cotta
        // again, and it can be picked.
        Screen.await(activity, "Panna Cotta");
        Screen.tap(activity, "Panna Cotta");
        Screen.await(activity, "Panna Cotta für „Pizza Margherita“ verwenden?");
        Screen.tap(activity, "Übernehmen");
        Bitmap thumbnail = Screen.loaded(activity, "Produktbild wählen · Pizza Margherita", 240);
        // The thumbnail of the chosen image that replaces the product's image view is 240 pixels
        // high.
        assertEquals(240, thumbnail.getHeight());
        Screen.tap(activity, "Produkt bearbeiten");
        assertTrue(Screen.shows(activity, "Produktbild hinterlegt"));
    }

    @Test
    public void profileShowsLicencesAndSavesContactData() throws Exception {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Mehr");
        Screen.tap(activity, "Kontaktinformationen und Lizenzen");
        Screen.await(activity, "Maria Berger");
        assertTrue(Screen.shows(activity, "wirt@restaurant.example"));
        assertTrue(Screen.shows(activity, "Menü Premium"));
        assertTrue(Screen.shows(activity, "Status: aktiv · Zahlung: Bezahlt"));
        assertTrue(Screen.shows(activity, "Status: abgelaufen · Zahlung: Offen"));
        assertTrue(Screen.shows(activity, "Ende: 30.06.2027"));
        assertTrue(Screen.shows(activity, "Ende: 31.01.2026"));
        // The remaining-time text is worked out against today's date, so the expected text is
        // built the same way instead of being fixed, and the test does not depend on the day it
        // runs.
        assertTrue(Screen.shows(activity, LicenseExpiry.describe("2027-06-30", LicenseExpiry.today()).text));
        assertTrue(Screen.shows(activity, "Ende: Noch nicht aktiviert"));
        assertTrue(Screen.shows(activity, "Keine gültige Laufzeit hinterlegt"));
        assertTrue(Screen.shows(activity, LicenseExpiry.describe("2026-01-31", LicenseExpiry.today()).text));
        Screen.tap(activity, "Kontaktdaten bearbeiten");
        Screen.type(activity, "Vorname", "Marie");
        Screen.type(activity, "Telefon", "030 7654321");
        Screen.save(activity);
        Screen.await(activity, "Marie Berger");
        Screen.tap(activity, "Kontaktdaten bearbeiten");
        // Reopening the form after the save shows that the phone number came back from the server,
        // not just from the screen.
        assertEquals("030 7654321", Screen.field(activity, "Telefon").getText().toString());
    }

    @Test
    public void qrPageShowsTheServersCodeTheLinkAndSharesIt() throws Exception {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Mehr");
        Screen.tap(activity, "Speisekarte öffnen und teilen");
        String url = "https://qualetro.com/public_menu.php?restaurant=1";
        Screen.await(activity, url);
        Bitmap code = Screen.loaded(activity, "Menü-QR für Trattoria Sole", 400);
        // The QR image shown is the server's code, and decoding it must give exactly the public
        // menu address.
        assertEquals(url, Screen.qrText(code));
        Screen.tap(activity, "Menü-Link teilen");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the address as its
        // text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
