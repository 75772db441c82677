/*
 * On click, passes both fragments to IntroChooseRomFragment.replaceFragment, and only then calls
 * CommentApi.sendEvent with "custom" in the last slot, where StockRomClickListener passes "stock".
 */
package unnamed;

import android.view.View;

public class CustomRomClickListener implements View.OnClickListener {
    public final IntroChooseRomFragment fragment;
    public final CustomRomFragment customFragment;

    public CustomRomClickListener(IntroChooseRomFragment fragment, CustomRomFragment customFragment) {
        this.fragment = fragment;
        this.customFragment = customFragment;
    }

    @Override
    public void onClick(View view) {
        IntroChooseRomFragment.replaceFragment(this.fragment, customFragment);
        CommentApi.sendEvent(this.fragment.getContext(), "InformazioniUtente", "ROMType", "custom");
    }
}
