/*
 * Handles a tap on a preference by opening the zip picker from the activity behind the given
 * Preferences, passing 192838. Returning true marks the click as handled.
 */
package unnamed;

import android.app.Activity;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

public class AdditionalZip2ClickListener implements Preference.OnPreferenceClickListener {

    public final Preferences preferences;

    public AdditionalZip2ClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The sibling listeners pass 192839 and 192840 here instead.
        LineageUpdateHelper.openZipPicker(((Activity) Preferences.getActivityContext(preferences)),
                192838);
        return true;
    }
}
