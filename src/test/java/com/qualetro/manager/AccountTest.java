package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign in, sign out and registration against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final AuthSessionClient AUTH = AuthSessionClient.INSTANCE;

    @Before
    public void freshServer() throws Exception {
        AUTH.clear();
        StubServer.restart();
    }

    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    private static MainActivity signIn(String login, String password) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Ui.type(activity, "E-Mail oder Benutzername", login);
        Ui.type(activity, "Passwort", password);
        Ui.click(activity, "Anmelden");
        return activity;
    }

    @Test
    public void signsInWithTheSeededAccount() {
        MainActivity activity = signIn("wirt@restaurant.example", "tavolo123");
        Ui.awaitText(activity, "Restaurants in deinem Konto");
        assertTrue(AUTH.isLoggedIn());
        assertFalse(activity.demoMode);
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndKeepsTheFormUsable() {
        MainActivity activity = signIn("wirt", "falsch");
        Ui.awaitText(activity, "E-Mail, Benutzername oder Passwort ist falsch.");
        assertFalse(AUTH.isLoggedIn());
        assertTrue(Ui.find(Ui.root(activity), "Anmelden").isEnabled());
    }

    @Test
    public void emptyFieldsShowTheFieldErrorAndSendNothing() {
        MainActivity activity = signIn("", "tavolo123");
        EditText email = Ui.type(activity, "E-Mail oder Benutzername", "wirt");
        assertEquals("E-Mail oder Benutzername eingeben", String.valueOf(email.getError()));
        Ui.type(activity, "Passwort", "");
        Ui.click(activity, "Anmelden");
        assertEquals("Passwort eingeben", String.valueOf(Ui.type(activity, "Passwort", "").getError()));
        assertTrue(Ui.find(Ui.root(activity), "Anmelden").isEnabled());
        assertFalse(AUTH.isLoggedIn());
    }

    @Test
    public void signOutFromMoreEndsTheServerSession() throws Exception {
        MainActivity activity = signIn("wirt", "tavolo123");
        Ui.awaitText(activity, "Restaurants in deinem Konto");
        Map<String, List<String>> stale = AUTH.sessionHeaders(URI.create("https://app.example/"));
        activity.go("more");
        Ui.click(activity, "Abmelden");
        Ui.awaitText(activity, "Willkommen bei Tavolo");
        assertFalse(AUTH.isLoggedIn());
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://app.example/api/manager_workspace.php?action=restaurants").openConnection();
        connection.setRequestProperty("Cookie", stale.get("Cookie").get(0));
        assertEquals(401, connection.getResponseCode());
    }

    @Test
    public void signOutFromTheProfilePage() {
        MainActivity activity = signIn("wirt", "tavolo123");
        Ui.awaitText(activity, "Restaurants in deinem Konto");
        activity.go("profile");
        Ui.awaitText(activity, "Abmelden");
        Ui.click(activity, "Abmelden");
        Ui.awaitText(activity, "Willkommen bei Tavolo");
        assertFalse(AUTH.isLoggedIn());
    }

    @Test
    public void signOutWithoutAReachableServerStillSignsOut() throws Exception {
        MainActivity activity = signIn("wirt", "tavolo123");
        Ui.awaitText(activity, "Restaurants in deinem Konto");
        StubServer.stop();
        activity.go("more");
        Ui.click(activity, "Abmelden");
        Ui.awaitText(activity, "Die lokale Sitzung wurde entfernt.");
        assertFalse(AUTH.isLoggedIn());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Ui.shows(activity, "Willkommen bei Tavolo"));
    }

    @Test
    public void anExpiredSessionSendsTheAppBackToTheLoginPage() throws Exception {
        MainActivity activity = signIn("wirt", "tavolo123");
        Ui.awaitText(activity, "Restaurants in deinem Konto");
        StubServer.restart();
        activity.go("profile");
        // The refused reply ends the session before the main thread draws the loading state.
        for (int wait = 0; wait < 1500 && AUTH.isLoggedIn(); wait++) Thread.sleep(20);
        Ui.awaitText(activity, "Willkommen bei Tavolo");
        assertFalse(AUTH.isLoggedIn());
        Ui.type(activity, "E-Mail oder Benutzername", "wirt");
        Ui.type(activity, "Passwort", "tavolo123");
        Ui.click(activity, "Anmelden");
        Ui.awaitText(activity, "2 Restaurants in deinem Konto");
    }

    @Test
    public void registersAnAccountThatCanSignIn() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Ui.click(activity, "Neues Konto erstellen");
        Ui.type(activity, "Vorname *", "Jan");
        Ui.type(activity, "Nachname *", "Koch");
        Ui.type(activity, "E-Mail-Adresse *", "wirt@restaurant.example");
        Ui.type(activity, "Passwort * (mind. 6 Zeichen)", "geheim1");
        Ui.type(activity, "Passwort bestätigen *", "geheim1");
        Ui.click(activity, "Konto erstellen");
        Ui.awaitText(activity, "Diese E-Mail-Adresse ist bereits registriert.");
        assertTrue(activity.registration.submit.isEnabled());

        Ui.type(activity, "E-Mail-Adresse *", "jan@koch.example");
        Ui.type(activity, "Passwort * (mind. 6 Zeichen)", "geheim1");
        Ui.type(activity, "Passwort bestätigen *", "geheim2");
        Ui.click(activity, "Konto erstellen");
        assertTrue(Ui.shows(activity, "Die Passwörter stimmen nicht überein."));

        Ui.type(activity, "Passwort bestätigen *", "geheim1");
        Ui.type(activity, "Passwort * (mind. 6 Zeichen)", "geheim1");
        Ui.click(activity, "Konto erstellen");
        Ui.awaitText(activity, "Konto erstellt");
        AUTH.login("jan@koch.example", "geheim1");
        assertTrue(AUTH.isLoggedIn());
    }
}
