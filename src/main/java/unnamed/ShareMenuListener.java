/*
 * Fills a context menu with two share entries, Twitter first and Google+ second, and reaches the
 * activity for the package check through the task's fragment.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.garvanix.cmromdownloader.R;

public class ShareMenuListener implements View.OnCreateContextMenuListener {
    public final CurrentBuildFragment.CheckBuildTask task;

    public ShareMenuListener(CurrentBuildFragment.CheckBuildTask task) {
        this.task = task;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The Google+ entry is added in both branches and only its enabled state differs, so the
        // menu always holds exactly two items in the same order.
        contextMenu.add(R.string.shareTwitter);
        // the Google+ entry is only usable when its app is installed
        if (LineageUpdateHelper.isPackageInstalled("com.google.android.apps.plus", this.task.fragment.getActivity()))
            contextMenu.add(R.string.shareGooglePlus);
        else
            contextMenu.add(R.string.shareGooglePlus).setEnabled(false);
    }
}
