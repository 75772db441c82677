/*
 * Clicking the entry hands the fixed FAQ address to LineageUpdateHelper.openUrl, using the
 * settings activity as context.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the app's FAQ page.
 */
public class FaqClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences preferences;

    public FaqClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LineageUpdateHelper.openUrl(Preferences.getActivityContext(preferences), Uri.parse("https://downloader.example/cmdownloader/faq"));
        // True reports the click as handled to the preference.
        return true;
    }
}
