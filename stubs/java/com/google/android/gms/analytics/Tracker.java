// Stand-in for the analytics SDK's com.google.android.gms.analytics.Tracker: there is no analytics service here, so hits are only logged, never sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.v("GAv4", "hit not sent (no analytics service) for " + trackingId + ": " + params);
    }
}
