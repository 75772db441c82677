/*
 * The confirm button of the clear-zip question removes the stored entry from the settings' shared
 * preferences, resets that slot's summary by request code, then closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Clears the additional zip saved under zipId and puts the slot's default summary back.
 */
public class ClearZipPositiveListener implements DialogInterface.OnClickListener {
    public final Preferences preferences;
    public final String zipId;
    public final int requestCode;

    public ClearZipPositiveListener(Preferences preferences, String zipId, int requestCode) {
        this.preferences = preferences;
        this.zipId = zipId;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // apply() writes to disk in the background, but the in-memory preferences already lack the
        // key when the summary is reset.
        Preferences.getSharedPrefs(preferences).edit().remove(zipId).apply();
        Preferences.resetAdditionalZipSummary(preferences, requestCode);
        dialog.dismiss();
    }
}
