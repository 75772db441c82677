/*
 * Turns a click on a settings entry into a zip-picker launch on the settings screen's activity,
 * tagged with a request code that tells the activity's result which slot the picked file is for.
 */
package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the zip picker with request code 192837 (first additional zip slot).
 */
public class AdditionalZipClickListener implements Preference.OnPreferenceClickListener {

    public final Preferences preferences;

    public AdditionalZipClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LineageUpdateHelper.openZipPicker(((Activity) Preferences.getActivityContext(preferences)),
                192837);
        // Returning true marks the click as handled.
        return true;
    }
}
