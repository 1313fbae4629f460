/*
 * Sets up a "WebChannel" method channel whose handler answers "loadweb" by starting one of two
 * activities with the given url, and registers a platform view factory under the same name. The
 * channel is kept in the companion so that PageViewControllerView can call back to Dart through
 * it.
 */
package com.sollario.feedapp

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class PageViewControllerPlugin {

    companion object{
        /**
         * PageViewControllerView sends "pageIndex", "incrementMetering", "galleryRequested" and
         * "showLogin" through this; it is null until registerWith runs, and the safe calls there
         * then send nothing.
         */
        var channel: MethodChannel? = null

        fun registerWith(registrar: PluginRegistry.Registrar, context: Context)
        {
            channel = MethodChannel(registrar.messenger(), "WebChannel")

            channel?.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
                override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
                    if(methodCall.method == "loadweb") {


                        val url = methodCall.argument<String>("url")
                        val isPWA = methodCall.argument<Boolean>("isPWA")
                        // The PWA branch finishes the registrar's current activity after starting
                        // WebViewPWA, which removes it from the back stack; the other branch
                        // leaves it running.
                        if(isPWA!!){
                            val intent = Intent(context, WebViewPWA::class.java)
                            intent.putExtra("url", url)
                            ContextCompat.startActivity(context,intent,null)
                            registrar.activity().finish()
                        }else{
                            val intent = Intent(context, webview::class.java)
                            intent.putExtra("url", url)
                            ContextCompat.startActivity(context,intent,null)
                        }

                        // The reply goes out as soon as the start is requested, not when the page
                        // loads.
                        result.success(true)

                    } else {
                        result.notImplemented()
                    }

                }
            })

            // The same "WebChannel" id is used for the view type, separate from the method
            // channel's name.
            registrar
                .platformViewRegistry()
                .registerViewFactory(
                    "WebChannel",
                    PageViewControllerFactory(registrar.messenger(), registrar)
                )
        }
    }

}
