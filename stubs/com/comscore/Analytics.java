// Stand-in for the Comscore analytics SDK (not served here): the static entry point
// ComscoreAnalytics configures, starts and sends view events through.
package com.comscore;

import android.content.Context;

import java.util.Map;

public final class Analytics {
    private static final Configuration configuration = new Configuration();
    private static int logLevel;

    private Analytics() {}

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Starts measuring with the clients added to the configuration. */
    public static void start(Context context) {
        throw new UnsupportedOperationException("pending: services");
    }

    /** Sends one view event with these labels. */
    public static void notifyViewEvent(Map<String, String> labels) {
        throw new UnsupportedOperationException("pending: services");
    }
}
