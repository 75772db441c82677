package unnamed;

import android.content.Context;
import android.net.Uri;
import android.view.View;

public class OpenWikiOnClickListener implements View.OnClickListener {
    public final DeviceFragment fragment;

    public OpenWikiOnClickListener(DeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // The device wiki address is fixed. It is opened through LineageUpdateHelper.openUrl with the
        // fragment's context.
        Context ctx = this.fragment.getContext();
        Uri wikiUri = Uri.parse("https://wiki.lineageos.org/devices/");
        LineageUpdateHelper.openUrl(ctx, wikiUri);
    }
}
