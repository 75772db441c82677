/*
 * Dialog handler that flashes the build named by the intent's nameFile extra, or else the latest
 * build recorded in builds_downloaded. Flashing starts only on a rooted device; otherwise a long
 * toast says root is needed.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;

public class FlashIntentClickListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final Intent intent;
    public final MainActivity activity;


    public FlashIntentClickListener(MainActivity activity, Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String fileToFlash = intent.getStringExtra("nameFile");
        // With no file named in the intent, the latest recorded build is flashed; with none
        // recorded there is nothing to flash.
        if (fileToFlash == null) {
            BuildDao buildDao = new BuildDao(context);
            UpdateInfo info = buildDao.findLatestBuild();
            if (info == null)
                return;
            fileToFlash = info.getName();
        }
        // Root is checked again on every click, not when the listener is built.
        if (RootUtils.isRooted())
            MainActivity.startFlashing(activity, context, fileToFlash);
        else Toast.makeText(context,activity.getString(R.string.FeatureRequiresRoot)
                ,Toast.LENGTH_LONG)
                .show();
    }
}
