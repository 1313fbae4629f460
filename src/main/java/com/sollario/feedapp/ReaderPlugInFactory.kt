/*
 * A platform view factory that builds a ReaderHolderView for each Flutter view request, passing
 * along the messenger and registrar it was given plus the view id and the creation args, which
 * StandardMessageCodec decodes.
 */
package com.sollario.feedapp

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ReaderPlugInFactory(private val messenger: BinaryMessenger, private val reg: PluginRegistry.Registrar) : PlatformViewFactory(
    StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return ReaderHolderView(context, messenger, id, args, reg)
    }
}
