/*
 * Clicking the entry hands a fixed changelog address to LineageUpdateHelper.openUrl, with the
 * settings activity as context.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the changelog site.
 */
public class ChangelogClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences preferences;

    public ChangelogClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LineageUpdateHelper.openUrl(Preferences.getActivityContext(preferences), Uri.parse("https://logs.downloader.example/"));
        // True tells the preference framework the click was handled.
        return true;
    }
}
