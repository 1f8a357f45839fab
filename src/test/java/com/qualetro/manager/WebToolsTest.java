/*
 * Robolectric tests for the web tool entries and DesignEditorActivity. Some tap through
 * MainActivity's menus, follow the started intent into the editor, and check that CookieManager
 * holds the session cookie and that the WebView loaded the expected address. Others call the
 * editor's static checks allowedNavigation and safeDownload with accepted and refused URLs, or
 * fire the WebViewClient's page-finished callback by hand and answer its script to check the hint
 * text. The stub server runs once for the whole class, and every test starts signed out.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebToolsTest {
    /**
     * The server is restarted once for the class, not before each test, so these tests share
     * whatever server state earlier tests leave behind.
     */
    @BeforeClass
    public static void server() throws Exception { StubServer.restart(); }

    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    /**
     * signedOutEditorCloses relies on this: with the session cleared, no test inherits a login
     * from the test before it.
     */
    @Before
    public void signedOut() { AuthSessionClient.INSTANCE.clear(); }

    /** Taps the button showing exactly this text, else the tappable card or tab around such a text. */
    static void press(Activity activity, String text) {
        // An exact text match is required, so a label that only contains the text is never chosen.
        View target = null;
        for (TextView view : Ui.texts(Ui.root(activity))) {
            if (!view.getText().toString().equals(text)) continue;
            // The first clickable exact match wins at once; a non-clickable match found earlier is
            // only kept as a fallback until then.
            if (view.isClickable()) { target = view; break; }
            if (target == null) target = view;
        }
        if (target == null) fail("no view shows exactly \"" + text + "\"");
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        // Runs what the click posted to the main looper, so the next step sees its effect.
        Ui.idle();
    }

    /** Follows the started intent into the editor and checks the cookie and the loaded page. */
    private static void opensInEditor(MainActivity activity, String url) {
        // Robolectric takes the intent off the queue, so each press in the tool loop is checked
        // against its own started intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DesignEditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("tool_url"));
        DesignEditorActivity editor = Robolectric.buildActivity(DesignEditorActivity.class, started).setup().get();
        // A signed-in editor stays open; the signed-out one in signedOutEditorCloses finishes
        // during setup.
        assertFalse(editor.isFinishing());
        String cookie = CookieManager.getInstance().getCookie("https://qualetro.com/");
        // "PHPSESSID=" is ten characters, so substring(10) keeps just the session value of the
        // first Cookie header, assuming it starts with that name. The WebView cookie must carry
        // the same value, and the actual cookie is the failure message.
        assertTrue(cookie, cookie.contains("PHPSESSID=" + AuthSessionClient.INSTANCE.sessionHeaders(
                java.net.URI.create("https://qualetro.com/")).get("Cookie").get(0).substring(10)));
        assertEquals(url, shadowOf(Ui.find(editor.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void toolEntriesOpenTheirPagesWithTheSession() throws Exception {
        MainActivity activity = Screen.signedIn();
        press(activity, "Mehr");
        press(activity, "Weitere Werkzeuge");
        // Each pair is the entry's label and the page it must open; all three are pressed on the
        // same tools screen one after another.
        String[][] tools = {{"Restaurant & QR-System", "https://qualetro.com/restaurant_id_management.php"},
                {"Alle Tavolo Werkzeuge", "https://qualetro.com/index.php"}, {"Hilfe", "https://qualetro.com/hilfebereich.php"}};
        for (String[] tool : tools) {
            press(activity, tool[0]);
            opensInEditor(activity, tool[1]);
        }
    }

    @Test
    public void signedOutEditorCloses() {
        Intent intent = new Intent().putExtra("tool_url", "https://qualetro.com/index.php");
        // No login took place, so the editor finishes itself during setup.
        assertTrue(Robolectric.buildActivity(DesignEditorActivity.class, intent).setup().get().isFinishing());
    }

    /** Needs the restaurants action of the workspace stand-in. */
    @Test
    public void qrPageOpensThePublicMenu() throws Exception {
        MainActivity activity = Screen.signedIn();
        press(activity, "Mehr");
        press(activity, "QR-Codes");
        // This is a contains match on the address prefix, so it only waits for the page; the exact
        // restaurant id is checked when the menu is opened.
        Ui.awaitText(activity, "https://qualetro.com/public_menu.php?restaurant=");
        press(activity, "Speisekarte öffnen");
        opensInEditor(activity, "https://qualetro.com/public_menu.php?restaurant=1");
    }

    @Test
    public void designerPageHintFollowsTheScriptAnswer() throws Exception {
        AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
        // The expected address is built from the same two extras through editorUrl, with false as
        // its third argument.
        Intent intent = new Intent().putExtra("display_id", 5).putExtra("scene_index", 2);
        ActivityController<DesignEditorActivity> controller = Robolectric.buildActivity(DesignEditorActivity.class, intent).setup();
        View root = controller.get().getWindow().getDecorView();
        WebView web = Ui.find(root, WebView.class);
        String url = DesignEditorActivity.editorUrl(5, 2, false);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Robolectric does not run page scripts, so the test fires the page-finished event itself
        // and then answers the evaluated script.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("scrollIntoView"));
        // A script answer of "true" must give the tap-to-edit hint. A second load answered with
        // "false" must switch to the hint about the editor's own save buttons.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(Ui.find(root, "Bereich antippen · unten bearbeiten · anschließend speichern.") != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(Ui.find(root, "Änderungen mit den Speichern-Schaltflächen im Editor sichern.") != null);
    }

    @Test
    public void allowedNavigationAcceptsOnlyPlainPagesOnTheHost() {
        assertTrue(DesignEditorActivity.allowedNavigation("https://qualetro.com/editor.php?x=1"));
        // Refused cases: a subfolder, the login, login_process, auth_session and logout pages,
        // plain http, another host, user info, an explicit port (even the default 443), a non-.php
        // page, an unparsable string and null.
        for (String refused : new String[]{"https://qualetro.com/a/b.php", "https://qualetro.com/login.php",
                "https://qualetro.com/login_process.php", "https://qualetro.com/auth_session.php", "https://qualetro.com/logout.php",
                "http://qualetro.com/editor.php", "https://tavolo.example/index.php", "https://user@qualetro.com/editor.php",
                "https://qualetro.com:443/editor.php", "https://qualetro.com/editor.html", "bad url", null}) {
            assertFalse(refused, DesignEditorActivity.allowedNavigation(refused));
        }
    }

    @Test
    public void safeDownloadAcceptsPagesAndListedFiles() {
        // Two kinds pass: a PDF under /exports/ and a .php page with a query.
        assertTrue(DesignEditorActivity.safeDownload("https://qualetro.com/exports/menu.pdf"));
        assertTrue(DesignEditorActivity.safeDownload("https://qualetro.com/print_export.php?id=3"));
        // Refused cases: a disallowed extension, a ".." step, a PDF outside /exports/, an APK, the
        // logout page, a port, user info and another host.
        for (String refused : new String[]{"https://qualetro.com/exports/menu.exe", "https://qualetro.com/exports/../secret.pdf",
                "https://qualetro.com/admin/export.pdf", "https://qualetro.com/downloads/app.apk", "https://qualetro.com/logout.php",
                "https://qualetro.com:8443/exports/menu.pdf", "https://user@qualetro.com/exports/menu.pdf", "https://tavolo.example/exports/menu.pdf"}) {
            assertFalse(refused, DesignEditorActivity.safeDownload(refused));
        }
    }
}
