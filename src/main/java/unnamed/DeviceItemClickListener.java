/*
 * Opens a web page for a tapped list row. The row's position indexes
 * LineageUpdateHelper.changesBetween, and that entry's short id is appended to the review site's
 * base address.
 */
package unnamed;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

public class DeviceItemClickListener implements AdapterView.OnItemClickListener {

    public final CurrentBuildFragment fragment;

    public DeviceItemClickListener(CurrentBuildFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position must be a valid index into changesBetween, so the rows shown must follow
        // that list's order and size.
        final Uri uri = Uri.parse(Utils.newBuilder("http://review.lineageos.org/")
                .append(LineageUpdateHelper.changesBetween.get(position).getShort_id()).toString());
        LineageUpdateHelper.openUrl(fragment.getActivity(), uri);
    }
}
