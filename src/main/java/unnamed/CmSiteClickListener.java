/*
 * Clicking the entry opens a download page built from a fixed base address plus the device name
 * LineageUpdateHelper reports.
 */
package unnamed;

import android.net.Uri;
import android.preference.Preference;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the ROM's download page for this device.
 */
public class CmSiteClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences preferences;

    public CmSiteClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The device name becomes the last path segment, so the page follows whatever device the
        // helper reads.
        LineageUpdateHelper.openUrl(Preferences.getActivityContext(preferences), Uri.parse("https://download.lineageos.org/" + LineageUpdateHelper.getDeviceName()));
        return true;
    }
}
