package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvanix.cmromdownloader.R;

/**
 * Shown when the intro's user says the phone runs its stock system: LineageOS has to be installed
 * first; the layout holds a DeviceFragment that names the device and opens the devices wiki.
 */
public class StockRomFragment extends Fragment {

    public StockRomFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No views are looked up here; the nested DeviceFragment sets up its own name and wiki
        // button.
        return inflater.inflate(R.layout.stock_rom_fragment, container, false);
    }
}
