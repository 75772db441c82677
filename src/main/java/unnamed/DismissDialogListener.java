/*
 * Dismisses the dialog on click. The activity passed to the constructor is ignored, so any value
 * there, null included, works.
 */
package unnamed;

import android.content.DialogInterface;

import com.garvanix.cmromdownloader.activities.MainActivity;

public class DismissDialogListener implements DialogInterface.OnClickListener {

	public DismissDialogListener(MainActivity activity) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}


}
