/*
 * Dialog button handler that only dismisses the dialog; the listener passed to the constructor is
 * not kept.
 */
package unnamed;

import android.content.DialogInterface;

public class DismissApplyUpdateDialogListener implements DialogInterface.OnClickListener {

    public DismissApplyUpdateDialogListener(ApplyUpdateClickListener applyUpdateClickListener) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
