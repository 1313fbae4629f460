// Stand-in for Google Analytics' Tracker (play-services-analytics; its implementation is not served
// here): one property's tracker; the screen name and title apply to every later hit.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public final String trackingId;
    private String screenName;
    private String title;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Sends one hit built by a HitBuilders builder. */
    public void send(Map<String, String> hit) {
        throw new UnsupportedOperationException("pending: services");
    }
}
