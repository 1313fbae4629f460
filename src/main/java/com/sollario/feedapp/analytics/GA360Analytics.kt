/*
 * Bridges a Dart method channel to the Google Analytics tracker, turning each "trackEvent" call
 * into either a screen-view hit or an event hit. registerWith must run first: it opens the
 * channel, stores the context and fetches the GoogleAnalytics singleton in the companion, so every
 * handler instance shares that state. "initialise" then builds the single Tracker from an account
 * ID. Later "trackEvent" calls choose a hit builder by type, copy custom dimensions and metrics
 * into it, set the screen name or title on the tracker and send the hit. Each handled call replies
 * true, and a missing argument replies with an error instead.
 */
package com.sollario.feedapp.analytics

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class GA360Analytics : MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "GA360AnalyticsPlugin"
        /**
         * Public so other native code can reach the channel; it stays unset until registerWith
         * runs, and any earlier use throws.
         */
        lateinit var channel: MethodChannel
        private lateinit var mRegistrar: PluginRegistry.Registrar
        private lateinit var ctx: Context
        private lateinit var sAnalytics: GoogleAnalytics
        /**
         * Built by "initialise"; a "trackEvent" that arrives before it throws, because this
         * lateinit is still unset.
         */
        private lateinit var sTracker: Tracker

        fun registerWith(registrar: PluginRegistry.Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            mRegistrar = registrar
            ctx = registrar.context()
            // The handler instance holds no state of its own, since everything it reads lives in
            // this companion.
            channel.setMethodCallHandler(GA360Analytics())
            sAnalytics = GoogleAnalytics.getInstance(ctx)
        }

        fun invokeFlutterMethod(method: String, arguments: Map<String, Any>) {
            channel.invokeMethod(method, arguments)
        }
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialise" -> {
                // The elvis return sends the error and leaves onMethodCall, so the success reply
                // at the end is skipped.
                val uaCode = call.argument<String>("uaCode") ?: return result.error("", "uaCode is null", "")
                initialise(uaCode)
            }

            "trackEvent" -> {
                val trackingName = call.argument<String>("name") ?: return result.error("", "trackingName is null", "")
                val trackingType = call.argument<String>("type") ?: return result.error("", "trackingType is null", "")
                val trackingParams = call.argument<Map<String, String>>("params") ?: return result.error("", "trackingParams is null", "")
                // Dimensions and metrics are maps keyed by index, and the Dart side must send them
                // even when empty, or the call fails here.
                val trackingDimensions = call.argument<Map<Int, String>>("dimensions") ?: return result.error("", "trackingDimensions is null", "")
                val trackingMetrics = call.argument<Map<Int, String>>("metrics") ?: return result.error("", "trackingMetrics is null", "")

                // Any of these three type names makes a screen view; every other type, unknown
                // ones included, becomes an event hit.
                when (trackingType) {
                    "screenView",
                    "TRACKER_TRIGGER_SCREEN",
                    "PageView" -> trackPageView(trackingName, trackingParams, trackingMetrics, trackingDimensions)

                    else -> trackEvent(trackingName, trackingParams, trackingMetrics, trackingDimensions)
                }
            }

            null -> return result.notImplemented()

            else -> return result.notImplemented()
        }
        // Runs after every branch that does not return early.
        result.success(true)
    }

    private fun initialise(googleAccountId: String) {
        sTracker = sAnalytics.newTracker(googleAccountId)
    }

    private fun trackPageView(pageName: String, params: Map<String, String>, metrics: Map<Int, String>, dimensions: Map<Int, String>) {
        val hitBuilder = HitBuilders.ScreenViewBuilder()

        setDimensionsAndMetricsForNextTrackingSend(metrics, dimensions, hitBuilder)

        // The screen name is set on the shared tracker rather than on the hit, so it also applies
        // to later hits; a missing key sends an empty name.
        sTracker.setScreenName(params["screen_name"] ?: "")
        sTracker.send(hitBuilder.build())
    }

    private fun trackEvent(pageName: String, params: Map<String, String>, metrics: Map<Int, String>, dimensions: Map<Int, String>) {
        val hitBuilder = HitBuilders.EventBuilder()

        hitBuilder.setCategory(params["category"] ?: "")
        hitBuilder.setAction(params["action"] ?: "")
        hitBuilder.setLabel(params["label"] ?: "")
        // Every event carries the value 1, whatever the params hold.
        hitBuilder.setValue(1)

        setDimensionsAndMetricsForNextTrackingSend(metrics, dimensions, hitBuilder)

        sTracker.setTitle(params["pageTitle"] ?: "")
        sTracker.send(hitBuilder.build())
    }

    /**
     * There are two overloads because EventBuilder and ScreenViewBuilder are separate builder
     * types; both bodies are identical.
     */
    private fun setDimensionsAndMetricsForNextTrackingSend(metrics: Map<Int, String>, dimensions: Map<Int, String>, hitBuilder: HitBuilders.EventBuilder) {
        // Set custom dimensions
        for ((key, value) in dimensions)
            hitBuilder.setCustomDimension(key, value)

        for ((key, value) in metrics)
            // Metrics are written as raw hit parameters, so index 3 with "12" sets "&cm3" to "12".
            hitBuilder.set("&cm$key", value)
    }

    private fun setDimensionsAndMetricsForNextTrackingSend(metrics: Map<Int, String>, dimensions: Map<Int, String>, hitBuilder: HitBuilders.ScreenViewBuilder) {
        // Set custom dimensions
        for ((key, value) in dimensions)
            hitBuilder.setCustomDimension(key, value)

        for ((key, value) in metrics)
            hitBuilder.set("&cm$key", value)
    }
}
