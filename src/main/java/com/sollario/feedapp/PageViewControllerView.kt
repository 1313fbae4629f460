package com.sollario.feedapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.sollario.feedapp.models.WebViewData
import com.sollario.feedapp.models.WebViewPage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView
import org.json.JSONObject
import java.util.HashMap

class PageViewControllerView: PlatformView, MethodChannel.MethodCallHandler {


    var webViewPages = ArrayList<WebViewPage>()

    var userToken:String = ""

    private val viewpager: ViewPager

    /**
     * The adapter holds the page list, the reader settings and the containers of live WebViews
     * that updateTextSize walks.
     */
    private val myPagerAdapter: MyPagerAdapter = MyPagerAdapter()

    lateinit var webViewData:WebViewData

    companion object{
        /**
         * Every constructed view reassigns this, so it holds the channel of the most recently
         * created instance.
         */
        lateinit var channel: MethodChannel
    }

    override fun getView(): View? {
        return viewpager
    }

    constructor(context: Context, messenger: BinaryMessenger, id: Int, args: Any?, reg: PluginRegistry.Registrar)  {
        viewpager = ViewPager(context)
        myPagerAdapter.handlerInterface = object : UrlHandler {
            // The index supplied by the adapter is forwarded unchanged with "galleryRequested".
            override fun loadUrl(url: String, index: Int) {

                var updatedUrl = url

                // The token is added as one more query parameter, after any the URL already has.
                if(isPublisherUrl(updatedUrl))
                {
                    updatedUrl = Uri.parse(updatedUrl).buildUpon().appendQueryParameter("token", userToken).build().toString()
                }

                if(updatedUrl.startsWith("app://")){
                    when(updatedUrl.replace("app://","")){
                        "gallery"->{
                            PageViewControllerPlugin.channel?.invokeMethod("galleryRequested",index)
                        }
                        "login"->{
                            PageViewControllerPlugin.channel?.invokeMethod("showLogin",true)
                        }
                    }
                }else{
                    val intent = Intent(context, webview::class.java)
                    // The context given to a platform view need not be an Activity, and starting
                    // an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("url", updatedUrl)
                    ContextCompat.startActivity(context,intent,null)
                }
            }
        }
        Log.d("myTag", viewpager.currentItem.toString());

        // On Creation
        if(args is Map<*, *>) {
            val params = args as Map<String, Any?>
            val webViewDataJson = params["webViewData"]
            if(webViewDataJson is String)
            {
                // Going through JSONObject first makes malformed text fail with a JSONException
                // before Gson sees it.
                val json = JSONObject(webViewDataJson)
                webViewData = Gson().fromJson(json.toString(), WebViewData::class.java)

            }

            userToken = webViewData.webViewProperties.userToken

            myPagerAdapter.fontsData = webViewData.webViewProperties.fontsData
            myPagerAdapter.textSizeMultiplier = webViewData.webViewProperties.textSizeMultiplier
            myPagerAdapter.startMeteringCount = webViewData.webViewProperties.meteringStartCount
            myPagerAdapter.maxMeteringPages = webViewData.webViewProperties.meteringMaxCount
            myPagerAdapter.loginState = webViewData.webViewProperties.loginState



            // The pages are set before the adapter is attached, so the pager's first layout
            // already sees them.
            myPagerAdapter.webViewPages = webViewData.webViewPages
            viewpager.adapter = myPagerAdapter
            // keep one page on each side of the current one loaded
            viewpager.offscreenPageLimit = 1

            // Initial Load
            val iVal = params["index"]
            // The index must arrive as a String; any other type leaves the pager on page 0 and
            // skips the initial metering check. For example, "3" sets index, startIndex and
            // currentItem to 3, then calls checkMetering(3).
            if(iVal is String)
            {
                index = iVal.toInt()
                myPagerAdapter.startIndex = iVal.toInt()
                viewpager.currentItem = iVal.toInt()
                myPagerAdapter.notifyDataSetChanged()
                checkMetering(iVal.toInt())
            }


        }



        // The listener is attached after the initial currentItem is set, so the starting page
        // fires no onPageSelected; its metering was counted explicitly above.
        viewpager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                val arguments = HashMap<String, Any>()
                arguments["index"] = position
                // Metering is checked before Dart hears the new index, and index is updated last
                // because "next" and "prev" read it.
                checkMetering(position)

                PageViewControllerPlugin.channel?.invokeMethod("pageIndex",arguments)
                index = position

            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        channel = MethodChannel(messenger, "PageViewController")
        channel.setMethodCallHandler(this)
    }

    /**
     * The check is true only for the https scheme with an exact, case-insensitive host match. A
     * relative URL has a null scheme, and the nullable equals then returns false.
     */
    private fun isPublisherUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals("my.publisher.example", ignoreCase = true)
    }

    /**
     * A count is made only for a logged-out user on a "metered" page. It raises the adapter's
     * count locally and tells Dart via "incrementMetering". The index must be a valid position in
     * webViewPages.
     */
    fun checkMetering(index: Int)
    {
        if(myPagerAdapter.loginState == "loggedout" && myPagerAdapter.webViewPages[index].accessLevel == "metered")
        {
            myPagerAdapter.startMeteringCount = myPagerAdapter.startMeteringCount + 1
            PageViewControllerPlugin.channel?.invokeMethod("incrementMetering",true)
        }
    }

    override fun dispose() {

    }

    /**
     * Updated in onPageSelected and set from the "index" creation arg.
     */
    var index = 0

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {



        // Navigation commands only set currentItem and reply success(null); the actual page change
        // reaches Dart later through onPageSelected.
        when (methodCall.method) {

            "updateTextSize" -> updateTextSize(methodCall)
            "last" -> {
                viewpager.currentItem = myPagerAdapter.webViewPages.size -1
            }
            "first" -> {
                viewpager.currentItem = 0
            }
            "next" ->
                {
                    // Example: with 5 pages and index 4, "next" leaves the page as it is but still
                    // replies success.
                    if(index < myPagerAdapter.webViewPages.size -1)
                    {
                        viewpager.currentItem = index + 1
                    }
                }
            "prev" -> {
                if(index > 0)
                {
                    viewpager.currentItem = index - 1
                }
            }
            "loadUrl" -> return loadUrl(methodCall,result)
            else -> return result.notImplemented()
        }
        result.success(null)
    }
    private fun loadUrl(call: MethodCall, result: MethodChannel.Result) {


        val url = call.arguments as String

        result.success(null)
    }

    private fun updateTextSize(call: MethodCall) {

        // Converting through a string accepts either an int or a double from Dart; 1.2 becomes
        // "1.2", which is both parsed to 1.2f and spliced into the script.
        val textSize = call.argument<Any>("textSize").toString()
        myPagerAdapter.textSizeMultiplier = textSize.toFloat()

        var index = 0
        // The loop walks containers by position 0 to size-1 and looks up each entry through keyAt,
        // so only the WebViews currently held there get the script.
        var count = myPagerAdapter.containers.size()
        while (index < count)
        {
            val webView = myPagerAdapter.containers[myPagerAdapter.containers.keyAt(index)]
            // The value goes to the page's own multiplyFontSize function, and the script's result
            // is ignored.
            webView.evaluateJavascript("multiplyFontSize(" + textSize + ")", ValueCallback<String> { })
            index++
        }
    }

}
