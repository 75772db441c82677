package unnamed;

import android.view.View;

import java.util.ArrayList;

/**
 * Shows the given change list for a URL, both fixed when the listener is created.
 */
public class ChangeListClickListener implements View.OnClickListener {
    public final BuildListAdapter owner;
    public final String url;
    public final ArrayList list;

    public ChangeListClickListener(BuildListAdapter owner, String url, ArrayList list) {
        this.owner = owner;
        this.url = url;
        this.list = list;
    }

    @Override
    public void onClick(View view) {
        // Uses the url and list captured at construction, not any later values.
        BuildListAdapter.showChangelog(owner, url, list);
    }
}
