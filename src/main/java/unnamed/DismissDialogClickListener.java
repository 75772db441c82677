package unnamed;

import android.content.DialogInterface;

/**
 * Closes the dialog for whichever button it is attached to.
 */
public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
