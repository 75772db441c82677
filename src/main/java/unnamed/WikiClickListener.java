/*
 * On a dialog button click, turns the wiki_devices string resource into a URI and starts a VIEW
 * activity for it, leaving the choice of app to the system.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garvanix.cmromdownloader.R;

public final class WikiClickListener implements DialogInterface.OnClickListener {

    public final Context mContext;

    public WikiClickListener(Context context) {
        mContext = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse(mContext.getString(R.string.wiki_devices));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // If no installed app can handle the URI, startActivity throws ActivityNotFoundException.
        mContext.startActivity(intent);
    }
}
