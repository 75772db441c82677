/*
 * Unchecks the preference from Preferences.getSchedulingFlashPreference when the time picker is
 * canceled. A chosen time goes to TimeSetListener instead, so this runs only on cancel.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.Preferences;

public class TimePickerCancelListener implements DialogInterface.OnCancelListener {
    public final ShowTimePickerListener listener;

    public TimePickerCancelListener(ShowTimePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        Preferences.getSchedulingFlashPreference(this.listener.settings.preferences).setChecked(false);
    }
}
