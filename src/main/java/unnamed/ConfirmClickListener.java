package unnamed;

import android.content.DialogInterface;

/**
 * Starts downloading the first available update from the dialog's context.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final DownloadBroadcastReceiver owner;

    public ConfirmClickListener(DownloadBroadcastReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The build comes from LineageUpdateHelper.getFirstUpdate rather than from the dialog or the clicked
        // button.
        LineageUpdateHelper.prepareDownload(owner.context, LineageUpdateHelper.getFirstUpdate(), LineageUpdateHelper.debugMode, true, null);
    }
}
