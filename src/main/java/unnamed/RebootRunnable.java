/*
 * Run on the UI thread by RebootScheduler. It shows the activity's progress dialog with a
 * going-to-reboot message, then reboots to recovery with the scheduler's context and file name.
 */
package unnamed;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.MainActivity;

public class RebootRunnable implements Runnable {
    public final RebootScheduler scheduler;

    public RebootRunnable(RebootScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void run() {
        MainActivity.getProgressDialog(scheduler.activity).show();
        MainActivity.getProgressDialog(scheduler.activity)
                .setMessage(scheduler.activity.getString(R.string.goingToReboot));
        LineageUpdateHelper.rebootToRecovery(scheduler.context,
                scheduler.fileName);
    }

}
