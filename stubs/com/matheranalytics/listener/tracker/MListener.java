// Stand-in for the Mather analytics listener SDK (not served here): the tracker
// MatherAnalyticsPlugin builds on "initialise" and sends page views through.
package com.matheranalytics.listener.tracker;

import android.content.Context;

import com.matheranalytics.listener.tracker.events.MEvent;

public class MListener {
    public final Context context;
    public final String customerId;
    public final String marketId;
    public final MLogger.LogLevel logLevel;
    public final String appId;
    public final boolean activityTracking;

    private MListener(Builder builder) {
        context = builder.context;
        customerId = builder.customerId;
        marketId = builder.marketId;
        logLevel = builder.logLevel;
        appId = builder.appId;
        activityTracking = builder.activityTracking;
    }

    /** Sends one event. */
    public void track(MEvent event) {
        throw new UnsupportedOperationException("pending: services");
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
