/*
 * When the dialog it is attached to is canceled, unchecks the preference returned by
 * Preferences.getSchedulingPreference, so the checkbox does not stay on after a cancel.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.Preferences;

public class PreferencesCancelListener implements DialogInterface.OnCancelListener {
    public final SettingsFragment settings;

    public PreferencesCancelListener(SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        Preferences.getSchedulingPreference(this.settings.preferences).setChecked(false);
    }
}
