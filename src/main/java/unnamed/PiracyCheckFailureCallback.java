/*
 * In its two-argument a method, shows an unlicensed toast, opens a URL taken from string resources
 * through the helper and finishes the activity. The no-argument a does nothing.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.MainActivity;

public class PiracyCheckFailureCallback extends PiracyCheckerCallback {
	
	public final Context context;
	public final MainActivity activity;
	
	public PiracyCheckFailureCallback(MainActivity a, Context c) {
		super();
		activity = a;
		context = c;
	}
	
	@Override
	public void a(PiracyCheckerError error, PirateApp pirateApp) {
		Toast.makeText(context, activity.getString(R.string.app_unlicensed),Toast.LENGTH_LONG).show();
		Uri uri = Uri.parse(activity.getString(R.string.piratedAppRisksUrl));
		LineageUpdateHelper.openUrl(context, uri);
		// Finishing comes last, after the toast and the URL have been launched.
		activity.finish(); //close the activity
	}

	@Override
	public void a() {}
}
