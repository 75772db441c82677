package unnamed;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.garvanix.cmromdownloader.models.Change;

public class ChangeItemClickListener implements AdapterView.OnItemClickListener {
    public final BuildListAdapter owner;

    public ChangeItemClickListener(BuildListAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Change item = BuildListAdapter.getChangelogAdapter(owner).getItem(position);
        Uri targetUrl = Uri.parse("http://review.lineageos.org/" + item.getShort_id());
        LineageUpdateHelper.openUrl(owner.getContext(), targetUrl);
    }
}
