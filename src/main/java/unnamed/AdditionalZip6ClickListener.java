/*
 * Opens the zip picker from the preferences screen with request code 192842, which keeps this pick
 * apart from the other zip slots.
 */
package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the zip picker with request code 192842 (sixth additional zip slot).
 */
public class AdditionalZip6ClickListener implements Preference.OnPreferenceClickListener {

    public final Preferences preferences;

    public AdditionalZip6ClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LineageUpdateHelper.openZipPicker(((Activity) Preferences.getActivityContext(preferences)),
                192842);
        // Returning true reports the click as handled.
        return true;
    }
}
