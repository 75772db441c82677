package unnamed;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Banner events of the current-build page: once a banner loads (or is dropped after a failure) the
 * ads layout changes height, so the floating button is aligned again after the next layout pass.
 */
public class AdLoadListener extends AdListener {

    public final CurrentBuildFragment fragment;

    public AdLoadListener(CurrentBuildFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAdLoaded() {
        // The banner is only shown while its view still exists.
        if (fragment.adView != null)
            fragment.adView.setVisibility(View.VISIBLE);
        CurrentBuildFragment.addLayoutListener(fragment);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // GONE frees the banner's space entirely, unlike INVISIBLE, so the button can be aligned
        // without it.
        if (fragment.adView != null)
            fragment.adView.setVisibility(View.GONE);
        CurrentBuildFragment.addLayoutListener(fragment);
    }
}
