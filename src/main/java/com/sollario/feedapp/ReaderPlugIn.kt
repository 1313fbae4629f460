package com.sollario.feedapp

import io.flutter.plugin.common.PluginRegistry

/**
 * Registers the reader platform view with Flutter.
 */
object ReaderPlugIn {
    /**
     * The "ReaderView" name here must match the view type Flutter asks for and the channel name
     * used by ReaderHolderView.
     */
    fun registerWith(registrar: PluginRegistry.Registrar) {
        // If it exists, the PlatformViewRegistry can be obtained by calling platformViewRegistry() on the registrar
        // The view type is "ReaderView"
        registrar
                .platformViewRegistry()
                .registerViewFactory("ReaderView",ReaderPlugInFactory(registrar.messenger(),registrar))
       }
}
