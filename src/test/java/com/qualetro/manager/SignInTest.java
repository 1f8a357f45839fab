package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @BeforeClass
    public static void server() throws Exception { StubServer.restart(); }

    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    @Before
    public void signedOut() { AuthSessionClient.INSTANCE.clear(); }

    @Test
    public void signsInWithTheSeededAccount() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Ui.type(activity, "E-Mail oder Benutzername", "wirt@restaurant.example");
        Ui.type(activity, "Passwort", "tavolo123");
        Ui.click(activity, "Anmelden");
        Ui.await("signed in", () -> AuthSessionClient.INSTANCE.isLoggedIn() && !Ui.shows(activity, "Willkommen bei Tavolo"));
        assertFalse(activity.demoMode);
    }
}
