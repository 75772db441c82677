/*
 * Responds to a dialog button by opening a second dialog that asks for confirmation before an
 * update is applied. Its Update button goes to InstallClickListener and its Cancel button to
 * DismissApplyUpdateDialogListener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.garvanix.cmromdownloader.R;

public final class ApplyUpdateClickListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final UnifiedFile updater;

    public ApplyUpdateClickListener(Context context, UnifiedFile updater) {
        this.context = context;
        this.updater = updater;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.apply_update_dialog_title);
        alert.setMessage(context.getString(R.string.reallyApplyUpdate));

        // Both button listeners are built with this object, whose context and updater fields are
        // public.
        alert.setPositiveButton(R.string.update, new InstallClickListener(this));
        alert.setNegativeButton(R.string.cancel, new DismissApplyUpdateDialogListener(this));

        alert.create().show();
    }
}
