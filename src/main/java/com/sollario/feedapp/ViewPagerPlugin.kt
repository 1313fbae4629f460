package com.sollario.feedapp

import android.content.Context

import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Registers the "ViewPager" platform view, a ViewPagerViewer built from the view's creation
 * arguments; the activity's window view is passed as the containing view.
 */
object ViewPagerPlugin {
    fun registerWith(registrar: PluginRegistry.Registrar) {
        registrar
                .platformViewRegistry()
                .registerViewFactory("ViewPager", object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    override fun create(context: Context, id: Int, args: Any?): PlatformView {
                        // The activity is read each time a view is created, not at registration,
                        // so an activity must be attached at that moment.
                        return ViewPagerViewer(context, registrar.messenger(), id, args, registrar.activity().window.decorView)
                    }
                })
    }
}
