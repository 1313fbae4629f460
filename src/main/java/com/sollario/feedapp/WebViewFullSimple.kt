/*
 * Shows a list of article pages, decoded from JSON into WebViewData, on one screen. It has a
 * toolbar of per-page actions, a slide-down text-size panel, a text-to-speech panel, and
 * previous/next/page-browser navigation. onCreate decodes the data, runs the setup methods and
 * then selects the start page. Every page change goes through onCurrentSelectedIndexChanged, which
 * asks the Flutter side for bookmark state, applies metering, rebuilds the toolbar actions and
 * updates the WebContentView. User actions and speech callbacks go to Flutter through
 * ArticleSDKLauncher.channel, and nothing is sent while that channel is null.
 */
package com.sollario.feedapp

import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat

import com.google.gson.Gson
import com.sollario.feedapp.custom_views.TextToSpeechView
import com.sollario.feedapp.gallery.GalleryActivity
import com.sollario.feedapp.models.WebViewData
import com.sollario.feedapp.models.WebViewPage
import com.sollario.feedapp.pageBrowser.PageBrowserFragment
import com.sollario.feedapp.utilities.IconHandler
import com.sollario.feedapp.utils.Utils

import io.flutter.plugin.common.MethodChannel

import java.io.Serializable

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Also receives the TextToSpeechView callbacks, so the speech panel's controls report back here
 * with the current page index.
 */
class WebViewFullSimple : AppCompatActivity(), TextToSpeechView.ITextToSpeechCallback {

    /**
     * Assigned in onCreate from the "data" extra. Every setup and page method reads it, so none of
     * them may run before it is set.
     */
    lateinit var webViewData: WebViewData

    /**
     * Both panel flags flip as soon as an animation starts, not when it ends. The click handlers
     * read them to keep at most one panel open.
     */
    var isTextSizePanelOpen = false
    var isTextToSpeechPanelOpen = false
    /**
     * Set by updateItemActions and used as the page index in every text-to-speech message.
     * currentSelectedIndex is set earlier in onCurrentSelectedIndexChanged and drives navigation.
     */
    var mCurrentPageIndex:Int = 0
    /**
     * Passed to IconHandler.getIcon for every icon lookup. It must be set from the properties
     * before the first page is shown.
     */
    private var iconFolder:String = ""
    var currentSelectedIndex = 0
    /**
     * Cached bookmark state of the current page. It is replaced by each isBookmarked reply and
     * flipped by each bookmark tap.
     */
    var isCurrentItemSaved = false
    var isCurrentAudioSaved = false

    /**
     * Opens or closes the text-size panel by animating the given view's height between 0 and 250
     * dp, then swaps the toolbar icon to match the new state.
     */
    fun slide(v: View) {

        val displayMetrics = this.resources.displayMetrics
        // 250 dp converted to pixels for this screen; at density 2.0 this gives 500 px.
        val pixels = (250 * displayMetrics.density).roundToInt()

        if (!isTextSizePanelOpen) {
            // Open
            val animator: ValueAnimator = ValueAnimator.ofInt(0, pixels)
            animator.duration = 400
            // Each animation frame writes the new height into the layout params, and requestLayout
            // makes the parent measure the view again.
            animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
                val value = it.getAnimatedValue() as Int
                v.getLayoutParams().height = value
                v.requestLayout()
            })
            animator.start()
            isTextSizePanelOpen = true
        } else {
            // Close
            val animator: ValueAnimator = ValueAnimator.ofInt(pixels, 0)
            animator.duration = 400
            animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
                val value = it.getAnimatedValue() as Int
                v.getLayoutParams().height = value
                v.requestLayout()
            })
            animator.start()
            isTextSizePanelOpen = false
        }

        // The icon follows the flag as just flipped, so it shows the state the panel is moving
        // towards.
        if (isTextSizePanelOpen) {
            findViewById<ImageView>(R.id.textsize)
                .setImageDrawable(
                    IconHandler.getIcon("text_size_active", iconFolder, packageName, resources)
                        ?.let { getDrawableCompat(it) })
        } else {
            findViewById<ImageView>(R.id.textsize)
                .setImageDrawable(
                    IconHandler.getIcon("textsize", iconFolder, packageName, resources)
                        ?.let { getDrawableCompat(it) })
        }
    }

    /**
     * Same 250 dp, 400 ms height animation as slide, applied to the speech panel. It also updates
     * the button icon and accessibility text and tells Flutter whether the panel is now open.
     */
    fun toggleTextToSpeechPanel() {
        val displayMetrics = this.resources.displayMetrics
        val maxHeightPx = (250 * displayMetrics.density).roundToInt()

        // Start and end heights are chosen from the state before the toggle; when closed, 0 goes
        // to maxHeightPx.
        val startHeight = if (!isTextToSpeechPanelOpen) 0 else maxHeightPx
        val endHeight = if (!isTextToSpeechPanelOpen) maxHeightPx else 0

        val animator = ValueAnimator.ofInt(startHeight, endHeight).apply {
            duration = 400
            addUpdateListener { valueAnimator ->
                findViewById<TextToSpeechView>(R.id.textToSpeechView1).apply {
                    layoutParams.height = valueAnimator.animatedValue as Int
                    requestLayout()
                }
            }
        }
        animator.start()

        isTextToSpeechPanelOpen = !isTextToSpeechPanelOpen

        if (isTextToSpeechPanelOpen) {
            findViewById<ImageView>(R.id.textToSpeech1)
                .setImageDrawable(
                    IconHandler.getIcon(
                        "text_to_speech_active",
                        iconFolder,
                        packageName,
                        resources
                    )?.let { getDrawableCompat(it) })
            findViewById<ImageView>(R.id.textToSpeech1).setContentDescription("Close Text To Speech  Dialog")
        } else {
            findViewById<ImageView>(R.id.textToSpeech1)
                .setImageDrawable(
                    IconHandler.getIcon(
                        "text_to_speech_inactive",
                        iconFolder,
                        packageName,
                        resources
                    )?.let { getDrawableCompat(it) })
            findViewById<ImageView>(R.id.textToSpeech1).setContentDescription("Open Text To Speech Dialog")
        }

        // Flutter learns the new visibility together with the page it applies to.
        val map = HashMap<String, Any>()
        map["isOpen"] = isTextToSpeechPanelOpen
        map["index"] = mCurrentPageIndex
        ArticleSDKLauncher.channel?.invokeMethod("ttsPanelVisibility", map)
    }

    /**
     * Treats any screen whose physical diagonal is at least 7 inches as a tablet. For example,
     * 1200 px / 240 dpi = 5 in and 1920 px / 240 dpi = 8 in give sqrt(25 + 64) ≈ 9.4 in.
     */
    private val isTablet: Boolean
    get() {
        val displayMetrics = applicationContext.resources.displayMetrics
        val x = displayMetrics.widthPixels / displayMetrics.xdpi
        val y = displayMetrics.heightPixels / displayMetrics.ydpi
        val diagonal = Math.sqrt(Math.pow(x.toDouble(), 2.0) + Math.pow(y.toDouble(), 2.0))
        return diagonal >= 7.0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only tablets get sensor-driven rotation; on phones the orientation set elsewhere stays
        // in force.
        if (isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }

        setContentView(R.layout.activity_web_view_full_simple)

        val textToSpeechView = findViewById<TextToSpeechView>(R.id.textToSpeechView1)
        // Registered before any page loads so speech controls can call back at once.
        textToSpeechView.setTextToSpeechCallback(this)

        val extendedDataHolder = ExtendedDataHolder.getInstance()

        if (extendedDataHolder.hasExtra("data")) {
            // The payload is read from a shared holder rather than from the Intent extras; its
            // "webViewData" entry is a JSON string.
            val data = extendedDataHolder.getExtra("data") as HashMap<String, String>
            val webViewDataObj = data["webViewData"]
            if (webViewDataObj != null) {
                webViewData = Gson().fromJson(JSONObject(webViewDataObj).toString(), WebViewData::class.java)
            }

            // Icon folder has to be set before the setup calls below, because they load icons
            // through it.
            iconFolder = webViewData.webViewProperties.iconFolder

            // The web view is set up before the start page is selected, because
            // onCurrentSelectedIndexChanged ends by calling update on it.
            setupWebView()
            setupToolbar()
            setupTextSizeDialog()
            setupPageBrowser()

            // Selecting the start page sends the page events, fills in the toolbar actions and
            // loads the first page's content.
            onCurrentSelectedIndexChanged(webViewData.webViewProperties.startIndex)
        }
    }

    /**
     * Reports the speech panel as closed when the screen goes away, whatever its last state was.
     */
    override fun onDestroy() {
        val map = HashMap<String, Any>()
        map["isOpen"] = false
        map["index"] = mCurrentPageIndex
        ArticleSDKLauncher.channel?.invokeMethod("ttsPanelVisibility", map)
        super.onDestroy()
    }

    private fun setupToolbar() {
        val backgroundColour = webViewData.webViewProperties.toolbarColor
        val foregroundColour = webViewData.webViewProperties.toolbarIconColor

        // Colours are hex strings without '#'; the helpers add it, so "1A2B3C" is parsed as
        // "#1A2B3C".
        backgroundColour?.let { findViewById<Toolbar>(R.id.toolbar2).setBackgroundDrawableColor(R.drawable.toolbar, it) }
        foregroundColour?.let {
            setDrawableTint(it, findViewById<ImageView>(R.id.back))
            setDrawableTint(it, findViewById<ImageView>(R.id.share))
            setDrawableTint(it, findViewById<ImageView>(R.id.bookmark))
            setDrawableTint(it, findViewById<ImageView>(R.id.textsize))
        }

        // The toolbar becomes the action bar with no title and no home icon, so only the custom
        // image buttons show.
        setSupportActionBar(findViewById(R.id.toolbar2))

        supportActionBar?.apply {
            setBackgroundDrawable(findViewById<Toolbar>(R.id.toolbar2).background)
            setDisplayShowHomeEnabled(false)
            title = ""
        }

        findViewById<ImageView>(R.id.back).apply {
            setImageDrawable(this@WebViewFullSimple.getDrawableCompat(R.drawable.back_arrow))
            // Back simply finishes this activity.
            setOnClickListener { finish() }
        }
    }

    /**
     * Rebuilds the toolbar for the page at index: each action named in the page's actions list is
     * shown and wired, and the others are hidden with GONE. The click handlers capture index, so
     * they are set again on every page change.
     */
    private fun updateItemActions(index: Int) {

        val backgroundColour = webViewData.webViewProperties.toolbarColor
        val foregroundColour = webViewData.webViewProperties.toolbarIconColor

        mCurrentPageIndex = index

        // Throws if index is outside webViewPages; callers keep it in range.
        val actions = webViewData.webViewPages[index].actions

        if (actions.contains("textSize")) {
            val textsize = findViewById<ImageView>(R.id.textsize)
            textsize.visibility = View.VISIBLE
            textsize.apply {
                if (isTextSizePanelOpen) {
                    setImageDrawable(
                        IconHandler.getIcon("text_size_active", iconFolder, packageName, resources)
                            ?.let { getDrawableCompat(it) })
                } else {
                    setImageDrawable(
                        IconHandler.getIcon("textsize", iconFolder, packageName, resources)
                            ?.let { getDrawableCompat(it) })
                }
                // Closes the speech panel first so the two panels never animate open together.
                setOnClickListener {
                    if (isTextToSpeechPanelOpen) {
                        toggleTextToSpeechPanel()
                    }
                    // The panel view is looked up from the root of the window because the receiver
                    // here is the icon view.
                    slide(rootView.findViewById(R.id.view_textsize) as LinearLayout)
                }
            }
        } else {
            findViewById<ImageView>(R.id.textsize).visibility = View.GONE
        }

        if (actions.contains("share")) {
            findViewById<ImageView>(R.id.share).apply {
                visibility = View.VISIBLE
                setImageDrawable(
                    IconHandler.getIcon("share", iconFolder, packageName, resources)
                        ?.let { getDrawableCompat(it) })
                setOnClickListener {
                    // The page index is sent as a string, and Flutter performs the share.
                    ArticleSDKLauncher.channel?.invokeMethod("shareArticle", index.toString())
                }
            }
        } else {
            findViewById<ImageView>(R.id.share).visibility = View.GONE
        }
        if(actions.contains("textToSpeech")) {
            findViewById<ImageView>(R.id.textToSpeech1).apply {
                visibility = View.VISIBLE
                if (isTextToSpeechPanelOpen) {
                    setImageDrawable(
                        IconHandler.getIcon("text_to_speech_active", iconFolder, packageName, resources)
                            ?.let { getDrawableCompat(it) })
                    findViewById<ImageView>(R.id.textToSpeech1).setContentDescription("Close Text To Speech  Dialog")
                } else {
                    setImageDrawable(
                        IconHandler.getIcon("text_to_speech_inactive", iconFolder, packageName, resources)
                            ?.let { getDrawableCompat(it) })
                    findViewById<ImageView>(R.id.textToSpeech1).setContentDescription("Open Text To Speech Dialog")
                }
                setOnClickListener {
                    if (isTextSizePanelOpen) {
                        slide(rootView.findViewById(R.id.view_textsize) as LinearLayout)
                    }
                    toggleTextToSpeechPanel()
                }
            }

        }
        else {
            findViewById<ImageView>(R.id.textToSpeech1).visibility = View.GONE
        }

        // The panel's save button only closes the panel; the text size has already been applied
        // while dragging.
        findViewById<TextView>(R.id.btnsave).apply {
            setOnClickListener {
                slide(rootView.findViewById(R.id.view_textsize) as LinearLayout)
            }
        }

        if (actions.contains("bookmark")) {
            findViewById<ImageView>(R.id.bookmark).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // Icon and channel method are picked from the state before the tap: unsaved
                    // sends saveArticle and shows the active icon, saved sends removeArticle and
                    // shows the inactive one, then the flag flips.
                    var bookmarkIcon = IconHandler.getIcon("bookmarkinactive", iconFolder, packageName, resources)
                    val methodName:String
                    if (!isCurrentItemSaved) {
                        bookmarkIcon = IconHandler.getIcon("bookmarkactive", iconFolder, packageName, resources)
                        methodName = "saveArticle"
                    }
                    else
                    {
                        methodName = "removeArticle"
                    }
                    ArticleSDKLauncher.channel?.invokeMethod(methodName, index.toString())
                    // The icon and tint are replaced here only when both toolbar colours are
                    // configured.
                    if (backgroundColour != null && foregroundColour != null) {
                        setImageDrawable(bookmarkIcon?.let { getDrawableCompat(it) })
                        setDrawableTint(foregroundColour, findViewById<ImageView>(R.id.bookmark))
                    }
                    isCurrentItemSaved = !isCurrentItemSaved
                }
            }
        } else {
            findViewById<ImageView>(R.id.bookmark).visibility = View.GONE
        }
        // A page change closes an open speech panel. mCurrentPageIndex is already the new index,
        // so the close message carries the new page.
        if (isTextToSpeechPanelOpen) {
            toggleTextToSpeechPanel()
        }
    }

    private fun setupWebView() {
        findViewById<WebContentView>(R.id.webView).apply {
            initialise(webViewData.webViewProperties, object : UrlHandler {
                override fun loadUrl(url: String, index: Int) {
                    var updatedUrl = url
                    // Only https links to the publisher host get the user token, added after any
                    // query the URL already has.
                    if (isPublisherUrl(updatedUrl)) {
                        updatedUrl = Uri.parse(updatedUrl).buildUpon().appendQueryParameter("token", webViewData.webViewProperties.userToken).build().toString()
                    }

                    if (updatedUrl.startsWith("app://")) {
                        val appLink = updatedUrl.replace("app://", "")
                        if (appLink == "login") {
                            ArticleSDKLauncher.channel?.invokeMethod("showLogin", true)
                            this@WebViewFullSimple.finish()
                        }
                        if(appLink == "gallery") {
                            val p = webViewData.webViewPages[index]
                            launchGallery(p)
                        }

                    } else {
                        // The activity is started from the application context, which requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        applicationContext.apply {
                            val i = Intent(applicationContext, webview::class.java)
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            i.putExtra("url", updatedUrl)
                            ContextCompat.startActivity(applicationContext, i, null)
                        }
                    }
                }
            })
        }
    }

    /**
     * Both the scheme and the host are compared without regard to case. A URL with no scheme or
     * host gives false.
     */
    private fun isPublisherUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("my.publisher.example", ignoreCase = true)
    }

    /**
     * Shows the bottom bar and wires previous/next to move the index by one. The page title opens
     * the browser only when the properties enable it.
     */
    private fun setupPageBrowser() {
        findViewById<View>(R.id.page_control).apply {
            visibility = View.VISIBLE

            if (webViewData.webViewProperties.hasPageBrowser) {
                findViewById<TextView>(R.id.bottombar_text).setOnClickListener {
                    prepareAndShowPageBrowser(webViewData.webViewPages)
                }
            }
            findViewById<AppCompatTextView>(R.id.next_button).setOnClickListener {
                onCurrentSelectedIndexChanged(currentSelectedIndex+1)
            }

            findViewById<AppCompatTextView>(R.id.previous_button).setOnClickListener {
                onCurrentSelectedIndexChanged(currentSelectedIndex-1)
            }

            val backgroundColour = webViewData.webViewProperties.toolbarColor
            val foregroundColour = webViewData.webViewProperties.toolbarIconColor

            // Text colour and bar tint are applied only when both colours are present.
            if (backgroundColour != null && foregroundColour != null) {
                val nColor: Int = Color.parseColor("#$foregroundColour")
                findViewById<View>(R.id.page_control).findViewById<TextView>(R.id.bottombar_text).setTextViewColor(nColor)
                findViewById<View>(R.id.page_control).findViewById<AppCompatTextView>(R.id.next_button).setTextViewColor(nColor)
                findViewById<View>(R.id.page_control).findViewById<AppCompatTextView>(R.id.previous_button).setTextViewColor(nColor)
                findViewById<View>(R.id.page_control).setBackgroundDrawableColor(R.drawable.bottombar, backgroundColour)
            }
        }
        // Sets the arrow visibility for index 0; onCurrentSelectedIndexChanged sets it again for
        // the start page.
        updatePageControl()
    }

    /**
     * Groups pages into sections by their section name. mutableMapOf keeps the order in which each
     * section first appears, and every item keeps its position in the full page list.
     */
    private fun prepareAndShowPageBrowser(webViewPages: ArrayList<WebViewPage>) {
        if (!webViewData.webViewProperties.hasPageBrowser) return

        val tempPages: MutableMap<String, ArrayList<PageBrowserFragment.PagePickerData>> =
            mutableMapOf()
        var count = 0

        // count runs over all pages in list order, so an item's index is its page index. For
        // example, pages A (s1), B (s2), C (s1) give s1 = [0, 2] and s2 = [1].
        webViewPages.forEach { page ->
            val sectionKey = page.section
            if (!tempPages.containsKey(sectionKey)) {
                tempPages[sectionKey] = arrayListOf()
            }

            var cover: String? = page.coverImage
            // A page without a valid cover string shows the first image of a non-empty gallery;
            // a valid cover is kept.
            if (!Utils.isStringValid(cover) && page.gallery != null && page.gallery.size > 0) {
                cover = page.gallery[0].image
            }
            tempPages[page.section]?.add(
                PageBrowserFragment.PagePickerData(
                    count++,
                    cover,
                    page.title,
                    page.subtitle
                )
            )
        }

        // One picker section per section key, in first-seen order.
        val pageBrowserSections: MutableList<PageBrowserFragment.PagePickerSection> =
            tempPages.keys.map { PageBrowserFragment.PagePickerSection(it, tempPages[it]) }
                .toMutableList()
        showPageBrowser(pageBrowserSections)
    }

    /**
     * Previous and next are hidden at the ends of the list, and this keeps the ±1 taps in range.
     * With 5 pages, index 4 hides next and index 0 hides previous. INVISIBLE keeps their layout
     * space.
     */
    private fun updatePageControl() {
        val showNext = currentSelectedIndex < (webViewData.webViewPages.size - 1)
        val showPrevious = currentSelectedIndex > 0

        findViewById<View>(R.id.page_control)
            .findViewById<AppCompatTextView>(R.id.next_button)
            .visibility = if (showNext) View.VISIBLE else View.INVISIBLE

        findViewById<View>(R.id.page_control)
            .findViewById<AppCompatTextView>(R.id.previous_button)
            .visibility = if (showPrevious) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Maps the multiplier to seek steps of 0.25 starting at 0.25, so 1.0 becomes (1.0 - 0.25) /
     * 0.25 = 3. toInt truncates, so 1.1 also becomes 3.
     */
    private fun setupTextSizeDialog() {
        val percentage =
            (webViewData.webViewProperties.textSizeMultiplier - 0.25) / 0.25 // double divide

        // Progress is set before the listener is attached, so this starting value does not trigger
        // updateTextSize.
        findViewById<CustomSeekBar>(R.id.seekBar).progress = percentage.toInt() // returns Int

        findViewById<TextView>(R.id.btnsave).setOnClickListener {
            slide(findViewById(R.id.view_textsize) as LinearLayout)
        }

        findViewById<CustomSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Inverse of the mapping above: progress 3 gives 0.25 + 3 × 0.25 = 1.0.
                    val textSize = 0.25f + (progress * 0.25f)
                    updateTextSize(textSize, progress);
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            }
        )
    }

    /**
     * Applies the size to the content view and sends Flutter the seek step rather than the
     * multiplier.
     */
    private fun updateTextSize(textSize: Float, number: Int) {
        findViewById<WebContentView>(R.id.webView).setTextSize(textSize)
        ArticleSDKLauncher.channel?.invokeMethod("updateFontSize", number)
    }

    /**
     * The single entry point for showing a page. It records the index, sends articleViewed and
     * pageIndex, asks for bookmark states, updates the arrows, applies metering, rebuilds the
     * actions and finally loads the page.
     */
    private fun onCurrentSelectedIndexChanged(newIndex: Int)
    {
        currentSelectedIndex = newIndex

        // Flutter
        var map = HashMap<String, Any>()
        map["index"] = newIndex
        ArticleSDKLauncher.channel?.invokeMethod("articleViewed", map)
        ArticleSDKLauncher.channel?.invokeMethod("pageIndex", map)
        // This reply arrives asynchronously. A non-Boolean result, error or notImplemented leaves
        // the saved flag and icon unchanged.
        ArticleSDKLauncher.channel?.invokeMethod("isBookmarked", newIndex, object: MethodChannel.Result {
            override fun success(result: Any?) {
                if (result is Boolean) {
                    isCurrentItemSaved = result
                    if (isCurrentItemSaved) {
                        findViewById<ImageView>(R.id.bookmark).setImageDrawable(
                            IconHandler.getIcon(
                                "bookmarkactive",
                                iconFolder,
                                packageName,
                                resources
                            )?.let { getDrawableCompat(it) })
                    } else {
                        findViewById<ImageView>(R.id.bookmark)
                            .setImageDrawable(IconHandler.getIcon("bookmarkinactive",
                                        iconFolder,
                                        packageName,
                                        resources
                                    )
                                    ?.let { getDrawableCompat(it) })
                    }
                }
            }

            override fun error(
                errorCode: String?,
                errorMessage: String?,
                errorDetails: Any?
            ) {
            }

            override fun notImplemented() {
            }
        })

        checkIsTTSBookMarked(newIndex)

        updatePageControl()
        // Metering may finish the activity here; the steps after it still run in this call.
        checkMetering(newIndex)

        updateItemActions(newIndex)

        // The page content loads last, after the toolbar matches the new page.
        findViewById<WebContentView>(R.id.webView).update(newIndex, webViewData.webViewPages[newIndex])

    }

    /**
     * Counts the items across all sections to fill {TOTALNUM} in the configured title; {PAGENUM}
     * is replaced with "1".
     */
    private fun showPageBrowser(pages: List<PageBrowserFragment.PagePickerSection>) {
        var numberOfItems = 0
        pages.forEach { numberOfItems += it.items.size }

        var pageBrowserTitle = webViewData.webViewProperties.pageBrowserTitleString

        if (pageBrowserTitle.contains("{PAGENUM}")) {
            pageBrowserTitle =
                pageBrowserTitle.replace("{PAGENUM}", "1") //FIXME: PAGENUM Subsstitute
        }
        if (pageBrowserTitle.contains("{TOTALNUM}")) {
            pageBrowserTitle =
                pageBrowserTitle.replace("{TOTALNUM}", numberOfItems.toString())
        }

        val pageBrowserFragment = PageBrowserFragment.getInstance(
            pageBrowserTitle,
            pages,
            0,
            object : PageBrowserFragment.PageBrowserCallback {
                override fun onItemClicked(position: Int, data: PageBrowserFragment.PagePickerData?) {
                    // A tapped item's index is its page index, so it goes straight to
                    // onCurrentSelectedIndexChanged.
                    data?.let { onCurrentSelectedIndexChanged(it.index) }
                }
            })

        // Show the DialogFragment
        pageBrowserFragment.show(supportFragmentManager, "PAGEBROWSER")
    }

    private fun launchGallery(webViewPage: WebViewPage) {
        val i = Intent(applicationContext, GalleryActivity::class.java)
        // The page's gallery list is passed as one Serializable extra.
        i.putExtra("galleryItems", webViewPage.gallery as Serializable)
        startActivity(i)
    }

    /**
     * Tints through an ImageView tint list, so the drawable itself is not changed. An empty string
     * leaves the view as it is.
     */
    fun setDrawableTint(hexColor: String, view: ImageView) {
        if (TextUtils.isEmpty(hexColor)) return

        ImageViewCompat.setImageTintList(
            view,
            ColorStateList.valueOf(Color.parseColor("#$hexColor"))
        )
    }

    fun getDrawableCompat(@DrawableRes drawableRes: Int): Drawable {
        // The !! makes a missing resource throw instead of returning null.
        return AppCompatResources.getDrawable(applicationContext, drawableRes)!!
    }

    /**
     * Also tints the compound drawables, such as arrow icons, with SRC_IN so they take the text
     * colour. Empty slots are null and are skipped.
     */
    private fun TextView.setTextViewColor(textColor: Int) {
        setTextColor(textColor)
        compoundDrawables.forEach { it?.colorFilter = PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN) }
    }

    /**
     * Loads the drawable resource, wraps it and tints it with the hex colour, then sets it as this
     * view's background. Null or empty colours leave the background unchanged.
     */
    private fun View.setBackgroundDrawableColor(@DrawableRes drawableRes: Int, hexColor: String?) {
        if (TextUtils.isEmpty(hexColor)) return

        val bg = AppCompatResources.getDrawable(applicationContext, drawableRes)!!
        val wrappedDrawable = DrawableCompat.wrap(bg)
        DrawableCompat.setTint(wrappedDrawable, Color.parseColor("#$hexColor"))
        background = wrappedDrawable
    }

    /**
     * Applies only when the user is logged out. Pages marked "metered" always count, and "free"
     * pages count only when meterFreeArticles is set; any other access level is not counted.
     */
    fun checkMetering(index:Int) {
        if (webViewData.webViewProperties.loginState == "loggedout") {
            if (webViewData.webViewPages[index].accessLevel != "metered") {
                if (!webViewData.webViewProperties.meterFreeArticles) {
                    return
                } else if (webViewData.webViewPages[index].accessLevel != "free") {
                    return
                }
            }

            // With maxMeteringPages 3, a count of 4 or more sends the user to login and closes the
            // screen. A count of 3 is raised to 4 instead, and Flutter is told to increment its
            // meter.
            if (webViewData.webViewProperties.jumpToLoginOnMeteringExceded &&
                findViewById<WebContentView>(R.id.webView).startMeteringCount >= findViewById<WebContentView>(R.id.webView).maxMeteringPages + 1) {
                ArticleSDKLauncher.channel?.invokeMethod("showLogin", true)
                finish()
            } else {
                var newCount = findViewById<WebContentView>(R.id.webView).startMeteringCount
                newCount++;
                findViewById<WebContentView>(R.id.webView).startMeteringCount = newCount
                ArticleSDKLauncher.channel?.invokeMethod("incrementMetering", true)
            }
        }
    }

    /**
     * Asks Flutter whether the page's audio is bookmarked. A Boolean reply is stored and pushed to
     * the speech view, and any other reply changes nothing.
     */
    private fun checkIsTTSBookMarked(newIndex: Int) {
        ArticleSDKLauncher.channel?.invokeMethod("isTTSBookmarked", newIndex, object: MethodChannel.Result {
            override fun success(result: Any?) {
                if (result is Boolean) {
                    isCurrentAudioSaved = result
                    if (findViewById<TextToSpeechView>(R.id.textToSpeechView1) != null) findViewById<TextToSpeechView>(
                        R.id.textToSpeechView1
                    ).setBookMarked(isCurrentAudioSaved)
                }
            }

            override fun error(
                errorCode: String?,
                errorMessage: String?,
                errorDetails: Any?
            ) {
            }

            override fun notImplemented() {
            }
        })
    }

    /**
     * The speech view's seek position is forwarded with the current page index.
     */
    override fun onSeekBarChanged(value: Int) {
        val map = HashMap<String, Any>()
        map["index"] = mCurrentPageIndex
        map["seekBarValue"] = value
        ArticleSDKLauncher.channel?.invokeMethod("ttsSeekBarChanged", map)
    }

    override fun togglePlayback(play: Boolean)
    {
        val map = HashMap<String, Any>()
        map["index"] = mCurrentPageIndex
        map["play"] = play
        ArticleSDKLauncher.channel?.invokeMethod("ttsTogglePlayback", map)
    }

    /**
     * Sends the toggle request and then asks Flutter for the resulting state instead of flipping
     * it here.
     */
    override fun onBookmarkClicked()
    {
        val map = HashMap<String, Any>()
        map["index"] = mCurrentPageIndex
        ArticleSDKLauncher.channel?.invokeMethod("ttsToggleBookmark", map)
        checkIsTTSBookMarked(mCurrentPageIndex)
    }

    /**
     * Closing from inside the speech view goes through the normal toggle, so the icon and the
     * Flutter message are updated as well.
     */
    override fun onClose() {
        toggleTextToSpeechPanel()
    }
}
