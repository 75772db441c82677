package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.receiver.ActivityBootReceiver;

/**
 * Closes the activity that showed the "older build" dialog without opening the rating screen.
 */
public class OlderBuildCancelListener implements DialogInterface.OnClickListener {
    public final ActivityBootReceiver activity;

    public OlderBuildCancelListener(ActivityBootReceiver activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Declining only closes the dialog and the activity; nothing is stored here.
        dialog.dismiss();
        activity.finish();
    }
}
