package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;

/**
 * The activity passed in is not kept; the click only dismisses the dialog.
 */
public class ActivityDismissClickListener implements DialogInterface.OnClickListener {
    public ActivityDismissClickListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
