/*
 * Dialog button handler that cancels the download with the given id. If the helper reports that
 * download as active, it is removed from the system DownloadManager; otherwise DeltaService is
 * stopped. In both cases the fragment is refreshed afterwards.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garvanix.cmromdownloader.services.DeltaService;

public final class CancelDownloadClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final long downloadId;
    public final Fragment fragment;

    public CancelDownloadClickListener(Context context, long downloadId, Fragment refresh) {
        this.context = context;
        this.downloadId = downloadId;
        this.fragment = refresh;

    }

    public void onClick(DialogInterface dialog, int which) {
        if (LineageUpdateHelper.isDownloadActive(context, downloadId))
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).remove(this.downloadId);
        else {
            Intent delta = new Intent(context, DeltaService.class);
            context.stopService(delta);
        }
        LineageUpdateHelper.refreshFragment(this.fragment);
    }

}
