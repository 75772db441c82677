// Stand-in for the ad SDK's com.google.android.gms.ads.AdListener: the banner events an AdView reports.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
