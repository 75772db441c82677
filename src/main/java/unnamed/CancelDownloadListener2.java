package unnamed;

import android.content.DialogInterface;

public class CancelDownloadListener2
    implements android.content.DialogInterface.OnClickListener
{

    /**
     * The receiver is not kept. The click only cancels the dialog.
     */
    public CancelDownloadListener2(DownloadBroadcastReceiver receiver)
    {
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
