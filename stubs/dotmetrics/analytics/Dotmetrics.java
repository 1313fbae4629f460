// Stand-in for the Dotmetrics analytics SDK (not served here): Application.onCreate starts it and
// DotmetricsAnalytics points it at the publisher's configuration endpoint.
package dotmetrics.analytics;

import android.app.Application;

public final class Dotmetrics {
    private static Application application;

    private Dotmetrics() {}

    public static void init(Application app) {
        application = app;
    }

    /** Loads the configuration at endpointUrl and measures with it from then on. */
    public static void switchToNewEndpointWithApiKey(String endpointUrl, Application app) {
        throw new UnsupportedOperationException("pending: services");
    }
}
