/*
 * Preference click handler that opens a fixed web page through LineageUpdateHelper.openUrl, using
 * the settings activity's context.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the ROM's Twitter page.
 */
public class TwitterClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences preferences;

    public TwitterClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LineageUpdateHelper.openUrl(Preferences.getActivityContext(preferences), Uri.parse("https://twitter.com/LineageAndroid"));
        // Returning true marks the click as handled.
        return true;
    }
}
