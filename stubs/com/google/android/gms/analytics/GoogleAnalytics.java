// Stand-in for Google Analytics (play-services-analytics; its implementation is not served here):
// the per-app instance GA360Analytics takes at registration and makes trackers from; it keeps
// every hit its trackers send.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    /** Every hit sent so far, in order. */
    public final List<Map<String, String>> hits = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
