/*
 * Tests the rate-prompt path. RateNotifierReceiver, fired by an alarm or a broadcast, decides from
 * battery and usage data whether to post a notification or reschedule, and the notification's
 * intents lead through ActivityBootReceiver to RatingsActivity. The su answers come from files
 * that dump() writes beside the su log named by CMDL_SU_LOG, and tearDown deletes them so each
 * test starts without any. setUp gives each test a fresh server and stores the boot time and
 * battery level that the checks compare against.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.activities.ActivityUpdateVotoDownloadedBuild;
import com.garvanix.cmromdownloader.activities.RatingsActivity;
import com.garvanix.cmromdownloader.receiver.ActivityBootReceiver;
import com.garvanix.cmromdownloader.receiver.RateNotifierReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;
import unnamed.DatabaseHelper;
import unnamed.LineageUpdateHelper;

/**
 * The rating prompt from its alarm (rooted: the su stand-in answers dumpsys from files next to its
 * transcript), the notification's two intents, and the vote check of a downloaded build.
 */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /**
     * Shares the build with RatingsTest, so that class's rate() posts votes for the same file.
     */
    static final String ZIP = RatingsTest.ZIP;
    /**
     * The su log's path comes from the environment; if CMDL_SU_LOG is unset, new File(null) throws
     * and the class cannot load.
     */
    static final File DIR = new File(System.getenv("CMDL_SU_LOG")).getParentFile();

    StubServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the build was first booted two hours ago with 90% battery
        prefs.edit().putLong("timestampBootCurrentBuild", System.currentTimeMillis() - 7200000L)
                .putInt("percentualeBatteriaBootCurrentBuild", 90).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        dump("batterystats", null);
        dump("notification", null);
        // The database helper is a static singleton, so it is closed before the next test's fresh
        // application.
        if (DatabaseHelper.instance != null)
            DatabaseHelper.instance.close();
    }

    /**
     * A null text deletes the answer file for that service; otherwise the text is written, and
     * failures are rethrown unchecked.
     */
    static void dump(String service, String text) {
        File file = new File(DIR, "dumpsys-" + service + ".txt");
        if (text == null) file.delete();
        else try {
            Files.write(file.toPath(), text.getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fires the rate alarm scheduled last, as AlarmManager would; null when none is scheduled. */
    PendingIntent fireAlarm() throws Exception {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null)
            return null;
        // Fires the alarm without waiting for its trigger time, then runs what the receiver
        // queued. The PendingIntent is returned so callers can read its saved intent.
        alarms.fireAlarm(alarm);
        Screen.settle(100);
        return alarm.operation;
    }

    NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification shown() {
        return Shadows.shadowOf(manager()).getNotification(1987316);
    }

    /** Long charge, many notifications: postponed an hour; then the notification, its dismissal and tap. */
    @Test
    public void promptPostponesThenNotifiesAndOpensRating() throws Exception {
        // The alarm is scheduled 36 hours ahead, but fireAlarm does not wait for that.
        LineageUpdateHelper.scheduleAlarmHours(app, ZIP, 36);
        dump("batterystats", "9,0,l,m,5400000,0\n");   // 90 minutes on charge
        // With four records the prompt is postponed: no notification and a postpone counter of 1.
        // With one record, below, the notification shows and the counter drops back to 0.
        dump("notification", "NotificationRecord(1)\nNotificationRecord(2)\nNotificationRecord(3)\nNotificationRecord(4)\n");
        assertNotNull(fireAlarm());
        assertNull(shown());
        assertEquals(1, prefs.getInt("numeroRinviiRichiestaVoto", 0));
        String transcript = new String(Files.readAllBytes(new File(System.getenv("CMDL_SU_LOG")).toPath()));
        // The su log shows the charge query was issued through the root shell.
        assertTrue(transcript.contains("dumpsys batterystats --charged --checkin | grep -e '9,.,l,m,.*'"));

        dump("notification", "NotificationRecord(1)\n");
        PendingIntent alarm = fireAlarm();
        // The alarm fired here is the one the postponement scheduled, and it still carries the
        // build's file name.
        assertEquals(ZIP, Shadows.shadowOf(alarm).getSavedIntent().getStringExtra("filename"));
        Notification notification = shown();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.rateUpdateNotifyTitle), notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's channel must have been created.
        assertNotNull(manager().getNotificationChannel(notification.getChannelId()));
        assertEquals(0, prefs.getInt("numeroRinviiRichiestaVoto", -1));

        ShadowLog.clear();
        notification.deleteIntent.send();
        Screen.settle(100);
        // Dismissing the notification is logged under this tag.
        assertTrue(ShadowLog.getLogsForTag("GAv4").toString().contains("notificaCancellata"));

        // the tap: the rating screen of the build
        notification.contentIntent.send();
        // The tap starts ActivityBootReceiver with the notification's intent; building that
        // activity from the same intent shows where it forwards.
        Intent tap = Shadows.shadowOf(app).getNextStartedActivity();
        Activity boot = Robolectric.buildActivity(ActivityBootReceiver.class, tap).setup().get();
        Intent rating = Shadows.shadowOf(boot).getNextStartedActivity();
        assertEquals(RatingsActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(ZIP, rating.getStringExtra("name_buildIntentExtra"));
        assertTrue(boot.isFinishing());

        // the phone came back to an older build: asked first
        prefs.edit().putBoolean("camePreviousBuild", true).commit();
        boot = Robolectric.buildActivity(ActivityBootReceiver.class, tap).setup().get();
        // With camePreviousBuild set, the screen asks first and forwards only after the positive
        // button.
        assertTrue(Screen.dialogTexts().contains(app.getString(R.string.detectedReturnOlderBuild)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle(100);
        assertEquals(ZIP, Shadows.shadowOf(boot).getNextStartedActivity().getStringExtra("name_buildIntentExtra"));
        assertTrue(boot.isFinishing());
    }

    /** The battery checks when charged under an hour: enough use and drain prompts, too little retries in an hour. */
    @Test
    public void batteryChecksDecideBetweenPromptAndRetry() throws Exception {
        // {plugged ms, use ms, battery % now, shown}
        long[][] cases = {{1800000, 25200000, 40, 1}, {1800000, 25200000, 80, 0}, {1800000, 3600000, 10, 0}};
        // Every case is 30 minutes plugged in, measured against the 90% level at boot. Seven hours
        // of use with 40% now (50 points drained) prompts. The same use with 80% (10 points), and
        // one hour of use with 10%, both schedule a retry instead.
        for (long[] k : cases) {
            // Clears the previous case's notification so shown() reflects only this case.
            manager().cancelAll();
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", (int) k[2]).putExtra("scale", 100));
            dump("batterystats", "9,0,l,m," + k[0] + ",0\n9,0,l,bt,0," + k[1] + "\n");
            Intent alarm = new Intent(app, RateNotifierReceiver.class).putExtra("filename", ZIP);
            app.sendBroadcast(alarm);
            Screen.settle(100);
            assertEquals(k[3] == 1, shown() != null);
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm retry = Shadows.shadowOf(alarmManager).peekNextScheduledAlarm();
            assertEquals(k[3] == 0, retry != null);
            // The retry is cancelled so the next case's peek finds only its own alarm.
            if (retry != null)
                alarmManager.cancel(retry.operation);
        }
    }

    /** No charge record: the read of su's empty answer ends and the usage check decides (run off the test thread, bounded). */
    @Test
    public void missingChargeRecordFallsThroughToUsage() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 100));
        // Only a usage line is given; the charge record is absent.
        dump("batterystats", "9,0,l,bt,0,25200000\n");
        Intent alarm = new Intent(app, RateNotifierReceiver.class).putExtra("filename", ZIP);
        // onReceive runs on a daemon thread with a 20-second bound. If the read of su's answer
        // never ended, get would throw a timeout, and the thread could not keep the JVM alive.
        Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; })
                .submit(() -> new RateNotifierReceiver().onReceive(app, alarm)).get(20, TimeUnit.SECONDS);
        assertNotNull(shown());
    }

    /** The vote check stores the build's users' rating (0 under three votes) and finishes. */
    @Test
    public void voteCheckStoresRatingForFlashDecision() throws Exception {
        // Two votes of 4 are under three votes, so the stored rating is 0. The third vote, a 5,
        // makes the mean (4 + 4 + 5) / 3 = 4.33, stored as 4, which beats the threshold of 3 for
        // flashing.
        RatingsTest.rate(ZIP, 4, 4);
        RatingsTest.rate(ZIP, 4, 4);
        prefs.edit().putInt("flashIfVoteHigherThanLabel", 3).commit();
        for (int votes = 2; votes <= 3; votes++) {
            if (votes == 3)
                RatingsTest.rate(ZIP, 5, 5);
            // Starts the vote check with the file name in the nameFile extra; the settle lets its
            // fetch finish and the screen finish itself.
            LineageUpdateHelper.openVoteActivity(app, ZIP);
            Intent started = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(ZIP, started.getStringExtra("nameFile"));
            Activity vote = Robolectric.buildActivity(ActivityUpdateVotoDownloadedBuild.class, started).setup().get();
            Screen.settle(1000);
            assertTrue(vote.isFinishing());
            assertEquals(votes == 3 ? 4 : 0, prefs.getInt("rateLastBuildDownloadedLabel", -1));
            assertEquals(votes == 3, LineageUpdateHelper.shouldFlashByVote(prefs));
        }
    }
}
