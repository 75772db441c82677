/*
 * Starts a download of the first available update from the receiver's stored context when its
 * dialog button is pressed.
 */
package unnamed;

import android.content.DialogInterface;

public class FullZipDownloadListener
    implements android.content.DialogInterface.OnClickListener
{

    public final DownloadBroadcastReceiver receiver;

    public FullZipDownloadListener(DownloadBroadcastReceiver receiver)
    {
        super();
        this.receiver = receiver;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // Passes the helper's debugMode flag, whereas UpdateDownloadListener passes false in that
        // position.
        LineageUpdateHelper.prepareDownload(receiver.context, LineageUpdateHelper.getFirstUpdate(), LineageUpdateHelper.debugMode, true, null);
    }
}
