package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public class ActivityRestartClickListener implements DialogInterface.OnClickListener {
    public final UpdateChoiceDialog owner;

    public ActivityRestartClickListener(UpdateChoiceDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.openZipPicker((Activity) owner.context, 1);
    }
}
