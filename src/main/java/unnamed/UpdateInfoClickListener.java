package unnamed;

import android.view.View;

import com.garvanix.cmromdownloader.models.UpdateInfo;

/**
 * Decides whether a click on an update opens the fragment's own handling or starts the download
 * directly.
 */
public class UpdateInfoClickListener implements View.OnClickListener {
    public final ChangelogFragment owner;
    public final boolean showDialog;
    public final UpdateInfo info;

    public UpdateInfoClickListener(ChangelogFragment owner, boolean showDialog, UpdateInfo info) {
        this.owner = owner;
        this.showDialog = showDialog;
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        // When no dialog is wanted, the fragment handles the click itself.
        if (!showDialog) {
            ChangelogFragment.handleUpdateClick(owner, info);
        } else {
            // Otherwise the download starts straight from the fragment's host context.
            Utils.prepareDownload(ChangelogFragment.getHostContext(owner), info, Utils.debugMode, true, null);
        }
    }
}
