/*
 * Robolectric tests of what happens on BOOT_COMPLETED. The broadcast goes to the manifest
 * receiver, the started service intent is built into Boot_IntentService and handled on the test
 * thread, and the tests then inspect preferences, scheduled alarms, notifications and files. Each
 * test first arranges the last-installed label and other preferences. The device's build is the
 * one in stubs/device/device.prop, or a newer one that installNewerBuild writes to
 * target/device.prop and tearDown deletes. setUp also sends a sticky battery broadcast at 83 of
 * 100, which newerBuildIsRecorded reads back as the boot battery level.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.activities.RatingsActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.receiver.ActivityBootReceiver;
import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;
import com.garvanix.cmromdownloader.receiver.RateNotifierReceiver;
import com.garvanix.cmromdownloader.services.Boot_IntentService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import unnamed.BuildDao;
import unnamed.DatabaseHelper;

/**
 * After a reboot: BOOT_COMPLETED, sent as the system would, reaches the manifest receiver; the service intent it
 * starts is run through Boot_IntentService.onHandleIntent as the host would. The stand-in device runs the
 * 2019-07-15 nightly (stubs/device/device.prop); target/device.prop describes a newer build where needed.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * Build date in seconds as written in the device props; installNewerBuild replaces exactly
     * this text, so the two must match.
     */
    static final long OLD_DATE = 1563160361L;   // stubs/device/device.prop
    /**
     * A later date in seconds than OLD_DATE, so a boot with these props sees an upgrade.
     */
    static final long NEW_DATE = 1765350000L;   // 2025-12-10 07:00 UTC
    static final String OLD_ZIP = "lineage-16.0-20190715-nightly-bacon-signed.zip";
    /**
     * The stamp inside each name is the same string installNewerBuild replaces, so zip names and
     * device props agree.
     */
    static final String NEW_ZIP = "lineage-16.0-20251210-nightly-bacon-signed.zip";
    /**
     * Deleted after every test, so each test starts from the unmodified props.
     */
    static final File PROPS = new File("target/device.prop");

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clears the static singleton so this test opens its own database instead of reusing a
        // handle from an earlier test's application.
        DatabaseHelper.instance = null;   // a handle on an earlier test's database
        // the system's sticky battery broadcast
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 83);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Because the broadcast is sticky, a later registration for battery changes receives this
        // intent with level 83 out of scale 100.
        app.sendStickyBroadcast(battery);
    }

    @After
    public void tearDown() {
        PROPS.delete();
    }

    /** Describes the newer build on the stand-in device. */
    static void installNewerBuild() throws Exception {
        // Both replacements are textual: the date line, and every occurrence of the eight-digit
        // stamp in names and versions.
        String props = new String(Files.readAllBytes(new File("stubs/device/device.prop").toPath()), StandardCharsets.UTF_8)
                .replace("ro.build.date.utc=" + OLD_DATE, "ro.build.date.utc=" + NEW_DATE)
                .replace("20190715", "20251210");
        Files.write(PROPS.toPath(), props.getBytes(StandardCharsets.UTF_8));
    }

    void lastInstalled(String zip, long date) throws Exception {
        // commit, not apply, so the value is written synchronously before the boot reads it.
        prefs.edit().putString("lastBuildInstalledLabel",
                new JSONObject().put("filename", zip).put("datetime", date).toString()).commit();
    }

    /** The system's part: BOOT_COMPLETED to the manifest receiver, then the started service's intent to onHandleIntent. */
    Boot_IntentService boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast to the receiver; until the looper runs, no service has been
        // started.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("BOOT_COMPLETED started no service", started);
        assertEquals(Boot_IntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so its synchronous work is done
        // when boot returns; work it posts to the main looper with a delay is not.
        Boot_IntentService service = Robolectric.buildIntentService(Boot_IntentService.class, started).create().get();
        service.onHandleIntent(started);
        return service;
    }

    ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Returns the first scheduled alarm whose PendingIntent targets the given receiver class,
        // or null when none does; the tests use null to assert that nothing was scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null
                    && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    Notification notification(int id) {
        // Null when no notification with this id was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into the string "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The scheduled check and the scheduled flash are armed again after the reboot. */
    @Test
    public void bootReArmsCheckAndFlashAlarms() throws Exception {
        Calendar lastCheck = Calendar.getInstance();
        lastCheck.add(Calendar.DAY_OF_MONTH, -1);
        lastCheck.set(Calendar.HOUR_OF_DAY, 3);
        lastCheck.set(Calendar.MINUTE, 30);
        Calendar flashAt = (Calendar) lastCheck.clone();
        flashAt.set(Calendar.HOUR_OF_DAY, 4);
        flashAt.set(Calendar.MINUTE, 15);
        // With updateFreq "2", the assertions below expect the check alarm three hours after the
        // last check.
        prefs.edit().putBoolean("scheduling", true).putLong("orarioSchedulingLabel2", lastCheck.getTimeInMillis())
                .putLong("lastCheck", lastCheck.getTimeInMillis()).putString("updateFreq", "2")
                .putBoolean("schedulingAutomaticFlash", true).putString("orarioSchedulingFlashLabel", "04:15")
                .putLong("lastCheckFlash", lastCheck.getTimeInMillis()).commit();

        Boot_IntentService service = boot();

        // every 3 hours: yesterday 03:30 + 3 h; the flash keeps its daily step: yesterday 04:15 + 24 h
        ShadowAlarmManager.ScheduledAlarm check = alarmFor(CheckBuildReceiver.class);
        ShadowAlarmManager.ScheduledAlarm flash = alarmFor(FlashReceiver.class);
        // Worked example: last check yesterday 03:30 plus 3 h gives a trigger at yesterday 06:30,
        // and the exact value is compared.
        assertEquals(lastCheck.getTimeInMillis() + TimeUnit.HOURS.toMillis(3), check.getTriggerAtMs());
        // The flash alarm steps one day from 04:15 on the last check's day, which gives today at
        // 04:15.
        assertEquals(flashAt.getTimeInMillis() + TimeUnit.DAYS.toMillis(1), flash.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, flash.getType());
        // the foreground notification has the app's channel (API 26+)
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("10001", foreground.getChannelId());
        // the first boot under the app stores the installed build
        assertEquals(OLD_ZIP, new JSONObject(prefs.getString("lastBuildInstalledLabel", "{}")).getString("filename"));
    }

    /** Newer build: boot time and battery, "installed" notification, backups pruned, row flashed, rating in 36 h. */
    @Test
    public void newerBuildIsRecorded() throws Exception {
        installNewerBuild();
        lastInstalled(OLD_ZIP, OLD_DATE);
        prefs.edit().putBoolean("rateCurrentBuildDialog", true).putString("backupsToKeep", "1").commit();
        // Backups sit in a per-device folder under TWRP/BACKUPS; its name is arbitrary here.
        File serial = new File(Environment.getExternalStorageDirectory(), "TWRP/BACKUPS/a1b2c3d4");
        String[] backups = {"2019-06-01--10-00-00", "2019-07-01--10-00-00", "2019-07-14--10-00-00", "DO_NOT_DELETE"};
        for (int i = 0; i < backups.length; i++) {
            File dir = new File(serial, backups[i]);
            assertTrue(dir.mkdirs() && new File(dir, "boot.emmc.win").createNewFile());
            // Modified times grow by a fixed step in array order, so the array runs from oldest to
            // newest.
            dir.setLastModified(1560000000000L + i * 1000000000L);
        }
        UpdateInfo row = new UpdateInfo();
        row.setName(NEW_ZIP);
        row.setVersion("16.0");
        row.setBuildDate(NEW_DATE);
        BuildDao dao = new BuildDao(app);
        // A saved row for the new build lets the boot mark it as flashed, which is checked at the
        // end.
        dao.save(row);
        // Lower bound for the stored boot timestamp and the base of the 36-hour rating alarm.
        long before = System.currentTimeMillis();

        boot();

        assertTrue(prefs.getLong("timestampBootCurrentBuild", -1) >= before);
        // 83 comes from the sticky battery intent sent in setUp.
        assertEquals(83, prefs.getInt("percentualeBatteriaBootCurrentBuild", -1));
        // The default is true, so this passes only if the flag was actually stored as false.
        assertFalse(prefs.getBoolean("camePreviousBuild", true));
        JSONObject label = new JSONObject(prefs.getString("lastBuildInstalledLabel", "{}"));
        assertEquals(NEW_ZIP, label.getString("filename"));
        assertEquals(NEW_DATE, label.getLong("datetime"));
        assertEquals(app.getString(R.string.new_build_installed_success), text(notification(129)));
        // With backupsToKeep 1, only the newest dated backup survives, and DO_NOT_DELETE is kept
        // as well.
        assertEquals("[2019-07-14--10-00-00, DO_NOT_DELETE]", sortedList(serial));
        assertTrue(new BuildDao(app).findBuild(NEW_ZIP, false).isHasBeenFlashed());
        ShadowAlarmManager.ScheduledAlarm rate = alarmFor(RateNotifierReceiver.class);
        assertEquals(NEW_ZIP, shadowOf(rate.operation).getSavedIntent().getStringExtra("filename"));
        long in36h = rate.getTriggerAtMs() - before;
        // The rating alarm must fall 36 hours after the boot started, with one minute of slack for
        // the time the boot took.
        assertTrue(in36h >= TimeUnit.HOURS.toMillis(36) && in36h < TimeUnit.HOURS.toMillis(36) + 60000);
    }

    static String sortedList(File dir) {
        String[] names = dir.list();
        // The order of dir.list is unspecified, so the names are sorted before comparing.
        java.util.Arrays.sort(names);
        return java.util.Arrays.toString(names);
    }

    /** Older build: 10 s after boot camePreviousBuild is set and the notification leads to ActivityBootReceiver. */
    @Test
    public void olderBuildIsTheReturnToAPreviousOne() throws Exception {
        lastInstalled(NEW_ZIP, NEW_DATE);
        prefs.edit().putBoolean("rateCurrentBuildDialog", true).commit();

        boot();
        // Right after onHandleIntent the flag is still unset, because the previous-build work
        // waits on the main looper.
        assertFalse(prefs.getBoolean("camePreviousBuild", false));
        // Advancing the looper ten seconds runs the delayed work.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertTrue(prefs.getBoolean("camePreviousBuild", false));
        assertEquals(OLD_ZIP, new JSONObject(prefs.getString("lastBuildInstalledLabel", "{}")).getString("filename"));
        // The older-build path posts no install notification and schedules no rating alarm.
        assertNull(notification(129));
        assertNull(alarmFor(RateNotifierReceiver.class));
        Notification n = notification(37367);
        assertEquals(app.getString(R.string.detectedReturnOlderBuild), text(n));
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityBootReceiver.class.getName(), tapped.getComponent().getClassName());
        assertEquals(NEW_ZIP, tapped.getStringExtra("filename"));

        // Launches the activity with the notification's saved intent, as a tap would.
        ActivityBootReceiver activity = Robolectric.buildActivity(ActivityBootReceiver.class, tapped).setup().get();
        assertTrue(activity.cameFromPreviousBuild);
        assertTrue(Screen.dialogTexts().toString(), Screen.dialogTexts().contains(app.getString(R.string.detectedReturnOlderBuild)));
        // OK: the rating screen of the build left behind
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The first activity started after OK must be the rating screen for the build that was
        // left.
        Intent rating = Screen.startedActivities(activity).get(0);
        assertEquals(RatingsActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(NEW_ZIP, rating.getStringExtra("name_buildIntentExtra"));
        assertTrue(activity.isFinishing());
    }

    /** Same build rebooted: neither branch; nothing stored, notified or scheduled. */
    @Test
    public void sameBuildChangesNothing() throws Exception {
        lastInstalled(OLD_ZIP, OLD_DATE);
        prefs.edit().putBoolean("rateCurrentBuildDialog", true).commit();
        // Kept to prove that the stored string is unchanged, not merely equivalent.
        String label = prefs.getString("lastBuildInstalledLabel", "");

        boot();
        // Advancing the looper rules out delayed work as well.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertEquals(label, prefs.getString("lastBuildInstalledLabel", ""));
        assertFalse(prefs.contains("timestampBootCurrentBuild"));
        assertFalse(prefs.contains("camePreviousBuild"));
        assertNull(notification(129));
        assertNull(notification(37367));
        assertNull(alarmFor(RateNotifierReceiver.class));
        // No check alarm either, since scheduling is not enabled in this test's preferences.
        assertNull(alarmFor(CheckBuildReceiver.class));
    }
}
