/*
 * Opens the zip picker from the preferences screen with request code 192841, which keeps this pick
 * apart from the other zip slots.
 */
package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the zip picker with request code 192841 (fifth additional zip slot).
 */
public class AdditionalZip5ClickListener implements Preference.OnPreferenceClickListener {

    public final Preferences preferences;

    public AdditionalZip5ClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LineageUpdateHelper.openZipPicker(((Activity) Preferences.getActivityContext(preferences)),
                192841);
        // Returning true reports the click as handled.
        return true;
    }
}
