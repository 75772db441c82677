/*
 * Opens the developer's store page in response to a tap on the preference, using the preferences
 * screen as the context.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the store page where the ad-free version is sold.
 */
public class AdFreeClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences preferences;

    public AdFreeClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LineageUpdateHelper.openUrl(Preferences.getActivityContext(preferences), Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
        // Returning true reports the click as handled.
        return true;
    }
}
