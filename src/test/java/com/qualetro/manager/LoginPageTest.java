/*
 * Checks what a signed-out user sees when MainActivity starts under Robolectric: the login page
 * with its sign-in field, sign-in button and demo button. It also checks that the demo button
 * switches the activity into demo mode and shows the example-data page.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    @Before
    public void signedOut() {
        // AuthSessionClient.INSTANCE is shared by every test, so a session left over from another
        // test class would otherwise carry into this one.
        AuthSessionClient.INSTANCE.clear();
    }

    @Test
    public void startsOnTheLoginPageWithTheDemoButton() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(Ui.shows(activity, "Willkommen bei Tavolo"));
        assertNotNull(Ui.find(Ui.root(activity), "E-Mail oder Benutzername"));
        assertNotNull(Ui.find(Ui.root(activity), "Anmelden"));
        assertNotNull(Ui.find(Ui.root(activity), "Demo ohne Konto ansehen"));
    }

    @Test
    public void demoButtonOpensTheDemoStartPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Ui.click(activity, "Demo ohne Konto ansehen");
        assertTrue(activity.demoMode);
        assertTrue(Ui.shows(activity, "Beispieldaten"));
    }
}
