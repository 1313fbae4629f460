/*
 * Bridges a Dart method channel to the MListener tracking library. registerWith opens the channel
 * and installs a single handler bound to the registrar's activity and context. "initialise" builds
 * the shared MListener from customer and market IDs. "trackPage" turns a string map into an
 * MPageView, parses the optional article publish and update times, and hands the view to that
 * listener. Because the listener is a lateinit companion field, "initialise" has to build it
 * before any "trackPage" call, and every handled call replies true.
 */
package com.sollario.feedapp.analytics

import android.app.Activity
import android.content.Context
import com.matheranalytics.listener.tracker.MListener
import com.matheranalytics.listener.tracker.MLogger
import com.matheranalytics.listener.tracker.events.MPageView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

class MatherAnalyticsPlugin private constructor(private val activity: Activity, private val context: Context) : MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "matherAnalytics"
        lateinit var channel: MethodChannel
        private lateinit var mRegistrar: PluginRegistry.Registrar
        private lateinit var ctx: Context
        /**
         * Stays unset until "initialise" gets all three of its arguments; trackPageView throws if
         * it is used before then.
         */
        lateinit var mListener: MListener

        fun registerWith(registrar: PluginRegistry.Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            mRegistrar = registrar
            ctx = registrar.context()
            val instance = MatherAnalyticsPlugin(registrar.activity(), registrar.context())
            channel.setMethodCallHandler(instance)
        }

        fun invokeFlutterMethod(method: String, arguments: Map<String, Any>) {
            channel.invokeMethod(method, arguments)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialise" -> {
                call.argument<String>("cookieDomain")?.let {
                    // If any of the three arguments is missing, no listener is built, yet the call
                    // still replies success.
                    call.argument<String>("customerId")?.let { customerId -> call.argument<String>("marketId")?.let { marketId ->
                        // Initialise the M listener
                        mListener = MListener.Builder(activity, customerId, marketId)
                                .logLevel(MLogger.LogLevel.DEBUG)
                                .appId("v1")
                                .enableActivityTracking(true)
                                .build()
                    }
                    }
                }
            }

            "trackEvent" -> {
            }
            "trackPage" -> {
                // The arguments must arrive as a string-keyed HashMap; any other type throws
                // ClassCastException here.
                @Suppress("UNCHECKED_CAST")
                val trackingParams = call.arguments as HashMap<String, String>
                trackPageView(trackingParams)
            }

            null -> return result.notImplemented()

            else -> return result.notImplemented()
        }
        result.success(true)
    }

    private fun trackPageView(params: Map<String, String>) {
        // Both patterns default to yyyy-MM-dd unless the caller passes "dateFormat" or
        // "lastUpdatedFormat".
        var datePattern = "yyyy-MM-dd"

        // Format used in call
        params["dateFormat"]?.let {
            datePattern = it
        }

        var updateTimeFormat = "yyyy-MM-dd"
        params["lastUpdatedFormat"]?.let {
            updateTimeFormat = it
        }

        val articlePublishTimeText = params["articlePublishTime"]
        val articleUpdateTimeText = params["articleUpdateTime"]

        var articlePublishTime: Date? = null
        var articleUpdateTime: Date? = null

        var useFallbackFormat = false

        try {
            if (articlePublishTimeText != null) {
                articlePublishTime =
                        SimpleDateFormat(datePattern)
                                .parse(articlePublishTimeText)
            }
        } catch (_: Exception) {
            // If the publish text fails its pattern, both times switch to the fallback pattern.
            // For example, text written as dd/MM/yyyy fails yyyy-MM-dd at its first slash.
            useFallbackFormat = true
        }

        try {
            // Once the fallback is chosen, the update text is not tried with its own pattern.
            if (!useFallbackFormat && articleUpdateTimeText != null) {
                articleUpdateTime =
                        SimpleDateFormat(updateTimeFormat)
                                .parse(articleUpdateTimeText)
            }
        } catch (_: Exception) {
            useFallbackFormat = true
        }


        // The fallback reparses both texts as dd/MM/yyyy and overwrites a publish time parsed
        // earlier. Both parses share one try, so a throw on the publish text leaves the update
        // time unset.
        if (useFallbackFormat) {
            try {
                if (articlePublishTimeText != null) {
                    articlePublishTime =
                            SimpleDateFormat("dd/MM/yyyy")
                                    .parse(articlePublishTimeText)
                }

                if (articleUpdateTimeText != null) {
                    articleUpdateTime =
                            SimpleDateFormat("dd/MM/yyyy")
                                    .parse(articleUpdateTimeText)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        // Missing keys become empty strings, and "documentTitle" supplies the page title.
        val pageView = MPageView.Builder()
                .email(params["email"] ?: "")
                .userId(params["userId"] ?: "")
                .section(params["section"] ?: "")
                .pageType(params["pageType"] ?: "")
                .pageNumber(params["pageNumber"] ?: "")
                .pageTitle(params["documentTitle"] ?: "")
                .author(params["author"] ?: "")
                .articleId(params["articleId"] ?: "")
                .pageUrl(params["pageUrl"] ?: "")

        // Each time is attached only if one of the parses above produced it.
        if (articlePublishTime != null)
            pageView.articlePublishTime(articlePublishTime)

        if (articleUpdateTime != null)
            pageView.articleUpdateTime(articleUpdateTime)

        val pageViewEvent = pageView.build()


        mListener.track(pageViewEvent)
    }
}
