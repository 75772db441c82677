package unnamed;

import android.app.TimePickerDialog;
import android.widget.TimePicker;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.Preferences;

import java.util.Calendar;

/**
 * Handles the picked time of the scheduled check: stores it under orarioSchedulingLabel2 (read
 * back by the screen, the boot service and the retry), shows it as the summary and sets the
 * check alarm for that time today, or one update interval later when it has already passed.
 */
public class SchedulingTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final SettingsFragment settings;

    public SchedulingTimeSetListener(SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        Preferences preferences = settings.preferences;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the alarm falls exactly on the picked minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String label = Preferences.formatTime(hour, minute);
        long time = calendar.getTimeInMillis();
        String when;
        // A time equal to now counts as passed. Example: picking 08:00 at 09:15 adds one update
        // interval and shows "tomorrow".
        if (!calendar.after(Calendar.getInstance())) {
            time += Preferences.getUpdateFrequency(preferences);
            when = preferences.getString(R.string.tomorrow);
        } else {
            when = preferences.getString(R.string.today);
        }
        // The stored value is the picked time of today, without the interval added to time.
        Preferences.getSharedPrefs(preferences).edit().putLong("orarioSchedulingLabel2", calendar.getTimeInMillis()).apply();
        Preferences.getSchedulingPreference(preferences).setSummary(label);
        // Only time carries the shift, and the alarm goes off at it.
        LineageUpdateHelper.scheduleUpdateAlarm(Preferences.getActivityContext(preferences), time);
        Toast.makeText(Preferences.getActivityContext(preferences), preferences.getString(R.string.schedulingStart) + " " + when + " " + preferences.getString(R.string.at) + " " + label, Toast.LENGTH_SHORT).show();
    }
}
