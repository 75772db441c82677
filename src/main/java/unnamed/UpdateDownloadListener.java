/*
 * Starts the download of the chosen build when the confirmation dialog's positive button is
 * pressed, using the adapter's context.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.models.UpdateInfo;

public class UpdateDownloadListener
    implements android.content.DialogInterface.OnClickListener
{

	public final BuildListAdapter adapter;
    public final UpdateInfo info;

    public UpdateDownloadListener(BuildListAdapter buildlistadapter, UpdateInfo updateinfo)
    {
        adapter = buildlistadapter;
        info = updateinfo;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        // Passes false where FullZipDownloadListener passes the helper's debugMode.
        LineageUpdateHelper.prepareDownload(BuildListAdapter.getContext(adapter), info, false, true, null);
    }
}
