/*
 * Opens the comments page for a build in the fragment's activity. While the helper is running and
 * has a file name, that name is used; otherwise getZipName supplies it. getCommentsUri then turns
 * the name into the address.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

public class OpenLinkClickListener implements View.OnClickListener {

    public final CurrentBuildFragment fragment;

    public OpenLinkClickListener(CurrentBuildFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String zipName = null;
        if (LineageUpdateHelper.isRunning && LineageUpdateHelper.fileName != null) {
            zipName = LineageUpdateHelper.fileName;
        } else {
            zipName = LineageUpdateHelper.getZipName();
        }
        final Uri uri = LineageUpdateHelper.getCommentsUri(zipName);
        LineageUpdateHelper.openUrl(fragment.getActivity(), uri);
    }
}
