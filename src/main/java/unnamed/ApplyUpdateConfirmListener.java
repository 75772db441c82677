/*
 * On the dialog's button, deletes the existing update file and starts downloading the update
 * described by info. It then reports a download result with code 2 and the helper's file name.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.garvanix.cmromdownloader.models.UpdateInfo;

public final class ApplyUpdateConfirmListener implements DialogInterface.OnClickListener {

    public final UnifiedFile updater;
    public final Context context;
    public final UpdateInfo info;

    public ApplyUpdateConfirmListener(UnifiedFile updater, Context context, UpdateInfo info) {
        this.updater = updater;
        this.context = context;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Delete the old update
        updater.delete();
        // Download the new update
        LineageUpdateHelper.startDownload(context, info);
        // This runs after startDownload, so it sends whatever value fileName holds once that call
        // has returned.
        LineageUpdateHelper.sendDownloadResult(context, 2, LineageUpdateHelper.fileName);
    }
}
