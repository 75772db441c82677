/*
 * An intro page: it inflates its layout, puts the device name into the yourDevice string for its
 * label, and gives the wiki button a listener that holds this fragment.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garvanix.cmromdownloader.R;

/**
 * Names the device and opens the devices wiki, where the installation instructions for it are.
 */
public class DeviceFragment extends Fragment {

    public DeviceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.device_fragment, container, false);
        TextView deviceName = view.findViewById(R.id.device_name_device_fragment);
        // The device name is the format argument filled into the yourDevice template.
        deviceName.setText(getString(R.string.yourDevice, LineageUpdateHelper.getDeviceName()));
        Button wiki = view.findViewById(R.id.wiki_button_device_fragment);
        wiki.setOnClickListener(new OpenWikiOnClickListener(this));
        return view;
    }
}
