/*
 * Dialog button handler that opens a 24-hour time picker starting at 00:00. It attaches a
 * TimeSetListener and a TimePickerCancelListener, and both reach the settings fragment through
 * this object.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.Preferences;

public class ShowTimePickerListener implements DialogInterface.OnClickListener {
    public final SettingsFragment settings;

    public ShowTimePickerListener(SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        // A new TimeSetListener is created on each click, so its handled flag starts false for
        // every dialog shown.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(Preferences.getActivityContext(this.settings.preferences), new TimeSetListener(this), 0, 0, true);
        timePickerDialog.setOnCancelListener(new TimePickerCancelListener(this));
        timePickerDialog.show();
    }
}
