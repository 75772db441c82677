/*
 * Robolectric tests drive the update-check alarm from start to finish. setUp publishes two builds,
 * one change and one supported device on a StubServer, puts the device on Wi-Fi with mounted
 * storage, and schedules the check alarm one second ahead. Each call to fire runs one check and
 * returns the alarm the receiver scheduled next. Tests read the outcome from shared preferences,
 * notification texts, the shadow download manager and the held Wi-Fi and wake locks. Preferences
 * or server failures are changed between fire calls, so the order of steps in each test matters.
 */
package com.garvanix.cmromdownloader;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;
import unnamed.LineageUpdateHelper;

/**
 * The scheduled check: the alarm the app sets fires, CheckBuildReceiver checks the stand-in server,
 * notifies, downloads, reschedules and lets go of its wake and Wi-Fi locks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyStorageRequestShadow.class)
public class ScheduledCheckTest {

    /**
     * B2 is registered with the later build time, so it is the build the check must find, notify
     * and download; B1 gives the server an older build to pass over.
     */
    static final String B2 = "lineage-16.0-20251210-nightly-bacon-signed.zip";
    static final String B1 = "lineage-16.0-20251203-nightly-bacon-signed.zip";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the normal gap between checks.
     */
    static final long DAY = 86400000L;

    StubServer server;
    Context context;
    SharedPreferences prefs;
    ShadowAlarmManager alarms;
    String b2Url;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts, so checks recorded by earlier tests do not affect this
        // one.
        CurrentBuildCheckTest.forgetEarlierChecks();
        server = StubServer.start();
        // The returned URL is kept so the queued download's URI can be compared with it.
        b2Url = server.addBuild("bacon", "nightly", B2, "16.0", 1765350000L, new byte[]{2});
        server.addBuild("bacon", "nightly", B1, "16.0", 1764745200L, new byte[]{1});
        server.addChange("bacon", "android_frameworks_base", "Fix the camera", "2025-12-08 10:00:00", "", "801");
        server.addSupportedDevice("16.0", "bacon");
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("update_size", "Full Zip").apply();
        // Storage starts mounted so a download can begin; noStorageThenNoNetwork switches it to
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // on Wi-Fi, so the check takes its locks
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // as the main screen and the boot service set it before scheduling
        LineageUpdateHelper.alarmReceiverClass = CheckBuildReceiver.class;
        // fire needs an alarm already on the schedule, so the first one is set here, one second
        // ahead.
        LineageUpdateHelper.scheduleUpdateAlarm(context, System.currentTimeMillis() + 1000);
    }

    @After
    public void tearDown() {
        // Each test's server is stopped here, and the next setUp starts a fresh one.
        server.stop();
    }

    /** Fires the scheduled alarm and waits (at most 60 s) for the check to schedule the next one. */
    ShadowAlarmManager.ScheduledAlarm fire() throws Exception {
        // fireAlarm takes the alarm off the schedule, so the loop below waits for the receiver's
        // own rescheduling to put one back.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        alarms.fireAlarm(alarm);
        // Up to 600 rounds of 100 ms gives the 60 s limit; if no alarm appears, the method returns
        // null.
        for (int i = 0; i < 600 && alarms.peekNextScheduledAlarm() == null; i++)
            Screen.settle(100);
        // An extra settle lets notifications and preference writes posted after the rescheduling
        // land before the test reads them.
        Screen.settle(200);
        return alarms.peekNextScheduledAlarm();
    }

    /**
     * Collects the EXTRA_TEXT of each posted notification; String.valueOf turns a missing text
     * into "null".
     */
    List<String> notifications() {
        List<String> out = new ArrayList<>();
        for (Notification n : Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return out;
    }

    /**
     * True while any Wi-Fi lock is active or the most recent wake lock is still held; earlier wake
     * locks are not checked.
     */
    boolean locksHeld() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return Shadows.shadowOf(wifi).getActiveLockCount() > 0
                || (ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Accepts a difference under one minute, which allows for the time between the receiver
     * computing a trigger time and the test reading the clock.
     */
    static void assertAbout(long expected, long actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 60000);
    }

    /** The alarm's check finds the new build, notifies once, downloads it and checks again a day later. */
    @Test
    public void alarmFindsDownloadsAndReschedules() throws Exception {
        // Checks that the alarm from setUp targets CheckBuildReceiver with the expected request
        // code before it is fired.
        PendingIntent operation = alarms.peekNextScheduledAlarm().operation;
        assertEquals(1245649, Shadows.shadowOf(operation).getRequestCode());
        assertEquals(CheckBuildReceiver.class.getName(), Shadows.shadowOf(operation).getSavedIntent().getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm next = fire();
        assertAbout(System.currentTimeMillis() + DAY, next.triggerAtTime);
        assertEquals(singletonList(context.getString(R.string.downloadingNewBuild)), notifications());
        // The stored file name is what keeps a later check from notifying B2 again, as the last
        // step of this test shows.
        assertEquals(B2, prefs.getString("LAST_NOTIFICATED_NEW_BUILD", null));
        // -1 means no download was queued, which the other tests assert.
        long id = prefs.getLong("idDownloadLabel", -1);
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = Shadows.shadowOf(downloads);
        DownloadManager.Request request = shadowDownloads.getRequest(id);
        assertEquals(b2Url, Shadows.shadowOf(request).getUri().toString());
        assertTrue("the download keeps the locks", locksHeld());
        fire();     // a check while it runs takes the same locks, not a second set

        // the host's part: the download fails; the download receiver lets the locks go
        Shadows.shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // Sends the broadcast the download manager sends on completion; the failed status set
        // above is what the download receiver reads for this id.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Screen.settle(300);
        assertTrue(!locksHeld());

        // the same build file is not notified again
        fire();
        // Empty because LAST_NOTIFICATED_NEW_BUILD already holds B2.
        assertEquals(new ArrayList<String>(), notifications());
        assertTrue(!locksHeld());
    }

    // ---- the rules the job rests on ----

    @Test
    public void notifyOnlyBehaviourAndTheChangelogConditions() throws Exception {
        // With comportamento "1" the check only notifies; idDownloadLabel stays -1 below.
        prefs.edit().putString("comportamento", "1").putString("condition_autodownload", "1").apply();
        // condition 1 waits for the security patch change, which the new build lacks
        fire();
        assertEquals(new ArrayList<String>(), notifications());
        assertTrue(!locksHeld());

        // condition 2 asks for any change in the new build
        prefs.edit().putString("condition_autodownload", "2").apply();
        fire();
        assertEquals(singletonList(context.getString(R.string.newBuild_notification)), notifications());
        // The build was notified but no download was queued.
        assertEquals(-1, prefs.getLong("idDownloadLabel", -1));
        assertTrue(!locksHeld());

        // condition 1 met by a security string change on android_build
        prefs.edit().putString("condition_autodownload", "1").remove("LAST_NOTIFICATED_NEW_BUILD").apply();
        server.addChange("bacon", "android_build", "Bump Security String to 2025-12-05", "2025-12-06 10:00:00", "", "802");
        fire();
        assertEquals(singletonList(context.getString(R.string.newBuild_notification)), notifications());
    }

    @Test
    public void serverErrorIsRetriedTwice() throws Exception {
        // From here every request to this host answers with status 500.
        server.failHost("download.lineageos.org", 500);
        String retry = context.getString(R.string.error_connecting_retry);
        for (int i = 1; i <= 2; i++) {
            ShadowAlarmManager.ScheduledAlarm next = fire();
            // Each failed check is retried after three minutes (3 × 60000 ms), and
            // numberRetryCheckLabel counts the attempts, 1 then 2.
            assertAbout(System.currentTimeMillis() + 3 * 60000, next.triggerAtTime);
            assertEquals(singletonList(retry), notifications());
            assertEquals(i, prefs.getInt("numberRetryCheckLabel", 0));
            assertTrue(!locksHeld());
        }
        // The third failure goes back to the daily schedule and leaves the count at 2, so at most
        // two retries are made.
        assertAbout(System.currentTimeMillis() + DAY, fire().triggerAtTime);
        assertEquals(2, prefs.getInt("numberRetryCheckLabel", 0));

        // the server back: the count starts again
        server.failHost("download.lineageos.org", 0);
        // Only notifying keeps this check from starting a download.
        prefs.edit().putString("comportamento", "1").apply();
        fire();
        assertEquals(0, prefs.getInt("numberRetryCheckLabel", 0));
    }

    @Test
    public void noStorageThenNoNetwork() throws Exception {
        // no storage: no download starts, and the locks go with the check
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Without storage the check still schedules the next run a day ahead.
        assertAbout(System.currentTimeMillis() + DAY, fire().triggerAtTime);
        assertEquals(-1, prefs.getLong("idDownloadLabel", -1));
        assertTrue(!locksHeld());

        // A null active network means no connection: the check posts error_noConnection and waits
        // a day rather than the three-minute server retry.
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertAbout(System.currentTimeMillis() + DAY, fire().triggerAtTime);
        assertEquals(singletonList(context.getString(R.string.error_noConnection)), notifications());
        assertTrue(!locksHeld());
    }
}
