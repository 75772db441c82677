package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.activities.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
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
    StubServer server;
    MainActivity main;
    Preferences screen;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
    }

    @After
    public void tearDown() {
        server.stop();
        LineageUpdateHelper.adsRemoved = false;
    }

    /** A device with an SD card (volume 1234-5678): the app has a files folder on each storage. */
    @Implements(className = "android.app.ContextImpl")
    public static class TwoStorages extends ShadowContextImpl {
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File onCard = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
            onCard.mkdirs();
            return new File[]{getExternalFilesDir(type), onCard};
        }
    }

    void open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent settings = null;
        for (Intent intent : Screen.startedActivities(main))
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Preferences.class.getName()))
                settings = intent;
        assertNotNull(settings);
        screen = Robolectric.buildActivity(Preferences.class, settings).setup().get();
        Screen.settle(100);
    }

    int position(String key) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
                return i;
        return -1;
    }

    /** A tap on the row of the preference (false when it is not on the screen). */
    boolean tap(String key) throws Exception {
        int i = position(key);
        ListView list = screen.getListView();
        if (i >= 0)
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Screen.settle(50);
        return i >= 0;
    }

    /** The texts the row shows (title, summary). */
    List<String> row(String key) {
        int i = position(key);
        ListView list = screen.getListView();
        return i < 0 ? new ArrayList<String>() : Screen.texts(list.getAdapter().getView(i, null, list));
    }

    /** A tap on a list preference, then on the entry of that value in its dialog. */
    void choose(String key, String value) throws Exception {
        assertTrue(key, tap(key));
        ListPreference preference = (ListPreference) screen.findPreference(key);
        ListView entries = ((AlertDialog) preference.getDialog()).getListView();
        int i = preference.findIndexOfValue(value);
        entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
        Screen.settle(50);
    }

    boolean checked(String key) {
        return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
    }

    /** Sets the open time picker, then presses its button or cancels it. */
    void pickTime(int hour, int minute, boolean ok) throws Exception {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        if (ok)
            picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        else
            picker.cancel();
        Screen.settle(50);
    }

    static void press(int button) throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Screen.settle(50);
    }

    List<ScheduledAlarm> alarms(Class<?> receiver) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm alarm : Shadows.shadowOf(manager).getScheduledAlarms())
            if (receiver.getName().equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                out.add(alarm);
        return out;
    }

    /** Today at that time, or one interval later when that time has passed. */
    static long next(int hour, int minute, long interval) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis() + (at.after(Calendar.getInstance()) ? 0 : interval);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Screen.settle(50);
        return condition.getAsBoolean();
    }

    /** The app's own "rate the app" button, pressed. */
    static void rateApp() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        new RateAppClickListener(page, null, new Dialog(page)).onClick(null);
    }

    static <T> T first(android.view.View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = first(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
