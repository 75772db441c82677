/*
 * Runs after a layout pass, when view positions are known. It aligns the fragment's FAB with the
 * fragment's ads layout and then calls the fragment's removeLayoutListener.
 */
package unnamed;

import android.view.ViewTreeObserver;

public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final CurrentBuildFragment fragment;

    public LayoutListener(CurrentBuildFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // reposition the FAB
        CurrentBuildFragment.alignFabWithView(fragment, CurrentBuildFragment.getAdsLayout(fragment));
        // remove layout listener
        CurrentBuildFragment.removeLayoutListener(fragment);
    }
}
