/*
 * Tests the app-update check against StubServer, which offers version 1.1. The login page checks
 * on launch, while the about page checks only when asked. A raised installed version code reads as
 * current, and a stopped server shows an error text. The periodic AppUpdateJob posts one
 * notification, and tapping it opens a dialog. The server runs for the whole class, and each test
 * starts signed out through the AuthSessionClient singleton, because the first test logs in.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Starts the stub once for every test in the class; the error test stops it and must start it
     * again itself.
     */
    @BeforeClass
    public static void server() throws Exception { StubServer.restart(); }

    @AfterClass
    public static void stopServer() throws Exception { StubServer.stop(); }

    /**
     * The session lives in a singleton, so without clearing it a login from an earlier test would
     * skip the login page that these tests start on.
     */
    @Before
    public void signedOut() { AuthSessionClient.INSTANCE.clear(); }

    /** The login page checks on its own; the about page on request. Both offer the stub's newer 1.1. */
    @Test
    public void loginAndAboutPagesShowTheNewerVersion() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Ui.awaitText(activity, "Neue Version 1.1 verfügbar.");
        Ui.click(activity, "Neue Version herunterladen");
        // Robolectric records started activities instead of launching them, so the download
        // button's ACTION_VIEW intent is taken from the shadow and checked against
        // AppUpdateClient.DOWNLOAD.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(AppUpdateClient.DOWNLOAD, download.getDataString());

        AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
        MainActivity signedIn = Robolectric.setupActivity(MainActivity.class);
        WebToolsTest.press(signedIn, "Mehr");
        WebToolsTest.press(signedIn, "Über diese Version");
        // Unlike the login page, the about page shows no hint until the explicit check below has
        // run.
        assertFalse(Ui.shows(signedIn, "Neue Version"));
        Ui.click(signedIn, "Jetzt nach Updates suchen");
        Ui.awaitText(signedIn, "Neue Version 1.1 verfügbar.");
        assertTrue(Ui.find(Ui.root(signedIn), "Neue Version herunterladen").isShown());
    }

    @Test
    public void installedLatestVersionIsUpToDate() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the installed long version code in Robolectric's package manager to 2, and with
        // that the check reports the app as current and offers no download.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Ui.awaitText(activity, "Die App ist auf dem neuesten Stand.");
        assertFalse(Ui.shows(activity, "Neue Version herunterladen"));
    }

    @Test
    public void stoppedServerShowsTheError() throws Exception {
        // The check's request now has no server to reach; the finally block restarts the stub so
        // the tests that follow still find it, since @AfterClass only stops it.
        StubServer.stop();
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            Ui.awaitText(activity, "Update-Prüfung nicht möglich");
        } finally {
            StubServer.restart();
        }
    }

    /** The scheduled job announces 1.1 once; its notification opens the update hint. */
    @Test
    public void backgroundJobNotifiesOnceAndOpensTheHint() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the job is allowed to post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupActivity(MainActivity.class);
        AppUpdateJob.schedule(app);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Scheduling yields exactly one pending job, and it is periodic.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertTrue(scheduler.getPendingJob(AppUpdateJob.JOB_ID).isPeriodic());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        runJob();
        assertEquals(1, shadowOf(notifications).size());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        // Clearing the first notice and running the job again must post nothing, so a version
        // already announced is not announced twice.
        notifications.cancelAll();
        runJob();
        assertEquals(0, shadowOf(notifications).size());

        // The content intent's saved Intent starts MainActivity, which is expected to show a
        // dialog containing "Tavolo-Updates".
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tavolo-Updates"));
    }

    /**
     * Creates the service through Robolectric, calls onStartJob with null parameters, and polls
     * until the shadow reports jobFinished. The job completes its work later than onStartJob
     * returns, so without the wait the notification count would be read too early.
     */
    private static void runJob() {
        AppUpdateJob job = Robolectric.setupService(AppUpdateJob.class);
        job.onStartJob(null);
        Ui.await("job finished", () -> shadowOf(job).getIsJobFinished());
    }
}
