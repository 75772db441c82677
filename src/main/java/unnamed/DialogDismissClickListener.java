package unnamed;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog it was constructed with, whichever view is clicked.
 */
public final class DialogDismissClickListener implements View.OnClickListener {
    public final Dialog dialog;

    public DialogDismissClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
