/*
 * Handles a dialog button click by cancelling that dialog and then unchecking the scheduling-flash
 * preference of the fragment given to the constructor.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.Preferences;

public class DialogCancelListener implements DialogInterface.OnClickListener {

    public DialogCancelListener(SettingsFragment settingsFragment){
        this.settingsFragment = settingsFragment;
    }

    public final SettingsFragment settingsFragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel() rather than dismiss() also fires any cancel listener set on the dialog.
        dialog.cancel();
        Preferences.getSchedulingFlashPreference(settingsFragment.preferences).setChecked(false);
    }



}
