/*
 * Opens a fixed web address through LineageUpdateHelper.openUrl when tapped, using the context of
 * the fragment given to the constructor.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

public class LinkClickListener implements View.OnClickListener {

    public LinkClickListener(CustomRomFragment customRomFragment){
        this.fragment = customRomFragment;
    }

    public final CustomRomFragment fragment;

    @Override
    public void onClick(View v) {
        LineageUpdateHelper.openUrl(this.fragment.getContext(), Uri.parse("https://logs.example"));
    }
}
