package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvanix.cmromdownloader.R;

/**
 * Shown when the intro's user says the phone runs a custom system the app does not support; its
 * button opens the app's web site.
 */
public class CustomRomFragment extends Fragment {

    /**
     * Fragments are recreated by the framework through this empty public constructor.
     */
    public CustomRomFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment manager adds the view to the container itself, so it must not be attached
        // here.
        View view = inflater.inflate(R.layout.custom_rom_fragment, container, false);
        Button link = view.findViewById(R.id.link_button_custom_rom_fragment);
        link.setOnClickListener(new LinkClickListener(this));
        return view;
    }
}
