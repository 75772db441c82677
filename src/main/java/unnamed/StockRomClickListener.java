/*
 * On click, passes the stock fragment to IntroChooseRomFragment.replaceFragment, and only
 * afterwards calls CommentApi.sendEvent with "stock" in the slot where CustomRomClickListener
 * sends "custom"; the other three arguments are the same.
 */
package unnamed;

import android.view.View;

public class StockRomClickListener implements View.OnClickListener {
    public final IntroChooseRomFragment fragment;
    public final StockRomFragment stockFragment;

    public StockRomClickListener(IntroChooseRomFragment fragment, StockRomFragment stockFragment) {
        this.fragment = fragment;
        this.stockFragment = stockFragment;
    }

    @Override
    public void onClick(View view) {
        IntroChooseRomFragment.replaceFragment(this.fragment, this.stockFragment);
        CommentApi.sendEvent(this.fragment.getContext(), "InformazioniUtente", "ROMType", "stock");
    }
}
