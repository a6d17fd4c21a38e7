// Stand-in for Google Analytics, which no registry serves here: it makes the app's Tracker.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
