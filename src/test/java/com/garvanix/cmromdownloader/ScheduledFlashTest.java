/*
 * Robolectric tests for the scheduled automatic flash. setUp leaves a downloaded build behind, as
 * a BuildDao row plus its zip in the download folder, and schedules the flash alarm for the
 * current time. fire sends that alarm's PendingIntent to FlashReceiver and settles the looper. The
 * receiver then shows notification 172635 with a cancel action, opens the vote screen and
 * reschedules. twoMinutes advances the looper clock so the delayed flash can run, and suCommands
 * shows whether the recovery install and reboot happened. NEW, ZIP, host, downloadFolder,
 * notification, text, suCommands, battery and transcript come from DownloadFlashTest through the
 * static import.
 */
package com.garvanix.cmromdownloader;

import static com.garvanix.cmromdownloader.DownloadFlashTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.garvanix.cmromdownloader.activities.ActivityUpdateVotoDownloadedBuild;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.server.StubServer;
import unnamed.BuildDao;
import unnamed.LineageUpdateHelper;

/** The scheduled flash (FlashReceiver from its alarm), with a downloaded newer build present. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledFlashTest {

    StubServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // host() from DownloadFlashTest supplies the preferences the tests read and write.
        prefs = DownloadFlashTest.host();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // what an earlier download left: the build's row and its file
        UpdateInfo build = new UpdateInfo();
        build.setName(NEW);
        // The row's file name matches the file written into the download folder below.
        build.setFileName(NEW);
        build.setVersion("16.0");
        build.setBuildDate(1765350000L);
        new BuildDao(app).insert(build);
        downloadFolder().mkdirs();
        Files.write(new File(downloadFolder(), NEW).toPath(), DownloadFlashTest.ZIP);
        // set by the app's start before the settings schedule the flash (TimeSetListener)
        LineageUpdateHelper.flashReceiverClass = FlashReceiver.class;
        // Scheduled for the current time, so fire can send it at once.
        LineageUpdateHelper.scheduleFlashAlarm(app, System.currentTimeMillis(), false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm goes off: its broadcast reaches FlashReceiver. */
    ShadowAlarmManager.ScheduledAlarm fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Sends the PendingIntent directly instead of going through the shadow alarm manager, then
        // returns the alarm that was sent.
        alarm.operation.send();
        Screen.settle(300);
        return alarm;
    }

    void twoMinutes() {
        // Moves the main looper's clock forward two minutes, so tasks posted with that delay run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    }

    /** The latest vote screen FlashReceiver opened. */
    Intent voteIntent() {
        Intent vote = null;
        // Drains every started activity and keeps the last vote screen; other intents are dropped,
        // and null is returned if no vote screen was started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ActivityUpdateVotoDownloadedBuild.class.getName()))
                vote = i;
        return vote;
    }

    static String flashNotice() {
        // Text of the flash notification, or null when it is not shown, as the call test asserts.
        return text(notification(172635));
    }

    @Test
    public void flashesAfterTwoMinutes() throws Exception {
        fire();
        assertEquals(app.getString(R.string.automaticFlashIn2Minutes), flashNotice());
        assertEquals(app.getString(R.string.cancel), notification(172635).actions[0].title);
        assertEquals(NEW, voteIntent().getStringExtra("nameFile"));
        // rescheduled for the next period
        long next = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // The next flash must be between 86,000,000 and 86,400,000 ms away: at most a day,
        // allowing up to 400 s already spent since it was scheduled.
        assertTrue(next > 86_000_000L && next <= 86_400_000L);

        twoMinutes();
        // Before reboot recovery, the flash appends an install line for the downloaded file under
        // /sdcard/Lineage_Downloader/ to the recovery script.
        assertTrue(suCommands("reboot recovery")
                .contains("echo 'install /sdcard/Lineage_Downloader/" + NEW + "' >> /cache/recovery/openrecoveryscript"));
        assertNull(notification(172635));
    }

    /** The notification's cancel action, then a build whose users' rating is below the one set. */
    @Test
    public void cancelActionAndLowVoteStopTheFlash() throws Exception {
        fire();
        // The cancel action's saved intent opens MainActivity, which sets cancelAutoFlashROM and
        // removes the notification.
        Intent cancel = shadowOf(notification(172635).actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, cancel).setup();
        assertTrue(prefs.getBoolean("cancelAutoFlashROM", false));
        assertNull(notification(172635));
        twoMinutes();
        // An empty command list means nothing ran once the two minutes had passed.
        assertEquals("", suCommands("reboot recovery"));

        // A threshold of 4 with no votes on the server yields a rating of 0, so the flash must not
        // go ahead.
        prefs.edit().putInt("flashIfVoteHigherThanLabel", 4).apply();
        fire();
        Robolectric.buildActivity(ActivityUpdateVotoDownloadedBuild.class, voteIntent()).setup();
        // Waits at most 10 s (100 × 100 ms) for the vote screen to store its rating.
        for (int i = 0; i < 100 && !prefs.contains("rateLastBuildDownloadedLabel"); i++)
            Screen.settle(100);
        assertEquals(0, prefs.getInt("rateLastBuildDownloadedLabel", -1));   // no votes on the server
        twoMinutes();
        assertEquals("", suCommands("reboot recovery"));
        assertNull(notification(172635));
    }

    /** In a call the flash waits 10 minutes and is retried; with a low battery it is refused. */
    @Test
    public void callAndLowBatteryStopTheFlash() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        fire();
        assertNull(flashNotice());
        ShadowAlarmManager.ScheduledAlarm retry = null;
        // The retry is found by its isFlashRinviatoLabel extra, since other alarms are also on the
        // schedule.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("isFlashRinviatoLabel", false))
                retry = alarm;
        long wait = retry.triggerAtTime - System.currentTimeMillis();
        // Ten minutes is 600,000 ms; up to 10 s may already have passed since scheduling.
        assertTrue(wait > 590_000L && wait <= 600_000L);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // At 10 % battery the retried flash is refused with the insufficientBattery notice (id
        // 129) and no flash notice.
        battery(10);
        retry.operation.send();
        Screen.settle(300);
        assertNull(flashNotice());
        assertEquals(app.getString(R.string.insufficientBattery), text(notification(129)));

        battery(80);
        retry.operation.send();
        Screen.settle(300);
        assertEquals(app.getString(R.string.automaticFlashIn2Minutes), flashNotice());
        // No transcript exists yet because twoMinutes was not called, so the delayed flash has not
        // run.
        assertFalse(transcript().exists());
    }
}
