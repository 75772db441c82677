/*
 * Cancels the flash notification through LineageUpdateHelper whenever any dialog button is
 * pressed. The button index is ignored, and so is the activity passed to the constructor.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;

public class ContextDialogClickListener implements DialogInterface.OnClickListener {
    public final Context context;

    public ContextDialogClickListener(MainActivity mainActivity, Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LineageUpdateHelper.cancelFlashNotification(context);
    }
}
