/*
 * Shows one web page, named in the launching intent, in a full-screen WebView under a toolbar
 * whose buttons depend on intent flags. onCreate reads the extras and sets up the toolbar through
 * setupActionBar and setupViews. It then installs a WebViewClient that logs page loads and sends
 * certificate errors to handleSslError, configures the settings and loads the page. Every toolbar
 * button goes through one click listener into onBtnClicked, which dispatches on view id. Back
 * navigation from the toolbar, the Up action or the SSL dialog all ends in onBackPressed, which
 * walks the WebView history before leaving the activity.
 */
package com.sollario.feedapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.sollario.utilities.NetworkUtils

/**
 * Reads its inputs once, in onCreate, and keeps no fields, so every step looks up the WebView
 * again by id.
 */
class webview : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extras, url is null, and url.toString() later loads the text "null".
        val url = intent.extras?.getString("url")
        // This is a nullable Boolean; null (no extras) acts like false because it is only ever
        // compared with == true.
        val customNavBar = intent.extras?.getBoolean("customNavBar", false)
        val webbrowser = intent.extras?.getBoolean("webBrowser", false)

        setContentView(R.layout.activity_webview)

        // Set up the action bar.
        setupActionBar()
        // Must run after setContentView, since setupViews looks up the toolbar buttons in the
        // inflated layout.
        setupViews(customNavBar)

        //Setup WebView
        findViewById<WebView>(R.id.webview2).apply {

            webViewClient = object : WebViewClient() {
                // Every certificate error becomes a dialog, and the dialog only ever cancels the
                // request, never proceeds.
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    handleSslError(view, handler, error)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Log.d("WebViewLog","Page Loading "+ url.toString())
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d("WebViewLog","Page done "+ url.toString())
                }

            }
        }

        // Configure webview settings
        findViewById<WebView>(R.id.webview2).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webview2).settings.useWideViewPort = false
        findViewById<WebView>(R.id.webview2).settings.loadsImagesAutomatically = true

        findViewById<WebView>(R.id.webview2).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webview2).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview2).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webview2).settings.javaScriptEnabled = true
        // offscreenPreRaster exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<WebView>(R.id.webview2).settings.offscreenPreRaster = true
        }

        // Choose the cache mode from the browser mode and connectivity
        when(webbrowser == true){
            // In browser mode, online uses normal HTTP caching (LOAD_DEFAULT), and offline falls
            // back to cached copies, so a page visited earlier still shows without a connection.
            true -> {
                findViewById<WebView>(R.id.webview2).settings.cacheMode = when (NetworkUtils.isConnected(this)) {
                    true -> WebSettings.LOAD_DEFAULT
                    false -> WebSettings.LOAD_CACHE_ELSE_NETWORK
                }
            }
            // In feed mode, online always refetches (LOAD_NO_CACHE) so content is fresh, while
            // offline still shows any cached copy; the layout is also forced to a single column.
            false -> {
                findViewById<WebView>(R.id.webview2).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                findViewById<WebView>(R.id.webview2).settings.cacheMode = when (NetworkUtils.isConnected(this)) {
                    true -> WebSettings.LOAD_NO_CACHE
                    false -> WebSettings.LOAD_CACHE_ELSE_NETWORK
                }
            }
        }

        // Load Webpage
        findViewById<WebView>(R.id.webview2).loadUrl(url.toString())

        // Mixed content mode exists from API 21, and it is applied after loadUrl has been called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<WebView>(R.id.webview2).settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    private fun setupActionBar() {
        try {
            // Any failure here, including a missing toolbar that leaves supportActionBar null, is
            // caught and printed, so the activity goes on without an action bar instead of
            // crashing.
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            // Hide the Up button in the action bar.
            supportActionBar!!.setHomeButtonEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.title = ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The two modes are exact opposites: custom nav shows close, previous and next and hides back;
     * otherwise only back is shown. Hidden buttons have their listener cleared so they cannot
     * fire.
     */
    private fun setupViews(customNavBar: Boolean?) {
        try {
            // All buttons share one listener, and onBtnClicked tells them apart by view id.
            val listener = View.OnClickListener {   //Declare listeners anonymously on button id
                onBtnClicked(it)
            }

            when (customNavBar == true) {
                true -> {
                    // Close button
                    findViewById<AppCompatTextView>(R.id.close_btn).visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.close_btn).setOnClickListener(listener)
                    // prev page button
                    findViewById<AppCompatImageView>(R.id.toolbar_prevpage).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.toolbar_prevpage).setOnClickListener(listener)
                    // Next page button
                    findViewById<AppCompatImageView>(R.id.toolbar_nextpage).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.toolbar_nextpage).setOnClickListener(listener)
                    // Back button
                    findViewById<AppCompatImageView>(R.id.toolbar_backBtn).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.toolbar_backBtn).setOnClickListener(null)
                }
                false -> {
                    // Close button
                    findViewById<AppCompatTextView>(R.id.close_btn).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.close_btn).setOnClickListener(null)
                    // prev page button
                    findViewById<AppCompatImageView>(R.id.toolbar_prevpage).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.toolbar_prevpage).setOnClickListener(null)
                    // Next page button
                    findViewById<AppCompatImageView>(R.id.toolbar_nextpage).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.toolbar_nextpage).setOnClickListener(null)
                    // Back button
                    findViewById<AppCompatImageView>(R.id.toolbar_backBtn).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.toolbar_backBtn).setOnClickListener(listener)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both dialog buttons cancel the handler, so the resource whose certificate failed is never
     * loaded; they differ only in whether the user is also sent back.
     */
    private fun handleSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.Warning)
            builder.setMessage(R.string.notification_error_ssl_cert_invalid)

            // A page whose certificate failed is never loaded; Continue only closes the warning
            builder.setPositiveButton(R.string.Continue, DialogInterface.OnClickListener { _, _ ->
                handler.cancel()
            })

            builder.setNegativeButton(R.string.Cancel, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    try {
                        handler.cancel()
                        // This goes through the overridden onBackPressed, so with history the
                        // WebView steps back one page, and without history the activity closes.
                        onBackPressed()
                    }catch (e: Exception){e.printStackTrace()}
                }

            })

            val dialog = builder.create()
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * close_btn finishes the activity outright, while toolbar_backBtn first tries the WebView
     * history. Previous and next move only when the history allows, otherwise the tap does
     * nothing.
     */
    private fun onBtnClicked(view: View) {
        try {
            when (view.id) {
                R.id.close_btn -> {finish()}

                R.id.toolbar_backBtn -> {
                    onBackPressed()
                }
                R.id.toolbar_prevpage -> {
                    if (findViewById<WebView>(R.id.webview2) != null && findViewById<WebView>(R.id.webview2).canGoBack()) {
                        findViewById<WebView>(R.id.webview2).goBack()
                    }
                }

                R.id.toolbar_nextpage -> {
                    if (findViewById<WebView>(R.id.webview2) != null && findViewById<WebView>(R.id.webview2).canGoForward()) {
                        findViewById<WebView>(R.id.webview2).goForward()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the Up action through the same history-aware back logic; returning true marks it as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * For example, after following two links from the start page, two back presses return to it
     * and a third leaves the activity.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webview2) != null && findViewById<WebView>(R.id.webview2).canGoBack()) {
            findViewById<WebView>(R.id.webview2).goBack()
        } else {
            super.onBackPressed()
        }
    }

}
