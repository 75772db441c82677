/*
 * Dismisses the dialog that delivered the click and ignores the button index, so every button
 * behaves the same.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;

public class MainDismissListener implements DialogInterface.OnClickListener {
    public MainDismissListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
