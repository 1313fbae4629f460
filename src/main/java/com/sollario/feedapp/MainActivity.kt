/*
 * Flutter host activity. On creation it registers the generated plugins and many native plugins,
 * each under its own registrar name, and starts the consent broadcast receivers. onActivityResult
 * handles two request codes. 52431 asks the in-app purchase plugin, if an instance exists, to
 * check restore purchases. 11111 completes the pending companion result with true. Every resume
 * cancels the app's shown notifications.
 */
package com.sollario.feedapp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.webkit.WebView

import com.sollario.feedapp.analytics.DotmetricsAnalytics
import com.sollario.feedapp.analytics.GA360Analytics
import com.sollario.feedapp.analytics.MatherAnalyticsPlugin
import com.sollario.feedapp.oneTrustUserConsent.OneTrustUserConsentHelper
import com.sollario.feedapp.oneTrustUserConsent.UserConsentPlugin

import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets remote debugging tools inspect the WebViews only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        GeneratedPluginRegistrant.registerWith(this)
        // This registrar and the activity itself go to PageViewControllerPlugin.
        val webChannelRegistrar = registrarFor("WebChannel")
        //this is used for embedding native views for flutter
        PageViewControllerPlugin.registerWith(webChannelRegistrar, this)


        ReaderPluginLauncher.registerWith(registrarFor("Reader"))
        InAppPurchasePlugin.registerWith(registrarFor("IAP"))
        ArticleSDKLauncher.registerWith(registrarFor("ArticleSDK"))
        PuzzlerSDKLauncher.registerWith(registrarFor("PuzzlerSDK"))

        ReaderPlugIn.registerWith(registrarFor("ReaderView"))
        ViewPagerPlugin.registerWith(registrarFor("ViewPager"))

        AmemberServicePlugin.registerWith(registrarFor("Amember"))

        ComscoreAnalytics.registerWith(registrarFor("ComscoreAnalyticsPlugin"))

        DotmetricsAnalytics.registerWith(registrarFor("DotmetricsAnalyticsPlugin"))

        Auth0ServicePlugin.registerWith(registrarFor("Auth0SDK"))

        AirshipPlugin.registerWith(registrarFor("Airship"))

        // Registered from this activity, so the registrar's activity, which BrightcovePlugin keeps
        // to start the player, is this one.
        BrightcovePlugin.registerWith(registrarFor("Brightcove"))

        UserConsentPlugin.registerWith(registrarFor("UserConsentPlugin"))

        OneTrustUserConsentHelper.initialiseConsentBroadCastReceivers(this)

        GA360Analytics.registerWith(registrarFor("GA360AnalyticsPlugin"))

        TextToSpeechSDKLauncher.registerWith(registrarFor("TextToSpeechSDK"))

        MatherAnalyticsPlugin.registerWith(registrarFor("matherAnalytics"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // The instance is checked first, so no restore check runs if the plugin has no
            // instance yet.
            if (requestCode == 52431 && InAppPurchasePlugin.getInstance() != null) {
                InAppPurchasePlugin.getInstance().checkRestorePurchases()
            }

            if (requestCode == 11111){
                // The result must have been set before this request was started. If it was not,
                // the access throws and the catch below only prints the error.
                result.success(true)
            }
        } catch (ex: Exception) {
            // Errors are printed and not rethrown, so a failing restore check or reply does not
            // crash the activity.
            ex.printStackTrace()
        }
    }


    override fun onResume() {
        // After the base resume, every notification this app has shown is cancelled each time the
        // activity returns to the foreground.
        super.onResume()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    /**
     * The result holds a pending channel reply, which onActivityResult completes for request code
     * 11111.
     */
    companion object {
        lateinit var result : MethodChannel.Result
    }
}
