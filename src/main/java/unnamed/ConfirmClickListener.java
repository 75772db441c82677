package unnamed;

import android.content.DialogInterface;

/**
 * Starts downloading the first available update from the dialog's context.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final UpdateChoiceDialog owner;

    public ConfirmClickListener(UpdateChoiceDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The build comes from Utils.getFirstUpdate rather than from the dialog or the clicked
        // button.
        Utils.prepareDownload(owner.context, Utils.getFirstUpdate(), Utils.debugMode, true, null);
    }
}
