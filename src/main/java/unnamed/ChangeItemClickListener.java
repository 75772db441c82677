package unnamed;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.garvanix.cmromdownloader.models.Change;

public class ChangeItemClickListener implements AdapterView.OnItemClickListener {
    public final ChangelogFragment owner;

    public ChangeItemClickListener(ChangelogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Change item = ChangelogFragment.getChangeAdapter(owner).getItem(position);
        Uri targetUrl = Uri.parse("http://review.lineageos.org/" + item.getShort_id());
        Utils.openUrl(owner.getContext(), targetUrl);
    }
}
