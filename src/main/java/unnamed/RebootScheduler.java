/*
 * Can run on any thread: it posts a RebootRunnable built from itself to the activity's UI thread,
 * so the dialog and the reboot happen there.
 */
package unnamed;

import android.content.Context;

import com.garvanix.cmromdownloader.activities.MainActivity;

public class RebootScheduler implements Runnable {
    public final String fileName;
    public final MainActivity activity;
    public final Context context;

    public RebootScheduler(MainActivity activity, Context context, String fileName) {
        this.activity = activity;
        this.context = context;
        this.fileName = fileName;
    }

    public void run() {
        activity.runOnUiThread(new RebootRunnable(this));
    }

}
