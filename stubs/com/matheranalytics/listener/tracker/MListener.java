// Stand-in for the Mather analytics listener SDK (not served here): the tracker
// MatherAnalyticsPlugin builds on "initialise" and sends page views through. Nothing is sent
// anywhere: each hit is built, logged and kept in tracked.
package com.matheranalytics.listener.tracker;

import android.content.Context;
import android.util.Log;

import com.matheranalytics.listener.tracker.events.MEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MListener {
    public final Context context;
    public final String customerId;
    public final String marketId;
    public final MLogger.LogLevel logLevel;
    public final String appId;
    public final boolean activityTracking;

    /** Every hit tracked so far: the account's ids, the event type and its values. */
    public final List<Map<String, Object>> tracked = new ArrayList<>();

    private MListener(Builder builder) {
        context = builder.context;
        customerId = builder.customerId;
        marketId = builder.marketId;
        logLevel = builder.logLevel;
        appId = builder.appId;
        activityTracking = builder.activityTracking;
    }

    /** Sends one event. */
    public synchronized void track(MEvent event) {
        Map<String, Object> hit = new LinkedHashMap<>();
        hit.put("customerId", customerId);
        hit.put("marketId", marketId);
        hit.put("appId", appId);
        hit.put("event", event.getClass().getSimpleName());
        hit.putAll(event.values);
        tracked.add(hit);
        Log.i("MListener", "track " + hit);
    }

    public static class Builder {
        private final Context context;
        private final String customerId;
        private final String marketId;
        private MLogger.LogLevel logLevel;
        private String appId;
        private boolean activityTracking;

        public Builder(Context context, String customerId, String marketId) {
            this.context = context;
            this.customerId = customerId;
            this.marketId = marketId;
        }

        public Builder logLevel(MLogger.LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder enableActivityTracking(boolean enabled) {
            this.activityTracking = enabled;
            return this;
        }

        public MListener build() {
            return new MListener(this);
        }
    }
}
