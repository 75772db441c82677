/*
 * Handles the time chosen in the picker. It saves the formatted time as a stored label and as the
 * preference summary, and picks a start time: the chosen time today, or that time plus the update
 * interval if it has already passed. It stores that start under "lastCheckFlash", asks
 * LineageUpdateHelper for root and an alarm at that moment, and shows a toast describing it.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.widget.TimePicker;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.Preferences;

import java.util.Calendar;

public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final ShowTimePickerListener listener;
    /**
     * Set only after every step below succeeds, so the body runs at most once per listener; an
     * exception midway leaves it false, and a later call runs the whole body again.
     */
    public boolean handled;

    public TimeSetListener(ShowTimePickerListener listener) {
        this.listener = listener;
        this.handled = false;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        if (!this.handled) {
            String label, text;
            long interval, time;
            String dayText;
            Calendar calendar;
            calendar = Calendar.getInstance();
            // The date stays today's.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            // Only hour and minute change; seconds and milliseconds keep the current clock's
            // values. Example: at 14:30:20, picking 14:30 gives 14:30:20 plus a few ms, which the
            // check below does not find after a newer now, so it counts as past.
            calendar.set(Calendar.MINUTE, minute);
            label = Preferences.formatTime(hour, minute);
            Preferences.getSharedPrefs(this.listener.settings.preferences).edit().putString("orarioSchedulingFlashLabel", label).apply();
            Preferences.getSchedulingFlashPreference(this.listener.settings.preferences).setSummary(label);
            time = calendar.getTimeInMillis();
            text = this.listener.settings.preferences.getString(R.string.schedulingStart);
            // The interval comes from the updateFreq preference string, "5" when unset, and is
            // added only in the past-time branch.
            interval = LineageUpdateHelper.getFlashIntervalMillis(Preferences.getSharedPrefs(this.listener.settings.preferences).getString("updateFreq", "5"));
            // a time that is already past moves the start forward by the update interval
            if (!calendar.after(Calendar.getInstance())) {
                dayText = new StringBuilder().append(text).append(" ").append(this.listener.settings.preferences.getString(R.string.tomorrow)).toString();
                time = interval + calendar.getTimeInMillis();
            } else {
                dayText = new StringBuilder().append(text).append(" ").append(this.listener.settings.preferences.getString(R.string.today)).toString();
            }
            // The message is schedulingStart, then the today or tomorrow string, then the at
            // string, then the label, each joined by one space.
            text = new StringBuilder().append(dayText).append(" ").append(this.listener.settings.preferences.getString(R.string.at)).append(" ").append(label).toString();

            // The start is saved before the alarm is set, and the same value goes to
            // scheduleFlashAlarm.
            Preferences.getSharedPrefs(this.listener.settings.preferences).edit().putLong("lastCheckFlash", time).apply();
            LineageUpdateHelper.requestRootAccess();
            LineageUpdateHelper.scheduleFlashAlarm(Preferences.getActivityContext(this.listener.settings.preferences), time, false);
            Toast.makeText(Preferences.getActivityContext(this.listener.settings.preferences), text, Toast.LENGTH_SHORT).show();
            this.handled = true;
        }
    }
}
