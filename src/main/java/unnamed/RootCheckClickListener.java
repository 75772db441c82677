/*
 * Dialog handler that starts flashing the given file name only when RootUtils reports root at
 * click time; otherwise it shows a long toast with the root-required message. The file name is
 * fixed when the listener is built, and no database lookup is done.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.MainActivity;

public class RootCheckClickListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final String fileName;
    public final MainActivity activity;


    public RootCheckClickListener(MainActivity activity, Context context, String fileName) {
        this.activity = activity;
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (RootUtils.isRooted())
            MainActivity.startFlashing(activity, context, fileName);
        else
            Toast.makeText(context, activity.getString(R.string.FeatureRequiresRoot), Toast.LENGTH_LONG)
                    .show();
    }
}
