/*
 * Receives method calls from Dart on the "UserConsentPlugin" channel and opens the
 * preference-center activity of the publishers SDK. registerWith creates the shared channel that
 * OneTrustUserConsentHelper later uses to call back into Dart. onMethodCall needs "domainURL" and
 * "domainId" in the argument map, and it never answers the MethodChannel.Result itself.
 */
package com.sollario.feedapp.oneTrustUserConsent

import android.app.Activity
import android.content.Context
import com.lansano.otpublisherssdk.OTPublishersSDK
import com.sollario.feedapp.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.Registrar

class UserConsentPlugin private constructor(private val activity: Activity, private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        /**
         * Method channel name
         */
        private const val CHANNEL_NAME = "UserConsentPlugin"

        /**
         * Read by OneTrustUserConsentHelper.callbackToFlutter; it stays null until registerWith
         * runs.
         */
        var channel: MethodChannel? = null
        private var registrar: Registrar? = null

        /**
         * Register method channel
         */
        fun registerWith(registrar: Registrar) {
            this.registrar = registrar
            channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            // get relevant elements from the registrar to construct the plugin instance
            val activity: Activity = registrar.activity()
            val context: Context = registrar.context()
            // The constructor is private, so registerWith is the only place in this code that
            // builds the handler.
            val instance = UserConsentPlugin(activity = activity, context = context)
            channel!!.setMethodCallHandler(instance)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The result is left on MainActivity rather than answered here, so any reply to Dart has
        // to come from there.
        MainActivity.result = result
        // This cast sits outside the try, so arguments that are not a map throw before reaching
        // the catch.
        val data = call.arguments as HashMap<*, *>
        val domainURL = data["domainURL"] as String?
        val domainID = data["domainId"] as String?
        val sdk = OTPublishersSDK(context)
        // If either key is absent, the call returns with no activity started.
        if (domainURL != null && domainID != null) {
            try {
                // 11111 is the request code for the preference center activity
                when (call.method) {
                    "initialiseAndShow" -> {
                        // A fresh SDK object is built on every call; initialisation with the
                        // domain values comes before loading the preference center.
                        sdk.initializeOneTrustPublishersSDK(domainURL, domainID)
                        activity.startActivityForResult(sdk.loadPreferenceCenter(false), 11111)
                    }
                    "privacySettings" -> {
                        val sdk = OTPublishersSDK(context)
                        // This path builds another SDK object and loads the preference center with
                        // true, with no initialise call first.
                        activity.startActivityForResult(sdk.loadPreferenceCenter(true), 11111)
                    }
                }
            } catch (e: Exception) {
                // Failures go to the stack trace only.
                e.printStackTrace()
            }
        }
    }
}
