package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    @BeforeClass
    public static void server() throws Exception { StubServer.restart(); }

    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    @Before
    public void signedOut() { AuthSessionClient.INSTANCE.clear(); }

    /** Needs the restaurants and restaurant_save actions of the workspace stand-in; a high-density phone, where the map's tiles are scaled. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxxhdpi")
    public void restaurantFormFindsTheAddressAndSavesIt() throws Exception {
        AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebToolsTest.press(activity, "Mehr");
        WebToolsTest.press(activity, "Restaurants");
        Ui.awaitText(activity, "Restaurant hinzufügen");
        WebToolsTest.press(activity, "Restaurant hinzufügen");
        Ui.type(activity, "Restaurantname", "Kiezküche");
        WebToolsTest.press(activity, "Adresse");
        Ui.type(activity, "Straße und Hausnummer", "Hauptstraße 7");
        Ui.type(activity, "Land", "");
        // A place of two letters without a postcode is too short; two digits of a postcode alone are searched.
        Ui.type(activity, "Ort", "Be").onEditorAction(EditorInfo.IME_ACTION_DONE);
        Ui.awaitText(activity, "Bitte Straße und Ort oder Postleitzahl eingeben.");
        Ui.type(activity, "Ort", "");
        Ui.type(activity, "Postleitzahl", "10").onEditorAction(EditorInfo.IME_ACTION_DONE);
        Ui.awaitText(activity, "Keine passende Adresse gefunden.");
        Ui.type(activity, "Postleitzahl", "10827");
        Ui.type(activity, "Ort", "Berlin").onEditorAction(EditorInfo.IME_ACTION_DONE);
        Ui.awaitText(activity, "Bitte den passenden Treffer wählen");
        assertTrue(Ui.shows(activity, "Hauptstraße 7, 10115 Berlin, Berlin, Deutschland"));
        Ui.click(activity, "Hauptstraße 7, 10827 Berlin, Berlin, Deutschland");
        assertEquals("Deutschland", Screen.field(activity, "Land").getText().toString());
        assertEquals("Berlin", Screen.field(activity, "Bundesland / Region").getText().toString());
        showMap(activity);
        WebToolsTest.press(activity, "Speichern");
        Ui.await("saved", () -> !ShadowDialog.getLatestDialog().isShowing());
        Ui.awaitText(activity, "Kiezküche");
        assertTrue(Ui.shows(activity, "10827 Berlin"));
        // Reopened, the form shows the chosen position, and the map loads its (now cached) tiles again.
        android.widget.TextView edit = null;
        for (android.widget.TextView view : Ui.texts(Ui.root(activity))) if (view.getText().toString().equals("Restaurant bearbeiten")) edit = view;
        edit.performClick();
        WebToolsTest.press(activity, "Adresse");
        Ui.awaitText(activity, "Gespeicherte Kartenposition. Bitte die Lage prüfen.");
        showMap(activity);
        JSONArray restaurants = activity.workspace.get("restaurants").getJSONArray("restaurants");
        JSONObject saved = restaurants.getJSONObject(restaurants.length() - 1);
        assertEquals("Hauptstraße 7, 10827 Berlin, Berlin, Deutschland", saved.getString("formatted_address"));
        assertEquals(52.5, saved.getDouble("latitude"), 0.1);
    }

    /** Scrolled into view and drawn as a frame would (Robolectric draws no frames itself), the map loads its tiles. */
    private static void showMap(MainActivity activity) throws IOException {
        AddressMap.NativeMap map = Ui.find(Ui.root(activity), AddressMap.NativeMap.class);
        map.requestRectangleOnScreen(new android.graphics.Rect(0, 0, map.getWidth(), map.getHeight()), true);
        Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(shot));
        Ui.awaitText(activity, "Karte geladen. Bitte die markierte Position prüfen.");
        map.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/address-map.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        assertEquals(0xFFB12222, shot.getPixel(map.getWidth() / 2, map.getHeight() / 2 - 25 - 10));
    }

    /** An autofilled address is looked up once on the first visit; the hit's coordinates go out with the form. */
    @Test
    public void registrationSendsTheChosenCoordinates() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RegistrationUi form = activity.registration;
        AddressLookup.Transport lookups = ReflectionHelpers.getField(new AddressLookup(), "transport");
        AtomicInteger asked = new AtomicInteger();
        form.lookup = new AddressLookup(uri -> { asked.incrementAndGet(); return lookups.get(uri); });
        RegistrationClient.Transport post = ReflectionHelpers.getField(new RegistrationClient(), "transport");
        AtomicReference<String> sent = new AtomicReference<>();
        form.client = new RegistrationClient(body -> { sent.set(new String(body, StandardCharsets.UTF_8)); return post.send(body); });
        Ui.click(activity, "Neues Konto erstellen");
        Ui.type(activity, "Vorname *", "Lena");
        Ui.type(activity, "Nachname *", "Koch");
        Ui.type(activity, "E-Mail-Adresse *", "lena@restaurant.example");
        Ui.type(activity, "Passwort * (mind. 6 Zeichen)", "geheim123");
        Ui.type(activity, "Passwort bestätigen *", "geheim123");
        form.fields.get("address").setText("Lindenallee 5");
        form.fields.get("postal_code").setText("80331");
        form.fields.get("city").setText("München");
        for (int visit = 0; visit < 2; visit++) {
            WebToolsTest.press(activity, "Adresse");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Ui.awaitText(activity, "Gefundene Adresse: Lindenallee 5, 80331 München, Bayern, Deutschland");
            WebToolsTest.press(activity, "Konto");
        }
        assertEquals(1, asked.get());
        WebToolsTest.press(activity, "Konto erstellen");
        Ui.awaitText(activity, "Konto erstellt");
        String body = URLDecoder.decode(sent.get(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("&latitude=48.1376&longitude=11.57562&formatted_address=Lindenallee 5, 80331 München, Bayern, Deutschland&"));
    }

    @Test
    public void queryNeedsStreetAndPlace() throws IOException {
        assertEquals("Hauptstr. 5, Berlin 10115, DE", AddressLookup.query(" Hauptstr. 5 ", "Berlin", "10115", "DE"));
        assertEquals("Hauptstr. 5, Ulm 1", AddressLookup.query("Hauptstr. 5", "Ulm", "1", " "));
        for (String[] refused : new String[][]{{"Ab", "Berlin", "10115"}, {"Hauptstr. 5", "Um", "1"}, {"Hauptstr. 5".repeat(300), "Ulm", ""}}) {
            try {
                AddressLookup.query(refused[0], refused[1], refused[2], "");
                fail(refused[0]);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().startsWith("Bitte"));
            }
        }
    }

    @Test
    public void parseKeepsValidPointsAndReadsNestedAddresses() throws IOException {
        String point = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]},\"properties\":{\"name\":\"X\"}}";
        String features = "[{\"geometry\":{\"type\":\"Point\",\"coordinates\":[11.57,48.13]},\"properties\":{\"street\":\"Alt\",\"countrycode\":\"at\","
                + "\"address\":{\"pedestrian\":\"Marienplatz\",\"house_number\":\"1\",\"village\":\"München\",\"postcode\":\"80331\",\"state\":\"Bayern\",\"country_code\":\"de\"}}},"
                + "{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[13.4,52.5]},\"properties\":{\"name\":\"Linie\"}},"
                + "{\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,86]},\"properties\":{\"name\":\"Pol\"}},"
                + point + "," + point + "," + point.replace("\"X\"", "\"Sechster\"") + "]";
        List<AddressLookup.Place> places = AddressLookup.parse("{\"features\":" + features + "}");
        assertEquals(3, places.size());
        AddressLookup.Place first = places.get(0);
        assertEquals("Marienplatz 1, 80331 München, Bayern, Deutschland", first.label);
        assertEquals(48.13, first.latitude, 1e-9);
        assertEquals("Marienplatz", first.street);
        assertEquals("X", places.get(2).label);
        try {
            AddressLookup.parse("{\"type\":\"FeatureCollection\"}");
            fail();
        } catch (IOException expected) {
            assertEquals("Die Adressantwort konnte nicht gelesen werden.", expected.getMessage());
        }
    }

    @Test
    public void automaticLookupRemembersFailuresButSearchRetries() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        AddressLookup lookup = new AddressLookup(uri -> {
            calls.incrementAndGet();
            throw new IOException("Adresssuche ist ausgelastet.");
        });
        for (String expected : new String[]{"Adresssuche ist ausgelastet.", "Die Adresse konnte nicht geprüft werden."}) {
            try {
                lookup.automatic("Hauptstraße 1, Berlin 10115");
                fail();
            } catch (IOException error) {
                assertTrue(error.getMessage(), error.getMessage().startsWith(expected));
            }
        }
        assertEquals(1, calls.get());
        try {
            lookup.search("  hauptstraße 1,  berlin 10115 ");
            fail();
        } catch (IOException expected) {
            assertEquals(2, calls.get());
        }
    }

    @Test
    public void pixelAndTileUrls() {
        double[] centre = AddressMap.pixel(0, 0, 16);
        assertEquals(8_388_608, centre[0], 1e-6);
        assertEquals(8_388_608, centre[1], 1e-6);
        assertEquals(AddressMap.pixel(85, 10, 16)[1], AddressMap.pixel(89, 10, 16)[1], 1e-6);
        assertEquals(0, AddressMap.pixel(0, -180, 16)[0], 1e-6);
        assertTrue(AddressMap.allowed(AddressMap.url(16, 35199, 21493)));
        for (String refused : new String[]{"http://tile.openstreetmap.org/16/1/2.png", "https://tile.openstreetmap.org:443/16/1/2.png",
                "https://a@tile.openstreetmap.org/16/1/2.png", "https://tile.openstreetmap.org/16/1/2.png?x=1",
                "https://tile.openstreetmap.org/160/1/2.png", "https://tile.openstreetmap.org/16/1/../2.png", "https://evil.example/16/1/2.png", "::"}) {
            assertTrue(refused, !AddressMap.allowed(refused));
        }
    }
}
