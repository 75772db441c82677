package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * The user declined to pick the SD card root: as when the picker returns no tree, the storage
 * choice goes back to internal storage.
 */
public class RootTreeCancelListener implements DialogInterface.OnClickListener {
    public final Preferences preferences;

    public RootTreeCancelListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The dialog is already gone when the toast shows.
        Toast.makeText(Preferences.getActivityContext(preferences), preferences.getString(R.string.rootTreeNotSelected), Toast.LENGTH_LONG).show();
        // After this, the storage setting no longer points at a card that has no granted tree.
        Preferences.restoreDefaultStorage(preferences);
    }
}
