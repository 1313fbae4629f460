// Stand-in for Google Analytics' Tracker (play-services-analytics; its implementation is not served
// here): one property's tracker; the screen name and title apply to every later hit. Nothing is
// sent anywhere: each hit is completed, logged and kept by its GoogleAnalytics.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    public final String trackingId;
    private final GoogleAnalytics analytics;
    private String screenName;
    private String title;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Sends one hit built by a HitBuilders builder, with the tracking id, screen name and title. */
    public void send(Map<String, String> hit) {
        Map<String, String> full = new HashMap<>(hit);
        full.put("&tid", trackingId);
        if (screenName != null) {
            full.put("&cd", screenName);
        }
        if (title != null) {
            full.put("&dt", title);
        }
        synchronized (analytics.hits) {
            analytics.hits.add(full);
        }
        Log.i("GoogleAnalytics", "hit " + full);
    }
}
