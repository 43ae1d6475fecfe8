// Stand-in for play-services-analytics (not served): a tracker; send() logs the hit with android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", (analytics.dryRun ? "dry run " : "") + "hit " + trackingId + " " + params);
    }
}
