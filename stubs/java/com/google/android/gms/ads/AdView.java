// Stand-in for the ad SDK's com.google.android.gms.ads.AdView: a banner view with no ad network behind it, so every load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows nothing. A load is answered later on the main thread, as the SDK answers, with
 * onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR) to the listener set by then: there is no ad server
 * to reach. A paused view answers on resume; a destroyed one never.
 */
public class AdView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private AdRequest pendingRequest;
    private boolean paused;
    private boolean destroyed;

    private final Runnable deliverResult = new Runnable() {
        @Override
        public void run() {
            if (destroyed || paused || pendingRequest == null) {
                return;
            }
            pendingRequest = null;
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** With no banner loaded the view takes no room, as the SDK's empty banner does. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * No check for ad size or unit id here; the SDK throws IllegalStateException if either is
     * unset.
     */
    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        pendingRequest = request;
        handler.removeCallbacks(deliverResult);
        handler.post(deliverResult);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (pendingRequest != null && !destroyed) {
            handler.post(deliverResult);
        }
    }

    public void destroy() {
        destroyed = true;
        pendingRequest = null;
        adListener = null;
        handler.removeCallbacks(deliverResult);
    }
}
