// Stand-in for the Comscore analytics SDK (not served here): the static entry point
// ComscoreAnalytics configures, starts and sends view events through. Nothing is sent anywhere:
// each hit is built, logged and kept in hits.
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Analytics {
    private static final Configuration configuration = new Configuration();
    private static int logLevel;
    private static final List<ClientConfiguration> started = new ArrayList<>();

    /** Every hit built so far, in order: "c2" (the client's id), "ns_ap_ev" and the labels. */
    public static final List<Map<String, String>> hits = new ArrayList<>();

    private Analytics() {}

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Starts measuring with the clients added to the configuration so far. */
    public static synchronized void start(Context context) {
        started.clear();
        started.addAll(configuration.clients);
        Log.i("Comscore", "started with " + started.size() + " clients, log level " + logLevel);
    }

    /** Builds one view hit with these labels for each started client; before start there are none. */
    public static synchronized void notifyViewEvent(Map<String, String> labels) {
        for (ClientConfiguration client : started) {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("c2", client.clientId());
            hit.put("ns_ap_ev", "view");
            hit.putAll(labels);
            hits.add(hit);
            Log.i("Comscore", "hit " + hit);
        }
    }
}
