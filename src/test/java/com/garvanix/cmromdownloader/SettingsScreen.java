/*
 * Base for the settings tests: it starts a local server before each test, stores TWRP as the
 * recovery and resets the ad-free flag afterwards. open() builds the main page, clicks its
 * settings menu item and starts the Preferences activity from the intent that click produced,
 * keeping it in screen. The other helpers find a preference's row in that screen's list and tap
 * it, read its texts, pick list entries, press dialog buttons and set time pickers. They also read
 * scheduled alarms for a receiver, compute expected trigger times and poll for work that finishes
 * later. Every row helper reads screen, so open() must run before any of them.
 */
package com.garvanix.cmromdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.activities.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;
import unnamed.LineageUpdateHelper;
import unnamed.RateAppClickListener;

/** The settings screen opened from the current-build page's menu, and a person's taps on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsScreen {
    /**
     * A new server per test, started in setUp and stopped in tearDown; tests read its requests to
     * see what the app asked for.
     */
    StubServer server;
    Preferences screen;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored recovery keeps open() from asking for one; a test that wants the prompt removes
        // this first.
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
    }

    @After
    public void tearDown() {
        server.stop();
        // The ad-free flag is static, so it is reset here to keep one test's ad-free state from
        // leaking into the next.
        LineageUpdateHelper.adsRemoved = false;
    }

    /** A device with an SD card (volume 1234-5678): the app has a files folder on each storage. */
    @Implements(className = "android.app.ContextImpl")
    public static class TwoStorages extends ShadowContextImpl {
        /**
         * Must be set before the app asks for its files folders; it keeps its value from one test
         * to the next.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The card folder ignores type and is created on demand, so the app finds a files
            // folder on both storages.
            File onCard = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
            onCard.mkdirs();
            return new File[]{getExternalFilesDir(type), onCard};
        }
    }

    void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Of the activities the menu click started, only the one aimed at Preferences is built. If
        // there is none, screen keeps its value from an earlier open().
        for (Intent intent : Screen.startedActivities(main))
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Preferences.class.getName()))
                screen = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        Screen.settle(100);
    }

    /**
     * Returns the list index of the preference with this key, or -1 when it is not shown. Category
     * rows count toward the index too, so the index matches performItemClick.
     */
    int position(String key) {
        for (int i = 0; i < screen.getListView().getCount(); i++) {
            Object item = screen.getListView().getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                return i;
        }
        return -1;
    }

    View rowView(ListView list, int i) {
        // Builds a fresh row with no view to reuse, so its texts show the current title and
        // summary.
        return list.getAdapter().getView(i, null, list);
    }

    /** A tap on the row of the preference (false when it is not on the screen). */
    boolean tap(String key) throws Exception {
        int i = position(key);
        if (i >= 0)
            screen.getListView().performItemClick(rowView(screen.getListView(), i), i, i);
        Screen.settle(50);
        return i >= 0;
    }

    /** The texts the row shows (title, summary). */
    List<String> row(String key) {
        int i = position(key);
        return i < 0 ? new ArrayList<String>() : Screen.texts(rowView(screen.getListView(), i));
    }

    /** A tap on a list preference, then on the entry of that value in its dialog. */
    void choose(String key, String value) throws Exception {
        tap(key);
        ListPreference preference = (ListPreference) screen.findPreference(key);
        ListView entries = ((AlertDialog) preference.getDialog()).getListView();
        // The value must be one of the entry values, because its index is used to click the
        // matching row of the open dialog.
        int i = preference.findIndexOfValue(value);
        entries.performItemClick(rowView(entries, i), i, i);
        Screen.settle(50);
    }

    boolean checked(String key) {
        return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
    }

    /** Sets the open time picker, then presses its button or cancels it. */
    void pickTime(int hour, int minute, boolean ok) throws Exception {
        // Expects the most recent dialog to be the time picker that the last tap opened.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        if (ok)
            picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        else
            picker.cancel();
        Screen.settle(50);
    }

    static void press(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Screen.settle(50);
    }

    static List<Long> alarms(Class<?> receiver) {
        List<Long> out = new ArrayList<>();
        AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Keeps the trigger times of alarms whose PendingIntent targets the given receiver class,
        // in the order the alarm manager shadow lists them.
        for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                out.add(alarm.getTriggerAtMs());
        return out;
    }

    /** Today at that time, or one interval later when that time has passed. */
    static long next(int hour, int minute, long interval) {
        Calendar at = Calendar.getInstance();
        // Seconds and milliseconds are zeroed. At 10:00, next(7, 5, 0) is today 07:05 because that
        // has passed and the interval is 0; next(3, 30, 86400000) is tomorrow 03:30; next(23, 59,
        // 0) is today 23:59.
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE), hour, minute, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis() + (at.after(Calendar.getInstance()) ? 0 : interval);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        // Polls until the condition holds or time runs out, settling between checks, and returns
        // false on timeout instead of throwing.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Screen.settle(50);
        return condition.getAsBoolean();
    }

    /** The app's own "rate the app" button, pressed. */
    static void rateApp() {
        // A throwaway activity and dialog give the listener the context it needs; the click itself
        // passes no view.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        new RateAppClickListener(page, null, new Dialog(page)).onClick(null);
    }

    static <T> T first(View view, Class<T> type) {
        // Depth-first, checking the view itself first, so the outermost and earliest match is
        // returned, or null when there is none.
        T found = type.isInstance(view) ? type.cast(view) : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = first(((ViewGroup) view).getChildAt(i), type);
        return found;
    }

    static String toast() {
        // The text of the most recent toast, or null when none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
