/*
 * Builds a PageViewControllerView for each native view Flutter requests. It passes along the
 * messenger, the registrar, the view id and the creation arguments, which are decoded with the
 * standard message codec.
 */
package com.sollario.feedapp

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PageViewControllerFactory(private val messenger: BinaryMessenger, private val reg: PluginRegistry.Registrar) : PlatformViewFactory(
        StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return PageViewControllerView(context, messenger, id, args, reg)
    }
}
