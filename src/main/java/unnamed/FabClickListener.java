package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.MainActivity;

/**
 * The floating button of the current-build page, acting on the state its icon shows: cancel while a
 * download or the delta service runs, check when no build was checked yet, flash when the build
 * found is already downloaded, and download it otherwise.
 */
public class FabClickListener implements View.OnClickListener {

    public final CurrentBuildFragment fragment;

    public FabClickListener(CurrentBuildFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Context context = fragment.getActivity();
        // While a check is running the button only shows its progress.
        if (fragment.checkTask != null && fragment.checkTask.getStatus() == AsyncTask.Status.RUNNING)
            return;

        // The id of the last download started, or -1 when nothing was stored under
        // idDownloadLabel.
        long downloadId = CurrentBuildFragment.getPrefs(fragment).getLong("idDownloadLabel", -1L);
        // The branches are tried in this order, so a running download always offers to stop it
        // first. The flash dialog needs fileName to be non-null and already on disk.
        if (LineageUpdateHelper.isUpdateRunning(context, downloadId)) {
            LineageUpdateHelper.showStopDownloadDialog(context, downloadId, fragment);
        } else if (!LineageUpdateHelper.isRunning) {
            fragment.checkForNewBuild();
        } else if (LineageUpdateHelper.fileName != null
                && LineageUpdateHelper.isFileDownloaded(context, LineageUpdateHelper.fileName)) {
            MainActivity.showFlashConfirmDialog((MainActivity) fragment.getActivity(), context,
                    LineageUpdateHelper.fileName, false);
        } else if (!fragment.folderAvailable) {
            // A download is refused with a toast while the download folder is not available.
            Utils.showToast(fragment, R.string.exceptionDownloadFolder, context, Toast.LENGTH_LONG);
        } else {
            fragment.startDownload();
        }
    }
}
