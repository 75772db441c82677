/*
 * Clicking the entry sends a fixed social-page address to LineageUpdateHelper.openUrl, with the
 * settings activity as the context.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the ROM's Google+ page.
 */
public class GooglePlusClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences preferences;

    public GooglePlusClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LineageUpdateHelper.openUrl(Preferences.getActivityContext(preferences), Uri.parse("https://plus.google.com/+LineageOS"));
        // Returning true tells the framework the click was dealt with.
        return true;
    }
}
