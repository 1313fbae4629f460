// Stand-in for the Dotmetrics analytics SDK (not served here): Application.onCreate starts it and
// DotmetricsAnalytics points it at the publisher's configuration endpoint. Nothing is fetched or
// sent: the endpoint is logged and kept.
package dotmetrics.analytics;

import android.app.Application;
import android.util.Log;

public final class Dotmetrics {
    private static Application application;

    /** The configuration endpoint measuring uses; null until switched. */
    public static String endpoint;

    private Dotmetrics() {}

    public static void init(Application app) {
        application = app;
    }

    /** Measures with the configuration at endpointUrl from then on. */
    public static void switchToNewEndpointWithApiKey(String endpointUrl, Application app) {
        application = app;
        endpoint = endpointUrl;
        Log.i("Dotmetrics", "endpoint " + endpointUrl);
    }
}
