/*
 * On click, reboots to recovery through the helper, using the context and updater name read from
 * the holding listener at click time.
 */
package unnamed;

import android.content.DialogInterface;

public class InstallClickListener implements DialogInterface.OnClickListener {

    public final ApplyUpdateClickListener holder;

    public InstallClickListener(ApplyUpdateClickListener holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LineageUpdateHelper.rebootToRecovery(holder.context, holder.updater.name);
    }
}
