/*
 * Inflates a two-button screen and gives each button a listener that holds this fragment and its
 * own newly built target fragment, stock or custom. The static replaceFragment helper swaps a
 * given fragment into the intro frame container.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvanix.cmromdownloader.R;

public class IntroChooseRomFragment extends Fragment {

    /**
     * The system re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public IntroChooseRomFragment(){
    }

    public static void replaceFragment(IntroChooseRomFragment introChooseRomFragment, Fragment fragment){
        FragmentTransaction transaction = introChooseRomFragment.getFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout_intro_activity_no_lineage, fragment);
        // With the swap on the back stack, Back restores the previous fragment; null leaves the
        // entry unnamed.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_choose_rom_fragment, container, false);
        Button stockRom = view.findViewById(R.id.stock_rom_button_intro_choose_rom);
        Button customRom = view.findViewById(R.id.custom_rom_button_intro_choose_rom);
        // Built on every onCreateView, so a re-created view gets fresh target instances.
        StockRomFragment stockRomFragment = new StockRomFragment();
        CustomRomFragment customRomFragment = new CustomRomFragment();
        StockRomClickListener stockRomClickListener = new StockRomClickListener(this, stockRomFragment);
        CustomRomClickListener customRomClickListener = new CustomRomClickListener(this, customRomFragment);
        stockRom.setOnClickListener(stockRomClickListener);
        customRom.setOnClickListener(customRomClickListener);
        return view;
    }




}
