/*
 * Clicking the entry passes a fixed social-page address to LineageUpdateHelper.openUrl, with the
 * settings activity supplying the context.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the ROM's Facebook page.
 */
public class FacebookClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences preferences;

    public FacebookClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LineageUpdateHelper.openUrl(Preferences.getActivityContext(preferences), Uri.parse("https://www.facebook.com/LineageOS"));
        // Returning true marks the click as consumed.
        return true;
    }
}
