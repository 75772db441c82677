/*
 * Closes the oversized-delta prompt by cancelling the dialog; the receiver passed in is not
 * stored.
 */
package unnamed;

import android.content.DialogInterface;

public class FullZipCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    public FullZipCancelListener(DownloadBroadcastReceiver receiver)
    {
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
