/*
 * Dismisses the dialog on any button click. The activity given to the constructor is not stored or
 * used.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;

public class DismissMainDialogListener implements DialogInterface.OnClickListener {

    public DismissMainDialogListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
