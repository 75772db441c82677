package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public class ActivityRestartClickListener implements DialogInterface.OnClickListener {
    public final DownloadBroadcastReceiver owner;

    public ActivityRestartClickListener(DownloadBroadcastReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LineageUpdateHelper.openZipPicker((Activity) owner.context, 1);
    }
}
