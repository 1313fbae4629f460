/*
 * Hosts a WebView activity that opens either a base URL saved in the "PWAPrefs" shared preferences
 * or, when none is saved, the "url" extra from the launching intent. Each resource request the
 * WebView makes is passed to checkWebUrl, which saves the request URL as the new base whenever it
 * matches an entry of urlList, ignoring case. That saved value takes priority on the next launch.
 * isKnownUrl also governs back navigation: a back press steps back in the WebView history only
 * while the current page is not a known URL. Cache mode follows network connectivity as checked
 * once during creation.
 */
package com.sollario.feedapp

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.sollario.utilities.NetworkUtils

/**
 * Activity that loads a web page or PWA in a WebView.
 */
class WebViewPWA : AppCompatActivity() {
    /**
     * Matched case-insensitively by isKnownUrl; onCreate replaces it with a new empty list.
     */
    private var urlList: ArrayList<String>? = ArrayList()
    /**
     * Null when the intent has no extras or no "url" entry.
     */
    private var homeUrl: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Get url if passed in the Intent
        homeUrl = intent.extras?.getString("url")
        // Is this a direct web page?
        val isWebPage: Boolean? = intent.extras?.getBoolean("webBrowser", false)
        // Initialize
        urlList = ArrayList()

        // Setup view and initialize
        setContentView(R.layout.activity_webview_noactionbar)
        val webview: WebView = findViewById(R.id.webview2)
        webview.webViewClient = object : WebViewClient() {
            // The WebView calls this off the UI thread for each request on API 21 and later;
            // exceptions are caught and logged so the request still proceeds.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Check request url...
                try {
                    // Get url
                    val url = request?.url
                    checkWebUrl(url.toString())
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // Returning super's result lets the WebView load the resource itself; this
                // override only observes the URL.
                return super.shouldInterceptRequest(view, request)
            }
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                // Check url...
                try {
                    // On API 21 and later, the default request overload forwards here, so this
                    // guard keeps each URL from being checked twice; older versions call only this
                    // overload.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Validate it
                        checkWebUrl(url)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                return super.shouldInterceptRequest(view, url)
            }
        }
        webview.webChromeClient = object : WebChromeClient() {}
        webview.getSettings().javaScriptCanOpenWindowsAutomatically = true
        webview.getSettings().useWideViewPort = false
        webview.getSettings().loadsImagesAutomatically = true
        webview.getSettings().setAppCacheEnabled(true)
        webview.getSettings().domStorageEnabled = true
        webview.getSettings().allowFileAccess = true
        webview.getSettings().javaScriptEnabled = true
        // Sends a fixed desktop-style user agent with every request instead of the device default.
        webview.getSettings().setUserAgentString("Mozilla/5.0 (X11; CrOS x86_64 13310.93.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.133 Safari/537.36");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webview.getSettings().offscreenPreRaster = true
        }

        // Cache mode
        if (isWebPage == true) {
            // LOAD_DEFAULT when connected, LOAD_CACHE_ELSE_NETWORK when offline; connectivity is
            // checked once, so a later network change does not update the mode.
            webview.getSettings().cacheMode = if(NetworkUtils.isConnected(this)) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        } else {
            webview.getSettings().cacheMode = if(NetworkUtils.isConnected(this)) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        // Check to see if base Url is saved
        val pwaBaseUrl = pWABaseUrl

        // Load saved Base URL if available
        val finalUrl = if (TextUtils.isEmpty(pwaBaseUrl)) homeUrl.toString() else pwaBaseUrl
        // A saved base URL wins whenever it is non-empty; with nothing saved, the intent's "url"
        // extra is loaded.
        webview.loadUrl(finalUrl)

        // Mixed content mode on Lollipop and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets the WebView load some insecure subresources on secure pages.
            webview.getSettings().mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    /**
     * Catches exceptions so a failed preference write does not propagate into
     * shouldInterceptRequest.
     */
    fun checkWebUrl(url: String?) {
        try {
            if (isKnownUrl(url)) {
                // Save
                setPWABaseUrl(url)
            } else if (url == homeUrl) {
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Scans the whole list without stopping at the first match; an empty or null URL, or any
     * exception, yields false.
     */
    fun isKnownUrl(url: String?): Boolean {
        var found: Boolean = false
        try {
            if (!TextUtils.isEmpty(url) && urlList != null) {
                if (urlList!!.size > 0) {
                    for (listUrl in urlList!!) {
                        if (url.equals(listUrl, ignoreCase = true)) {
                            found = true
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return found
    }

    /**
     * An empty or null URL clears every key in PWAPrefs, not just the saved base; commit writes
     * synchronously on the calling thread, which here is the WebView request thread.
     */
    fun setPWABaseUrl(url: String?) {
        try {
            val sharedPreferences = getSharedPreferences("PWAPrefs", Context.MODE_PRIVATE)
            if (TextUtils.isEmpty(url)) {
                sharedPreferences.edit().clear().commit()
            } else {
                sharedPreferences.edit().putString("pwaBaseUrl", url).commit()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Read from preferences on each access; null until a base URL has been saved.
     */
    val pWABaseUrl: String?
        get() = getSharedPreferences("PWAPrefs", Context.MODE_PRIVATE).getString("pwaBaseUrl", null)

    /**
     * The toolbar up button behaves exactly like a back press.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        val webview: WebView? = findViewById(R.id.webview2)
        // Steps back only when history exists and the current URL is non-empty and not known;
        // otherwise the default back handling runs.
        if (webview != null && webview.canGoBack()) {
            val url = webview.url
            if (!TextUtils.isEmpty(url) && !isKnownUrl(url)) {
                webview.goBack()
                return
            }
        }
        super.onBackPressed()
    }
}
