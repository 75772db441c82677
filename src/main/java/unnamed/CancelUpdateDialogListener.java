/*
 * Dismisses the download confirmation dialog by cancelling it; the adapter argument is not kept.
 */
package unnamed;

import android.content.DialogInterface;

public class CancelUpdateDialogListener
    implements android.content.DialogInterface.OnClickListener
{

    public CancelUpdateDialogListener(BuildListAdapter buildlistadapter)
    {
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.cancel();
    }
}
