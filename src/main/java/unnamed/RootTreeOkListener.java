package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Opens the system folder picker so the user can grant the SD card's root tree; the result comes
 * back to the settings screen with the given request code (113 storage move, 114 TWRP folders).
 */
public class RootTreeOkListener implements DialogInterface.OnClickListener {
    public final Preferences preferences;
    public final int requestCode;

    public RootTreeOkListener(Preferences preferences, int requestCode) {
        this.preferences = preferences;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No starting folder is given, so the picker opens where the system chooses.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Started from the settings screen, not the dialog, so that screen's onActivityResult
        // receives requestCode.
        preferences.startActivityForResult(intent, requestCode);
    }
}
