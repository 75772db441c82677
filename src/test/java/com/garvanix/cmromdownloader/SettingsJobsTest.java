package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toolbar;

import com.garvanix.cmromdownloader.activities.Preferences;
import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import unnamed.LineageUpdateHelper;

/** Each setting's job, done on the settings screen as a person does it. */
public class SettingsJobsTest extends SettingsScreen {

    /** Job 1: the first opening asks for the recovery; the screen shows its toolbar and summaries; back closes it. */
    @Test
    public void screenOpensWithToolbarAndSummariesAndBackClosesIt() throws Exception {
        open();
        assertTrue(Screen.dialogTexts().toString(), Screen.dialogTexts().contains("TWRP"));
        ListView recoveries = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        recoveries.performItemClick(recoveries.getChildAt(0), 0, 0);
        Screen.settle(50);
        assertEquals("TWRP", prefs.getString("recoveryInstalledLabel", null));
        Toolbar bar = toolbar(screen.getWindow().getDecorView());
        assertEquals("CM ROM Downloader 1.0 (1)", bar.getTitle().toString());
        navigationButton(bar).performClick();
        assertTrue(screen.isFinishing());

        // what earlier settings left: a check at 07:05 last run on 1 Dec 2025 09:30, a flash at 03:30, vote 4
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 5);
        Calendar last = Calendar.getInstance();
        last.set(2025, Calendar.DECEMBER, 1, 9, 30);
        prefs.edit().putLong("orarioSchedulingLabel2", at.getTimeInMillis()).putLong("lastCheck", last.getTimeInMillis())
                .putString("orarioSchedulingFlashLabel", "03:30").putInt("flashIfVoteHigherThanLabel", 4).commit();
        open();
        assertTrue(Screen.dialogTexts().toString(), Screen.dialogTexts().isEmpty());
        assertTrue(row("choiceRecovery").toString(), row("choiceRecovery").contains("TWRP"));
        assertTrue(row("scheduling").toString(), row("scheduling").contains("07:05 (Last check: 12/1/25 9:30 AM)"));
        assertTrue(row("schedulingAutomaticFlash").toString(), row("schedulingAutomaticFlash").contains("03:30"));
        assertTrue(row("flashIfVoteHigherThan").contains("Flash only builds rated higher than 4 out of 5"));
        assertTrue(row("update_size").toString(), row("update_size").contains("Delta"));
    }

    static ListView find(android.view.View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Job 2: the scheduled check on with its time, the frequency rescheduling it, off cancelling it. */
    @Test
    public void scheduledCheckOnRescheduledAndOff() throws Exception {
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").putLong("lastCheck", 1765350000000L).commit();
        rateApp();
        open();
        tap("scheduling");
        pickTime(0, 0, false);
        assertFalse(checked("scheduling"));
        assertTrue(alarms(CheckBuildReceiver.class).isEmpty());

        tap("scheduling");
        pickTime(0, 0, true);
        assertTrue(checked("scheduling"));
        long midnight = next(0, 0, 0);
        assertEquals(midnight, prefs.getLong("orarioSchedulingLabel2", -1));
        assertTrue(row("scheduling").toString(), row("scheduling").contains("00:00"));
        assertEquals("Scheduled check starts tomorrow at 00:00", toast());
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms(CheckBuildReceiver.class);
        assertEquals(1, set.size());
        assertEquals(midnight + 86400000L, set.get(0).getTriggerAtMs());

        choose("updateFreq", "1");
        assertEquals("1", prefs.getString("updateFreq", null));
        assertTrue(row("updateFreq").contains(screen.getString(R.string.everyHour)));
        set = alarms(CheckBuildReceiver.class);
        assertEquals(1, set.size());
        assertEquals(1765350000000L + 3600000L, set.get(0).getTriggerAtMs());

        tap("scheduling");
        assertFalse(checked("scheduling"));
        assertEquals(screen.getString(R.string.schedulingDeleted), toast());
        assertFalse(prefs.contains("orarioSchedulingLabel2"));
        assertTrue(alarms(CheckBuildReceiver.class).isEmpty());
        assertTrue(row("scheduling").contains(screen.getString(R.string.summary_scheduling)));
    }

    /** Job 3 (an ad-free user): the automatic flash on after the warning and its time, off again; the cancel paths untick it. */
    @Test
    public void scheduledFlashOnAndOffAndCancelled() throws Exception {
        LineageUpdateHelper.adsRemoved = true;
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        open();
        tap("schedulingAutomaticFlash");
        assertTrue(Screen.dialogTexts().contains(screen.getString(R.string.messageWarning_automaticFlash)));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checked("schedulingAutomaticFlash"));

        tap("schedulingAutomaticFlash");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        pickTime(3, 30, false);
        assertFalse(checked("schedulingAutomaticFlash"));
        assertTrue(alarms(FlashReceiver.class).isEmpty());

        tap("schedulingAutomaticFlash");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        pickTime(3, 30, true);
        assertTrue(checked("schedulingAutomaticFlash"));
        assertEquals("03:30", prefs.getString("orarioSchedulingFlashLabel", null));
        assertTrue(row("schedulingAutomaticFlash").contains("03:30"));
        long when = next(3, 30, 86400000L);
        assertEquals(when, prefs.getLong("lastCheckFlash", -1) / 60000 * 60000);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms(FlashReceiver.class);
        assertEquals(1, set.size());
        assertEquals(when, set.get(0).getTriggerAtMs() / 60000 * 60000);
        assertTrue(toast(), toast().startsWith("Scheduled check starts ") && toast().endsWith(" at 03:30"));

        tap("schedulingAutomaticFlash");
        assertFalse(checked("schedulingAutomaticFlash"));
        assertFalse(prefs.contains("orarioSchedulingFlashLabel"));
        assertTrue(alarms(FlashReceiver.class).isEmpty());
        assertTrue(row("schedulingAutomaticFlash").contains(screen.getString(R.string.summary_schedulingFlash)));
    }

    /** Job 4: recovery, vote threshold, behaviour, release type, in-app browser, update size, backups to keep, check on start. */
    @Test
    public void otherChoicesAreStoredAndShown() throws Exception {
        LineageUpdateHelper.adsRemoved = true;
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        open();
        choose("choiceRecovery", screen.getString(R.string.cwm_entry));
        assertEquals("CWM", prefs.getString("recoveryInstalledLabel", null));
        assertTrue(row("choiceRecovery").contains(screen.getString(R.string.cwm_entry)));
        assertFalse(Preferences.getAdditionalZipFlash(screen).isEnabled());
        assertFalse(Preferences.getBackupsToKeep(screen).isEnabled());
        choose("choiceRecovery", screen.getString(R.string.twrp_entry));
        assertEquals("TWRP", prefs.getString("recoveryInstalledLabel", null));
        assertTrue(Preferences.getAdditionalZipFlash(screen).isEnabled());

        tap("flashIfVoteHigherThan");
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.dialog_ratingbar)).setRating(4);
        ((Button) rating.findViewById(R.id.rank_dialog_button)).performClick();
        Screen.settle(50);
        assertTrue(checked("flashIfVoteHigherThan"));
        assertEquals(4, prefs.getInt("flashIfVoteHigherThanLabel", -1));
        assertTrue(row("flashIfVoteHigherThan").contains("Flash only builds rated higher than 4 out of 5"));

        choose("comportamento", "1");
        assertEquals("1", prefs.getString("comportamento", null));
        assertTrue(row("comportamento").contains(screen.getString(R.string.onlyNotification)));

        choose("release", "Snapshot");
        assertEquals("Snapshot", prefs.getString("release", null));
        assertEquals(screen.getString(R.string.deltaAvailableOnlyForNightly), toast());

        tap("inAppBrowserLabel");
        assertFalse(prefs.getBoolean("inAppBrowserLabel", true));

        choose("update_size", "Full Zip");
        ShadowDialog.reset();
        choose("update_size", "Delta");
        assertEquals("Delta", prefs.getString("update_size", null));
        assertTrue(Screen.dialogTexts().contains(screen.getString(R.string.deltaTutorialTitle)));

        choose("backupsToKeep", "2");
        assertEquals("2", prefs.getString("backupsToKeep", null));
        Screen.settle(300);
        assertTrue(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "TWRP/BACKUPS").isDirectory());

        tap("checkNewBuildOnAppBootLabel");
        assertTrue(prefs.getBoolean("checkNewBuildOnAppBootLabel", false));
    }
}
