/*
 * Opens the ratings screen for a build. The name is chosen as for the comments link: the helper's
 * file name while it is running and has one, otherwise getZipName.
 */
package unnamed;

import android.view.View;

public class ViewDownloadClickListener implements View.OnClickListener {

    public final CurrentBuildFragment fragment;

    public ViewDownloadClickListener(CurrentBuildFragment fragment) {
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
        LineageUpdateHelper.openRatings(fragment.getContext(), zipName);
    }
}
