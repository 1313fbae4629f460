package com.sollario.feedapp

import android.annotation.SuppressLint
import android.os.Build
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.sollario.feedapp.models.ContentFontStyles
import com.sollario.feedapp.models.FontStyle
import com.sollario.feedapp.models.WebViewPage

import java.util.Locale

class MyPagerAdapter : PagerAdapter() {

    var startIndex = 0
    /**
     * Receives every tapped URL with its page position; when it is null, taps do nothing, because
     * the overrides still return true.
     */
    var handlerInterface: UrlHandler? = null
    /**
     * Starts empty, so getCount is 0 until a list is assigned.
     */
    var webViewPages: List<WebViewPage> = mutableListOf()
    /**
     * Base count in hasMeteringExceeded; a metered page adds one, and the total must exceed
     * maxMeteringPages to count as exceeded.
     */
    var startMeteringCount = 0
    var meteringExceded = false
    var meterFreeArticles = false
    /**
     * Only the exact value "loggedout" turns metering on through this field.
     */
    var loginState = ""
    /**
     * With the default of 10 and startMeteringCount 10, a metered page gives 11 > 10 and is
     * exceeded, while a non-metered page gives 10 and is not.
     */
    var maxMeteringPages = 10
    /**
     * Only the exact value "meteredentitlement" turns metering on through this field.
     */
    var entitlements = ""
    var jumpToLoginOnMeteringExceded = false
    /**
     * Inserted through Float-to-String conversion, so 1f appears in the HTML as "1.0" and 1.25f as
     * "1.25".
     */
    var textSizeMultiplier: Float = 1f
    /**
     * When null, applyFontsToContent returns the HTML unchanged and every font placeholder stays
     * literal.
     */
    var fontsData: ContentFontStyles? = null
    /**
     * Keyed by page position; put overwrites and destroyItem removes, so it holds only currently
     * instantiated pages.
     */
    var containers = SparseArray<WebView>()

    override fun getCount(): Int {
        return webViewPages.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity comparison works because instantiateItem returns the WebView itself as the page
        // key.
        return `object` === view
    }

    /**
     * Every page reports POSITION_NONE, so notifyDataSetChanged recreates the pages shown at their
     * own positions.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }


    /**
     * Walks the whole ancestor chain and calls requestDisallowInterceptTouchEvent on every
     * ViewPager ancestor, not just the nearest one; a null flag throws at the !! when a ViewPager
     * ancestor is found.
     */
    private fun requestDisallowParentInterceptTouchEvent(v: View, disallowIntercept: Boolean?) {
        var v = v
        // Stops at the first parent that is not a View, such as the window root, or when there is
        // no parent.
        while (v.parent != null && v.parent is View) {
            if (v.parent is ViewPager) {
                v.parent.requestDisallowInterceptTouchEvent(disallowIntercept!!)
            }

            v = v.parent as View
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A fresh WebView is built for every instantiation; nothing is reused across positions.
        val webView = WebView(container.context)
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Throws IndexOutOfBoundsException if position is outside webViewPages; the three
        // substitutions target different placeholders.
        var content = checkMeteringString(position, webViewPages[position].htmlContent.toString())
        content = applyTextSizeMultiplier(content)
        content = applyFontsToContent(content)

        if (content is String) {
            webView.layoutParams = params
            // The android_res base URL lets relative references in the HTML resolve against app
            // resources; no history URL is kept.
            webView.loadDataWithBaseURL("file:///android_res/", content, "text/html", "utf-8", null)
        }

        webView.settings.javaScriptCanOpenWindowsAutomatically = true;
        webView.settings.useWideViewPort = false;
        webView.settings.loadsImagesAutomatically = true
        webView.settings.setAppCacheEnabled(true)
        webView.settings.domStorageEnabled = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.settings.allowFileAccess = true
        webView.settings.javaScriptEnabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.settings.offscreenPreRaster = true // make rendering happen offscreen
        }
        // Resources are always fetched from the network and not served from the WebView cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // link taps go to the handler instead of navigating inside the page
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest?): Boolean {
                    // A null request yields the text "null", because toString on a null Uri
                    // returns that string instead of throwing.
                    val requestUrl = request?.url.toString()
                    handlerInterface?.loadUrl(requestUrl, position)
                    // Returning true cancels the WebView's own navigation, so the page stays on
                    // its loaded HTML.
                    return true
                }

                // This is the older String-URL overload, used below API 24. It also blocks
                // navigation and passes the link to the handler.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    handlerInterface?.loadUrl(url, position)
                    return true
                }
            }

        // Overwrites any WebView already stored for this position.
        containers.put(position, webView)
        // The view must be added to the container before returning, and the returned WebView
        // becomes the key for isViewFromObject and destroyItem.
        container.addView(webView)
        return webView
    }

    // only logged-out or metered-entitlement readers are metered, and only "metered" pages count
    fun hasMeteringExceeded(index: Int): Boolean {
        // Example: logged out, startMeteringCount 10, maxMeteringPages 10; a metered page gives 11
        // > 10 (true), a free page gives 10 (false), but with a start count of 11 even free pages
        // exceed. Throws if index is out of range.
        return (loginState == "loggedout" || entitlements == "meteredentitlement") && ((startMeteringCount + if (webViewPages[index].accessLevel == "metered") 1 else 0) > maxMeteringPages)
    }

    /**
     * Every occurrence of the placeholder becomes "exceded" or the empty string, so the page's own
     * markup or script can react to it.
     */
    fun checkMeteringString(index: Int, input: String): String {
        return if (hasMeteringExceeded(index))
            input.replace("{{{User.MeteringExceded}}}", "exceded")
        else
            input.replace("{{{User.MeteringExceded}}}", "")
    }

    fun applyTextSizeMultiplier(input: String): String {
        return input.replace("{{{fontMultiplier}}}", "" + textSizeMultiplier)
    }

    private fun applyFontsToContent(inputContent: String): String {

        fontsData?.let {fontStyleData ->

            val headlineStyle = fontStyleData.headline!!
            val  subheadlineStyle = fontStyleData.subheadline!!
            val  bodyStyle = fontStyleData.body!!
            val  lastUpdatedStyle = fontStyleData.timestamp ?: bodyStyle
            val  authorStyle = fontStyleData.author!!
            val  imageCaptionStyle = fontStyleData.imagecaption!!
            val  categoryStyle = fontStyleData.category ?: bodyStyle


            var newContent = inputContent
            val googleFonts = mutableListOf<String>()

            // Each ID ends in "Name", so "StyleFont1Name" never matches inside "StyleFont10Name"
            // and the order of replacements among them does not matter.
            val fontStyleID1 = "StyleFont1Name"
            val fontStyleID2 = "StyleFont2Name"
            val fontStyleID3 = "StyleFont3Name"
            val fontStyleID4 = "StyleFont4Name"
            val fontStyleID5 = "StyleFont5Name"
            val fontStyleID6 = "StyleFont6Name"
            val fontStyleID7 = "StyleFont7Name"
            val fontStyleID8 = "StyleFont8Name"
            val fontStyleID9 = "StyleFont9Name"
            val fontStyleID10 = "StyleFont10Name"
            val fontStyleID11 = "StyleFont11Name"
            val fontStyleID12 = "StyleFont12Name"
            val fontStyleID13 = "StyleFont13Name"
            val fontStyleID14 = "StyleFont14Name"
            val fontStyleID20 = "StyleFont20Name"

            // Rules are appended per role without deduplication, so a font shared by two embedded
            // roles produces two identical @font-face rules.
            var additionalFonts = ""

            if(isEmbeddedFont(headlineStyle.name)){
                var fontCss = mapEmbedFontName(headlineStyle)
                // Example: a style named "Abc-Bold" maps to "abcbold", giving a rule that loads
                // fonts/abcbold.ttf from the app assets.
                additionalFonts += "@font-face {font-family: '$fontCss';src: url('file:///android_asset/fonts/$fontCss.ttf')} "
                // The replacement appends "; color: rgb(...)", so the placeholder must sit as a
                // CSS font-family value for the appended text to parse as a following declaration.
                newContent = newContent.replace(fontStyleID1, fontCss + mapEmbedFontColor(headlineStyle))
                newContent = newContent.replace(fontStyleID3, fontCss + mapEmbedFontColor(headlineStyle))
            }else{
                var fontsString = mapFontAndStyle(headlineStyle.name)
                // Deduplicated on the raw name, before the Open Sans and Merriweather renames
                // applied when the list is joined.
                if (!googleFonts.contains(fontsString))
                    googleFonts.add(fontsString)
            }

            if(isEmbeddedFont(bodyStyle.name)){
                var fontCss = mapEmbedFontName(bodyStyle)
                additionalFonts += "@font-face {font-family: '$fontCss';src: url('file:///android_asset/fonts/$fontCss.ttf')} "
                newContent = newContent.replace(fontStyleID2, fontCss + mapEmbedFontColor(bodyStyle))
                newContent = newContent.replace(fontStyleID4, fontCss + mapEmbedFontColor(bodyStyle))
            }else{
                var fontsString = mapFontAndStyle(bodyStyle.name)
                if (!googleFonts.contains(fontsString))
                    googleFonts.add(fontsString)
            }

            if(isEmbeddedFont(authorStyle.name)){
                var fontCss = mapEmbedFontName(authorStyle)
                additionalFonts += "@font-face {font-family: '$fontCss';src: url('file:///android_asset/fonts/$fontCss.ttf')} "
                newContent = newContent.replace(fontStyleID5, fontCss + mapEmbedFontColor(authorStyle))
                newContent = newContent.replace(fontStyleID8, fontCss + mapEmbedFontColor(authorStyle))
            }else{
                var fontsString = mapFontAndStyle(authorStyle.name)
                if (!googleFonts.contains(fontsString))
                    googleFonts.add(fontsString)
            }

            if(isEmbeddedFont(subheadlineStyle.name)){
                var fontCss = mapEmbedFontName(subheadlineStyle)
                additionalFonts += "@font-face {font-family: '$fontCss';src: url('file:///android_asset/fonts/$fontCss.ttf')} "
                newContent = newContent.replace(fontStyleID6, fontCss + mapEmbedFontColor(subheadlineStyle))
                newContent = newContent.replace(fontStyleID9, fontCss + mapEmbedFontColor(subheadlineStyle))
            }else{
                var fontsString = mapFontAndStyle(subheadlineStyle.name)
                if (!googleFonts.contains(fontsString))
                    googleFonts.add(fontsString)
            }

            if(isEmbeddedFont(imageCaptionStyle.name)){
                var fontCss = mapEmbedFontName(imageCaptionStyle)
                additionalFonts += "@font-face {font-family: '$fontCss';src: url('file:///android_asset/fonts/$fontCss.ttf')} "
                newContent = newContent.replace(fontStyleID7, fontCss + mapEmbedFontColor(imageCaptionStyle))
                newContent = newContent.replace(fontStyleID10, fontCss + mapEmbedFontColor(imageCaptionStyle))
                newContent = newContent.replace(fontStyleID20, fontCss + mapEmbedFontColor(imageCaptionStyle))
            }else{
                var fontsString = mapFontAndStyle(imageCaptionStyle.name)
                if (!googleFonts.contains(fontsString))
                    googleFonts.add(fontsString)
            }

            if(isEmbeddedFont(categoryStyle.name)){
                var fontCss = mapEmbedFontName(categoryStyle)
                additionalFonts += "@font-face {font-family: '$fontCss';src: url('file:///android_asset/fonts/$fontCss.ttf')} "
                newContent = newContent.replace(fontStyleID11, fontCss + mapEmbedFontColor(categoryStyle))
                newContent = newContent.replace(fontStyleID12, fontCss + mapEmbedFontColor(categoryStyle))
            }else{
                var fontsString = mapFontAndStyle(categoryStyle.name)
                if (!googleFonts.contains(fontsString))
                    googleFonts.add(fontsString)
            }

            if(isEmbeddedFont(lastUpdatedStyle.name)){
                var fontCss = mapEmbedFontName(lastUpdatedStyle)
                additionalFonts += "@font-face {font-family: '$fontCss';src: url('file:///android_asset/fonts/$fontCss.ttf')} "
                newContent = newContent.replace(fontStyleID13, fontCss + mapEmbedFontColor(lastUpdatedStyle))
                newContent = newContent.replace(fontStyleID14, fontCss + mapEmbedFontColor(lastUpdatedStyle))
            }else{
                var fontsString = mapFontAndStyle(lastUpdatedStyle.name)
                if (!googleFonts.contains(fontsString))
                    googleFonts.add(fontsString)
            }


            // Example: ["OpenSans:700", "Georgia:400"] becomes "Open Sans:700|Merriweather:400"
            // after the renames below.
            val joinedFontStrings = googleFonts.joinToString("|")
            newContent = newContent.replace("{{{GoogleFonts}}}", joinedFontStrings
                    .replace("OpenSans","Open Sans")
                    .replace("Georgia","Merriweather"))
            // Becomes an empty string when no role uses an embedded font.
            newContent = newContent.replace("{{{Fonts}}}", additionalFonts)

            // Only placeholders the first pass left in place are still present, so this pass
            // affects only roles whose font was not embedded.
            newContent = newContent.replace(fontStyleID1, mapFontName(headlineStyle))
            newContent = newContent.replace(fontStyleID3, mapFontName(headlineStyle))

            newContent = newContent.replace(fontStyleID2, mapFontName(bodyStyle))
            newContent = newContent.replace(fontStyleID4, mapFontName(bodyStyle))

            newContent = newContent.replace(fontStyleID5, mapFontName(authorStyle))
            newContent = newContent.replace(fontStyleID8, mapFontName(authorStyle))

            newContent = newContent.replace(fontStyleID6, mapFontName(subheadlineStyle))
            newContent = newContent.replace(fontStyleID9, mapFontName(subheadlineStyle))

            newContent = newContent.replace(fontStyleID7, mapFontName(imageCaptionStyle))
            newContent = newContent.replace(fontStyleID10, mapFontName(imageCaptionStyle))
            newContent = newContent.replace(fontStyleID20, mapFontName(imageCaptionStyle))

            newContent = newContent.replace(fontStyleID11, mapFontName(categoryStyle))
            newContent = newContent.replace(fontStyleID12, mapFontName(categoryStyle))

            newContent = newContent.replace(fontStyleID13, mapFontName(lastUpdatedStyle))
            newContent = newContent.replace(fontStyleID14, mapFontName(lastUpdatedStyle))

            return newContent
        }

        // Reached only when fontsData is null.
        return inputContent
    }


    private fun isEmbeddedFont(jsonName: String) : Boolean {
        // Only the part before the first hyphen is checked, so any weight suffix on a listed
        // family still counts as embedded.
        var fontname = jsonName.split("-")[0]

        when(fontname){
            "McClatchySansText","TheSun","LyonText","LyonTextItalic","McClatchySans","McClatchySerif" -> {
                return true
            }
            else -> return false
        }

    }

    private fun mapEmbedFontName(fontObj: FontStyle) : String {
        // Throws NullPointerException if the style has no name.
        var fontname = fontObj.name!!

        // A name without a weight suffix is treated as Regular, so "Abc" maps to "abcregular".
        if(!fontname.contains("-")){
            fontname += "-Regular"
        }

        // Lowercasing uses the device's default locale.
        return fontname.replace("-", "").lowercase(Locale.getDefault())
    }

    private fun mapEmbedFontColor(fontObj: FontStyle) : String {
        // The color value is inserted verbatim between "rgb(" and ")", with no validation.
        return "; color: rgb("+fontObj.color+")"
    }

    private fun mapFontName(fontObj: FontStyle) : String {
        var fontname = fontObj.name!!

        // Example: "OpenSans-SemiBold" yields "Open Sans; font-weight:600; color: rgb(...)"; an
        // unknown suffix, no suffix, or more than one hyphen leaves weight 400.
        val split = fontname.split("-")
        var fontName = split[0].replace("OpenSans","Open Sans").replace("Georgia","Merriweather")
        var fontStyle = "400"

        var resultString = ""

        // Both branches build the same string; only the weight chosen in the when differs.
        if(split.size == 2){
            when(split[1]){
                "Medium" -> fontStyle = "500"
                "ExtraLight" -> fontStyle = "200"
                "Regular" -> fontStyle = "400"
                "Bold" -> fontStyle = "700"
                "Thin" -> fontStyle = "100"
                "Black" -> fontStyle = "900"
                "Light" ->  fontStyle = "300"
                "SemiBold" ->  fontStyle = "600"
                "ExtraBold" ->  fontStyle = "800"
            }

            resultString += fontName + "; font-weight:" + fontStyle
        }else{
            resultString += fontName + "; font-weight:" + fontStyle
        }

        return resultString + "; color: rgb("+fontObj.color+")"
    }

    private fun mapFontAndStyle(jsonName: String) : String {
        // Example: "Georgia-Bold" yields "Georgia:700"; an unknown suffix or extra hyphens keep
        // weight 400, and renames happen later, when the list is joined.
        var fontname = jsonName.split("-")[0]
        var fontStyle = 400

        when(jsonName.split("-").size){
            2 ->
            {
                val fontStyleName = jsonName.split("-")[1]

                when(fontStyleName){
                    "Medium" -> fontStyle = 500
                    "ExtraLight" -> fontStyle = 200
                    "Regular" -> fontStyle = 400
                    "Bold" -> fontStyle = 700
                    "Thin" -> fontStyle = 100
                    "Black" -> fontStyle = 900
                    "Light" -> {fontStyle = 300}
                    "SemiBold" -> {fontStyle = 600}
                    "ExtraBold" -> {fontStyle = 800}
                }

                return "$fontname:$fontStyle"
            }
            else ->
                return "$fontname:$fontStyle"
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem returns a WebView; destroy runs only after the
        // view leaves the container.
        container.removeView((`object` as WebView))
        `object`.destroy()
        // Keeps containers in step with the pages the ViewPager still holds.
        containers.remove(position)
    }


}
