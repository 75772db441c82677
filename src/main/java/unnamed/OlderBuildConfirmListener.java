package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.garvanix.cmromdownloader.receiver.ActivityBootReceiver;

/**
 * Opens the rating screen of the newer build the phone came back from, then closes the activity
 * that showed the dialog.
 */
public class OlderBuildConfirmListener implements DialogInterface.OnClickListener {
    public final ActivityBootReceiver activity;
    public final Context context;
    public final String nameFile;

    public OlderBuildConfirmListener(ActivityBootReceiver activity, Context context, String nameFile) {
        this.activity = activity;
        this.context = context;
        this.nameFile = nameFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nameFile is the newer build carried by the notification's filename extra, so the rating
        // opens for the build that was left.
        LineageUpdateHelper.openRatings(context, nameFile);
        // Finished right after starting the rating screen, so Back does not return to this dialog.
        activity.finish();
    }
}
