/*
 * Sets up the app process for the Flutter host. Multidex is installed as soon as the base context
 * is attached. onCreate hands this object to the Firebase messaging service as its plugin
 * registrant, then initialises Foreground and Dotmetrics. registerWith later fills whatever
 * registry it is given with the generated plugins plus two plugins under their own registrar
 * names.
 */
package com.sollario.feedapp

import android.content.Context

import androidx.multidex.MultiDex

import com.sollario.feedapp.utils.Foreground

import dotmetrics.analytics.Dotmetrics

import io.flutter.app.FlutterApplication
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService

class Application : FlutterApplication(), PluginRegistry.PluginRegistrantCallback {
    //onCreate of application initialize below calls
    override fun onCreate() {
        super.onCreate()
        FlutterFirebaseMessagingService.setPluginRegistrant(this)
        Foreground.init(this)
        Dotmetrics.init(this)
    }

    //Registers the plugins with the given registry
    override fun registerWith(registry: PluginRegistry) {
        GeneratedPluginRegistrant.registerWith(registry)
        AutoDownloadPluginLauncher.registerWith(registry.registrarFor("AutoDownload"))
        TestPlugin.registerWith(registry.registrarFor("TestPlugin"))
    }

    //Enable multidex initialisation at runtime
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs right after super.attachBaseContext, because the base context must exist before
        // classes in secondary dex files can be loaded.
        MultiDex.install(this)
    }
}
