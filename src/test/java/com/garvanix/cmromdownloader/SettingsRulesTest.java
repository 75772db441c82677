/*
 * Checks the rules underneath the settings rather than single jobs: which rows stay locked without
 * the ad-free version, what rating the app unlocks, and how without a billing service a donation
 * is answered. It also checks how each frequency option maps to a check interval, a flash interval
 * and a label, when the next check falls, and the paths for a refused card tree, a device with A/B
 * updates and a zip that cannot be read. Each test uses the same SettingsScreen helpers and setUp
 * as SettingsJobsTest.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.garvanix.cmromdownloader.activities.Preferences;
import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;

import unnamed.LineageUpdateHelper;

/** The rules the settings rest on: the locks, the frequencies, the next check time, the error paths. */
public class SettingsRulesTest extends SettingsScreen {

    /**
     * Rows closed to users without the ad-free version; the first two (frequency and backups) open
     * once the app is rated, which the loop after rateApp checks with i < 2.
     */
    static final String[] LOCKED = {"updateFreq", "backupsToKeep", "schedulingAutomaticFlash", "flashIfVoteHigherThan", "checkNewBuildOnAppBootLabel"};

    /** Without the ad-free version the locked rows do nothing; rating the app opens only frequency and backups;
     * without the store's billing service a donation is answered unpaid. */
    @Test
    public void adFreeRatedAppAndPurchaseLocksStayInForce() throws Exception {
        open();
        choose("donate_page", "donation_1");
        // No billing service is bound here, so billing never initializes, no buy intent is
        // launched and the donation brings neither thanks nor a purchase.
        assertFalse(Preferences.getBilling(screen).isInitialized());
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
        assertTrue(!"Thank you for your donation".equals(toast()) && Preferences.getBilling(screen).productCache.purchases.isEmpty());
        String adFreeOnly = screen.getString(R.string.adfreeOnly);
        for (String key : LOCKED) {
            // The dialog record is cleared first, so a dialog left over from an earlier row cannot
            // pass for one opened by this tap.
            ShadowDialog.reset();
            tap(key);
            assertFalse(key, screen.findPreference(key).isEnabled());
            assertNull(key, ShadowDialog.getLatestDialog());
        }
        assertTrue(row("updateFreq").contains(screen.getString(R.string.pref_update_freq) + " " + adFreeOnly));
        assertTrue(row("schedulingAutomaticFlash").contains(adFreeOnly + " - " + screen.getString(R.string.summary_schedulingFlash)));
        assertFalse(checked("schedulingAutomaticFlash") || checked("flashIfVoteHigherThan") || checked("checkNewBuildOnAppBootLabel"));
        assertFalse(screen.findPreference("backupCategory").isEnabled());
        assertTrue(position("adfree_version") >= 0);

        rateApp();
        open();
        for (int i = 0; i < LOCKED.length; i++)
            assertEquals(LOCKED[i], i < 2, screen.findPreference(LOCKED[i]).isEnabled());
        assertFalse(screen.findPreference("backupCategory").isEnabled() || LineageUpdateHelper.adsRemoved);
    }

    /** "1".."8" are every hour .. monthly (the flash moves on by at least a day); anything else is no interval. */
    @Test
    public void frequencyParsing() throws Exception {
        long hour = 3600000L, day = 24 * hour;
        // Parallel arrays: index i holds the interval and the label for option i+1. Option "1" is
        // one hour and option "8" is thirty days.
        long[] intervals = {hour, 3 * hour, 6 * hour, 12 * hour, day, 7 * day, 14 * day, 30 * day};
        int[] names = {R.string.everyHour, R.string.every3Hours, R.string.every6Hours, R.string.every12Hours,
                R.string.check_daily, R.string.check_weekly, R.string.check_bi_weekly, R.string.check_monthly};
        open();
        for (int i = 0; i < 8; i++) {
            String option = String.valueOf(i + 1);
            assertEquals(intervals[i], LineageUpdateHelper.getUpdateIntervalMillis(option));
            assertEquals(screen.getString(names[i]), Preferences.getUpdateFrequencyLabel(screen, option));
            // A flash is never more often than daily: option "1" gives a day, while option "6"
            // keeps its seven days.
            assertEquals(Math.max(day, intervals[i]), LineageUpdateHelper.getFlashIntervalMillis(option));
        }
        // Unknown options should give 0 for both intervals, so one sum checks both calls at once.
        assertEquals(0, LineageUpdateHelper.getUpdateIntervalMillis("every day") + LineageUpdateHelper.getFlashIntervalMillis("0"));
        assertEquals("", Preferences.getUpdateFrequencyLabel(screen, "9"));
    }

    /** A frequency change while off sets nothing; a time still ahead is today (a passed one: SettingsJobsTest.scheduledCheckOn_frequencyReschedules_offCancels). */
    @Test
    public void nextCheckTime() throws Exception {
        rateApp();
        open();
        // Weekly is chosen while scheduling is off, and it must not set any alarm.
        choose("updateFreq", "6");
        assertTrue(alarms(CheckBuildReceiver.class).isEmpty());
        Calendar now = Calendar.getInstance();
        // Skips the test from 23:58 onward, so 23:59 is still ahead for the whole run and next
        // adds nothing.
        assumeTrue(now.get(Calendar.HOUR_OF_DAY) < 23 || now.get(Calendar.MINUTE) < 58);
        tap("scheduling");
        pickTime(23, 59, true);
        assertEquals(Arrays.asList(next(23, 59, 0)), alarms(CheckBuildReceiver.class));
        assertEquals("Scheduled check starts today at 23:59", toast());
    }

    /** The card tree refused (dialog or picker) keeps internal storage; delta on an A/B device; an unreadable zip. */
    @Test
    @Config(shadows = TwoStorages.class)
    public void errorPaths() throws Exception {
        TwoStorages.card = ShadowEnvironment.addExternalDir("1234-5678");
        open();
        String notSelected = screen.getString(R.string.rootTreeNotSelected);
        choose("storageLocationLabel", "1");
        press(Dialog.BUTTON_NEGATIVE);
        assertEquals(notSelected, toast());
        assertEquals("0", prefs.getString("storageLocationLabel", null));
        choose("storageLocationLabel", "1");
        press(Dialog.BUTTON_POSITIVE);
        // The dialog refusal above already showed the same text, so the toasts are cleared to
        // prove this one comes from cancelling the picker.
        ShadowToast.reset();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(notSelected, toast());
        assertTrue(prefs.getString("storageLocationLabel", "").equals("0") && !prefs.contains("uriTreeSDCardLabel"));

        // Writes a copy of the device properties with A/B updates switched on; the finally removes
        // it so later steps and tests do not see it.
        File props = new File("target/device.prop");
        Files.write(props.toPath(), new String(Files.readAllBytes(Paths.get("stubs/device/device.prop")))
                .replace("ro.build.ab_update=false", "ro.build.ab_update=true").getBytes());
        try {
            choose("update_size", "Full Zip");
            choose("update_size", "Delta");
            // On an A/B device, Delta should be refused, with one dialog text that names the
            // method as unavailable and the switch back to Full Zip.
            assertTrue(Screen.dialogTexts().contains(screen.getString(R.string.deltaMethodNotAvailable) + ". " + screen.getString(R.string.switchedToFullZip)));
        } finally {
            props.delete();
        }

        tap("additionalZipFlash");
        // Points to a zip that does not exist, so the copy is expected to fail with a toast, store
        // no label and keep the default summary.
        Uri missing = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "gone.zip"));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertTrue(waitFor(() -> screen.getString(R.string.errorWhileCopying).equals(toast()), 5000));
        assertFalse(prefs.contains("additionalZipLabel"));
        assertTrue(row("additionalZipFlash").contains(screen.getString(R.string.summary_additionalZip)));
    }
}
