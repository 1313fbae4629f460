package com.sollario.feedapp

import android.content.Context
import android.os.Build
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebSettings.LayoutAlgorithm
import android.webkit.WebView

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.platform.PlatformView

import org.json.JSONArray

/**
 * WebView platform view whose first article is taken from the creation params map under the
 * "articles" key.
 */
class ViewPagerViewer(context: Context, messenger: BinaryMessenger, id: Int, args: Any?,view: View) : PlatformView, MethodCallHandler {
    private val webview: WebView

    companion object {

        // MethodChannel so that our Android WebView can communicate with Flutter after it has been built
        lateinit var channel: MethodChannel
    }

    override fun getView(): View {
        //return a givent WebView to be added to the view hierachy.
        return webview
    }

    override fun dispose() {
        //release resources here.
        webview.destroy()
    }

    init {
        webview = WebView(context)
        // A shared companion channel, so each new viewer takes over "PageViewController" calls
        // from any earlier one.
        channel = MethodChannel(messenger, "PageViewController")
        channel.setMethodCallHandler(this)
        // Content loads only when the params are a map whose "articles" value is a String holding
        // a JSON array; its element 0 is used as HTML.
        if (args is Map<*, *>) {
            // Get String containing html we need to load
            val articles = args["articles"]
            if (articles is String) {
                // Load String into WebView
                webview.loadDataWithBaseURL("file:///android_res/",
                    JSONArray(articles)[0].toString(), "text/html", "utf-8", null)
            }
        }

        // Configure the webview
        webview.getSettings().javaScriptCanOpenWindowsAutomatically = true
        // Settings are applied after loadDataWithBaseURL has been called; the load runs
        // asynchronously, so these still govern that page.
        webview.getSettings().useWideViewPort = false
        webview.getSettings().loadsImagesAutomatically = true
        webview.getSettings().setAppCacheEnabled(true)
        webview.getSettings().domStorageEnabled = true
        webview.getSettings().layoutAlgorithm = LayoutAlgorithm.SINGLE_COLUMN
        webview.getSettings().allowFileAccess = true
        webview.getSettings().javaScriptEnabled = true
        // offscreenPreRaster exists only from API 23, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webview.getSettings().offscreenPreRaster = true
        }
        // No cache is used, so resources are fetched from the network each time.
        webview.getSettings().cacheMode = WebSettings.LOAD_NO_CACHE;

        // Hardware layer on KitKat and newer, software layer otherwise
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    /**
     * All calls are ignored and result is never answered, so a Flutter caller awaiting a reply
     * gets none.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        //handle method channel calls from Flutter here.
        result.notImplemented()
    }
}
