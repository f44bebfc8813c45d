// Stand-in for Google Analytics' GoogleAnalytics: hands out Trackers (the tracker XML resource
// is not read; nothing is sent anywhere).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(int configResId) {
        // configResId is ignored here; the real call configures the tracker from that XML
        // resource.
        return new Tracker();
    }
}
