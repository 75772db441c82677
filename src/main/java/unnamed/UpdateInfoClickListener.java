package unnamed;

import android.view.View;

import com.garvanix.cmromdownloader.models.UpdateInfo;

/**
 * Decides whether a click on an update asks before downloading or goes to prepareDownload
 * directly.
 */
public class UpdateInfoClickListener implements View.OnClickListener {
    public final BuildListAdapter owner;
    public final boolean fileDownloaded;
    public final UpdateInfo info;

    public UpdateInfoClickListener(BuildListAdapter owner, boolean fileDownloaded, UpdateInfo info) {
        this.owner = owner;
        this.fileDownloaded = fileDownloaded;
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        // A build not yet downloaded is confirmed through the adapter's download dialog.
        if (!fileDownloaded) {
            BuildListAdapter.startDownload(owner, info);
        } else {
            // A downloaded build goes straight to prepareDownload, which offers flashing it.
            LineageUpdateHelper.prepareDownload(BuildListAdapter.getContext(owner), info, LineageUpdateHelper.debugMode, true, null);
        }
    }
}
