package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Keeps the saved additional zip: the question is only closed.
 */
public class ClearZipNegativeListener implements DialogInterface.OnClickListener {
    public final Preferences preferences;

    public ClearZipNegativeListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is written, so the saved zip and its summary stay as they are.
        dialog.dismiss();
    }
}
