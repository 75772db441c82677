package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toolbar;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.activities.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.server.StubServer;
import unnamed.LineageUpdateHelper;

/** What the settings tests share: the screen opened from the current-build page's menu, and a person's taps on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsScreen {
    StubServer server;
    MainActivity main;
    Preferences screen;
    SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        LineageUpdateHelper.adsRemoved = false;
    }

    /** The current-build page's menu "Settings", as a person opens it. */
    Preferences open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent settings = null;
        for (Intent intent : Screen.startedActivities(main))
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Preferences.class.getName()))
                settings = intent;
        assertNotNull(settings);
        screen = Robolectric.buildActivity(Preferences.class, settings).setup().get();
        Screen.settle(100);
        return screen;
    }

    int position(String key) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
                return i;
        return -1;
    }

    /** A tap on the row of the preference; false when the row is not on the screen. */
    boolean tap(String key) throws Exception {
        int i = position(key);
        if (i < 0)
            return false;
        ListView list = screen.getListView();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        Screen.settle(50);
        return true;
    }

    /** The texts the row of the preference shows (title, summary). */
    List<String> row(String key) {
        int i = position(key);
        ListView list = screen.getListView();
        return i < 0 ? new ArrayList<String>() : Screen.texts(list.getAdapter().getView(i, null, list));
    }

    /** A tap on a list preference, then on one of the entries its dialog lists. */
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

    /** Sets the latest time picker and presses its button (ok) or cancels it. */
    void pickTime(int hour, int minute, boolean ok) throws Exception {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        if (ok)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            picker.cancel();
        Screen.settle(50);
    }

    static void press(Dialog dialog, int button) throws Exception {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        Screen.settle(50);
    }

    /** The alarms set for a receiver. */
    List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(manager).getScheduledAlarms())
            if (receiver.getName().equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                out.add(alarm);
        return out;
    }

    /** Today at the given time, moved on by the interval when that time has passed, as the listeners do. */
    static long next(int hour, int minute, long interval) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis() + (at.after(Calendar.getInstance()) ? 0 : interval);
    }

    /** Runs the looper until the condition holds, for at most the given time. */
    static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Screen.settle(50);
        Screen.settle(50);
        return condition.getAsBoolean();
    }

    /** The app's own "rate the app" button, as a person who rated the app pressed it. */
    void rateApp() {
        Context app = RuntimeEnvironment.getApplication();
        new unnamed.RateAppClickListener(app, null, new Dialog(app)).onClick(null);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Toolbar toolbar(View view) {
        if (view instanceof Toolbar)
            return (Toolbar) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static ImageButton navigationButton(Toolbar bar) {
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton)
                return (ImageButton) bar.getChildAt(i);
        return null;
    }
}
