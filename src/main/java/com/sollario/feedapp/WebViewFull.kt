/*
 * Shows a swipeable series of article pages in a full-screen activity and passes user actions to a
 * Flutter host through ArticleSDKLauncher.channel. onCreate reads a WebViewData JSON packet from
 * ExtendedDataHolder and uses it to build the pager adapter, toolbar, text-size seek bar and
 * optional page browser. It then runs the page-selection routine for the start index. Each
 * selection rebuilds the toolbar buttons from that page's action list, applies metering, stops
 * media and asks the host for bookmark state through asynchronous channel calls. The text-size and
 * text-to-speech panels slide open and closed, and their open flags are shared by click handlers
 * and page changes. webViewData and myPagerAdapter must be set before any other method runs.
 */
package com.sollario.feedapp

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.NonNull
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.sollario.feedapp.custom_views.TextToSpeechView
import com.sollario.feedapp.gallery.GalleryActivity
import com.sollario.feedapp.models.WebViewData
import com.sollario.feedapp.models.WebViewPage
import com.sollario.feedapp.pageBrowser.PageBrowserFragment
import com.sollario.feedapp.utilities.IconHandler
import com.sollario.feedapp.utils.Utils

import io.flutter.plugin.common.MethodChannel


import kotlin.math.roundToInt

import org.json.JSONObject

class WebViewFull : AppCompatActivity(),TextToSpeechView.ITextToSpeechCallback {
    /**
     * Last selected pager position; it is set from startIndex in setupViewPager and updated on
     * each selection.
     */
    private var index: Int = 0

    /**
     * Assigned only in setupViewPager, so methods reading it need onCreate to have found the
     * "data" extra.
     */
    lateinit var myPagerAdapter:MyPagerAdapter
    lateinit var webViewData:WebViewData
    /**
     * Flips as soon as a panel animation starts, so later checks already see the state the panel
     * is moving to.
     */
    private var isTextSizePanelOpen: Boolean = false
    private var isTextToSpeechPanelOpen: Boolean = false
    /**
     * Bookmark state of the current page's audio, filled from the host's isTTSBookmarked reply.
     */
    var isCurrentAudioSaved = false
    /**
     * Folder name given to IconHandler.getIcon on every icon lookup; copied from webViewProperties
     * in onCreate.
     */
    internal var iconFolder = ""
    /**
     * Page index sent with every text-to-speech message; set whenever updateItemActions runs for a
     * page.
     */
    var mCurrentPageIndex = 0
    /**
     * Bookmark state of the current page; the host's isBookmarked reply sets it and each bookmark
     * click inverts it.
     */
    internal var isSaved: Boolean = false
    /**
     * Lets devices with a diagonal of at least 7 inches rotate with the sensor; other devices keep
     * the orientation set outside this code.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @RequiresApi(Build.VERSION_CODES.GINGERBREAD)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(isTablet())
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

        setContentView(R.layout.activity_web_view_full)
        findViewById<TextToSpeechView>(R.id.textToSpeechView).setTextToSpeechCallback(this)
        // The launch data comes from this shared holder rather than the Intent extras; without a
        // "data" entry, only the empty layout is shown.
        val packet = ExtendedDataHolder.getInstance()

        if(packet.hasExtra("data")){
            // The JSON text is parsed into a JSONObject and serialised again before Gson maps it
            // onto WebViewData, so malformed JSON throws here.
            val hashObj = packet.getExtra("data") as HashMap<String,String>
            val webViewDataJson = hashObj["webViewData"]
            webViewDataJson?.let {
                val gson = Gson()
                val jsonObj = JSONObject(it)
                webViewData = gson.fromJson<WebViewData>(jsonObj.toString(),WebViewData::class.java)
            }
            iconFolder = webViewData.webViewProperties.iconFolder
            // The pager must be set up first, because setupPageBrowser calls updatePageControl,
            // which reads myPagerAdapter.
            setupViewPager()
            setupToolbar()
            setupSeekbar()
            setupPageBrowser()
            // Runs the full selection routine for the start page by hand, because the pager's
            // listener is added only after setCurrentItem, so it never reports the first page.
            this.updateCurrentSelectedPage(webViewData.webViewProperties.startIndex)
        }
    }
    override fun onDestroy() {
        // Tells the host that the text-to-speech panel is closed when the activity goes away,
        // using the last page index shown.
        val params: HashMap<String, Any> = HashMap()
        params["isOpen"] = false
        params["index"] = mCurrentPageIndex
        ArticleSDKLauncher.channel?.invokeMethod("ttsPanelVisibility",params)
        super.onDestroy()
    }
    private fun setupToolbar(){
        var toolbarColor = webViewData.webViewProperties.toolbarColor
        var iconColor = webViewData.webViewProperties.toolbarIconColor

        // Icons and background are tinted only when both colors are present; inside the inner
        // block, it is the icon color.
        toolbarColor?.let {
            iconColor?.let {
                this@WebViewFull.setDrawableTint(it,findViewById(R.id.back))
                this@WebViewFull.setDrawableTint(it,findViewById(R.id.share))
                this@WebViewFull.setDrawableTint(it,findViewById(R.id.bookmark))
                this@WebViewFull.setDrawableTint(it,findViewById(R.id.textsize))
                this@WebViewFull.setDrawableTint(it,findViewById(R.id.textToSpeech))
                // The toolbar background is the toolbar drawable tinted with toolbarColor, a hex
                // string without the leading '#'.
                setBackgroundDrawableColor(findViewById<Toolbar>(R.id.toolbar2),R.drawable.toolbar,toolbarColor)
            }
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar2))
        var actionBar = supportActionBar
        actionBar?.apply {
            // Reuses the toolbar view's background, which may be the tinted drawable above, so the
            // action bar matches it.
            setBackgroundDrawable(findViewById<Toolbar>(R.id.toolbar2).background)
            setDisplayShowHomeEnabled(false)
            title = ""
        }
        var toolbarActionButton = findViewById<ImageView>(R.id.back)
        toolbarActionButton.setImageDrawable(getDrawableCompat(R.drawable.back_arrow))
        toolbarActionButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                this@WebViewFull.finish()
            }
        })
    }

    /**
     * Rebuilds the toolbar for one page: each of textSize, share, textToSpeech and bookmark in the
     * page's action list shows its button and rebinds its listener to this pageIndex. Each missing
     * action sets its button to GONE. An out-of-range pageIndex throws when the page list is
     * indexed.
     */
    private fun updateItemActions(pageIndex:Int){
        var toolbarColor = webViewData.webViewProperties.toolbarColor
        var iconColor = webViewData.webViewProperties.toolbarIconColor
        // Keeps the index used by the text-to-speech messages in step with the page whose buttons
        // are being built.
        mCurrentPageIndex = pageIndex

        var actions = webViewData.webViewPages[pageIndex].actions
        //Text Size
        if(actions.contains("textSize")){
            var textsize = findViewById<ImageView>(R.id.textsize)
            textsize.visibility = View.VISIBLE
            textsize.contentDescription = "Open Text Size Picker"
            var textSizeIcon = IconHandler.getIcon("textsize",iconFolder,packageName,textsize.resources)
            textsize.setImageDrawable(textSizeIcon?.let { getDrawableCompat(it) })
            textsize.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // Closes the text-to-speech panel first when it is open, so tapping this
                    // button never leaves both panels open.
                    if(isTextToSpeechPanelOpen){
                        this@WebViewFull.toggleTextToSpeechPanel()
                    }
                    this@WebViewFull.toggleTextSizePanel()
                }
            })
        }else{
            findViewById<ImageView>(R.id.textsize).visibility = View.GONE
        }

        //Share
        if(actions.contains("share")){
            var share = findViewById<ImageView>(R.id.share)
            share.visibility = View.VISIBLE
            var shareIcon = IconHandler.getIcon("share",iconFolder,packageName,share.resources)
            share.setImageDrawable(shareIcon?.let { getDrawableCompat(it) })
            share.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // The host receives the page index as a string and does the sharing itself.
                    ArticleSDKLauncher.channel?.invokeMethod("shareArticle",pageIndex.toString())
                }
            })
        }else{
            findViewById<ImageView>(R.id.share).visibility = View.GONE
        }

        //Text To Speech
        if(actions.contains("textToSpeech")){
            var textToSpeech = findViewById<ImageView>(R.id.textToSpeech)
            textToSpeech.visibility = View.VISIBLE
            // The icon and description follow the panel's current state; the close step at the end
            // of this method then switches them to the closed look.
            if(isTextToSpeechPanelOpen){
                var textToSpeechIcon = IconHandler.getIcon("text_to_speech_active",iconFolder,packageName,textToSpeech.resources)
                textToSpeech.setImageDrawable(textToSpeechIcon?.let { getDrawableCompat(it) })
                textToSpeech.contentDescription = "Close Text To Speech  Dialog"
            }else{
                var textToSpeechIcon = IconHandler.getIcon("text_to_speech_inactive",iconFolder,packageName,textToSpeech.resources)
                textToSpeech.setImageDrawable(textToSpeechIcon?.let { getDrawableCompat(it) })
                textToSpeech.contentDescription = "Open Text To Speech Dialog"
            }

            textToSpeech.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // Mirrors the text-size button: an open text-size panel is closed before the
                    // speech panel toggles.
                    if(isTextSizePanelOpen){
                        this@WebViewFull.toggleTextSizePanel()
                    }
                    this@WebViewFull.toggleTextToSpeechPanel()
                }
            })
        }else{
            findViewById<ImageView>(R.id.textToSpeech).visibility = View.GONE
        }

        // The btnsave view only toggles the text-size panel, so it opens the panel when the panel
        // is closed.
        findViewById<TextView>(R.id.btnsave).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                this@WebViewFull.toggleTextSizePanel()
            }
        })

        //Bookmark
        if(actions.contains("bookmark")){
            var bookmark = findViewById<ImageView>(R.id.bookmark)
            bookmark.visibility = View.VISIBLE
            // Only the description is set here; the bookmark icon comes from the host's
            // isBookmarked reply in updateCurrentSelectedPage.
            if(isSaved){
                bookmark.contentDescription = "Remove Bookmark Button"
            }else{
                bookmark.contentDescription = "Add Bookmark Button"
            }
            bookmark.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // The icon defaults to the inactive one and switches to the active one only
                    // when the page is not saved yet. So a click while saved sends removeArticle,
                    // and a click while unsaved sends saveArticle with the active icon.
                    var bookMarkIcon = IconHandler.getIcon("bookmarkinactive",iconFolder,packageName,bookmark.resources)
                    var channelMethod = "saveArticle"
                    var newDescription = "Remove Bookmark Button"
                    if(!isSaved){
                        bookMarkIcon = IconHandler.getIcon("bookmarkactive",iconFolder,packageName,bookmark.resources)
                        channelMethod = "saveArticle"
                        newDescription = "Remove Bookmark Button"
                    }else{
                        channelMethod = "removeArticle"
                        newDescription = "Add Bookmark Button"
                    }

                    ArticleSDKLauncher.channel?.invokeMethod(channelMethod,pageIndex.toString())

                    // The new icon is applied and tinted only when both toolbar colors are set;
                    // otherwise only the description and isSaved change.
                    toolbarColor?.let {
                        iconColor?.let {
                            bookmark.setImageDrawable(bookMarkIcon?.let { getDrawableCompat(it) })
                            this@WebViewFull.setDrawableTint(it,bookmark)
                        }
                    }
                    bookmark.contentDescription = newDescription
                    // The local flag is flipped without waiting for the host, so it can drift from
                    // the host's state until the next isBookmarked reply.
                    isSaved = !isSaved
                }
            })
        }else{
            findViewById<ImageView>(R.id.bookmark).visibility = View.GONE
        }

        // A page change closes an open text-to-speech panel. The second call in the same selection
        // sees it closed and does nothing.
        if(isTextToSpeechPanelOpen){
            this@WebViewFull.toggleTextToSpeechPanel()
        }

    }
    /**
     * Works out the physical diagonal from pixels and dpi. For example, a screen 3 inches wide and
     * 6 inches tall gives sqrt(9 + 36) ≈ 6.7, which is not a tablet, while 5 by 8 inches gives
     * about 9.4, which is.
     */
    private fun isTablet():Boolean{
        val dm = applicationContext.resources.displayMetrics
        val x = Math.pow(dm.widthPixels / dm.xdpi.toDouble(), 2.0)
        val y = Math.pow(dm.heightPixels / dm.ydpi.toDouble(), 2.0)
        val screenInches = Math.sqrt(x + y)
        return screenInches >= 7.0
    }

    /**
     * Copies the login, font, metering, text-size and entitlement settings onto the adapter before
     * it is attached, so pages built on attach already see them.
     */
    private fun setupViewPager(){
        myPagerAdapter = MyPagerAdapter()
        myPagerAdapter.webViewPages = webViewData.webViewPages
        myPagerAdapter.loginState = webViewData.webViewProperties.loginState
        myPagerAdapter.fontsData = webViewData.webViewProperties.fontsData
        myPagerAdapter.maxMeteringPages = webViewData.webViewProperties.meteringMaxCount
        myPagerAdapter.startMeteringCount = webViewData.webViewProperties.meteringStartCount
        myPagerAdapter.textSizeMultiplier = webViewData.webViewProperties.textSizeMultiplier
        myPagerAdapter.meterFreeArticles = webViewData.webViewProperties.meterFreeArticles
        myPagerAdapter.jumpToLoginOnMeteringExceded = webViewData.webViewProperties.jumpToLoginOnMeteringExceded
        myPagerAdapter.entitlements = webViewData.webViewProperties.entitlements
        // The adapter calls this for links tapped inside a page, giving the URL and the page
        // position.
        myPagerAdapter.handlerInterface = object : UrlHandler{
            override fun loadUrl(url: String,position:Int) {
                var updatedUrl = url
                val parsedUrl = Uri.parse(url)
                // Adds the user token only for https links to this host, and the comparison
                // ignores case. The token is added after any query the URL already has.
                if(parsedUrl.scheme.equals("https", true) && parsedUrl.host.equals("my.publisher.example", true))
                    updatedUrl = parsedUrl.buildUpon().appendQueryParameter("token", webViewData.webViewProperties.userToken).build().toString()

                if(updatedUrl.startsWith("app://")){
                    var href = updatedUrl.replace("app://","")
                    if(href == "login"){
                        ArticleSDKLauncher.channel?.invokeMethod("showLogin",true)
                        this@WebViewFull.finish()
                    }else if(href == "gallery")
                        launchGallery(webViewData.webViewPages[position])
                }else{
                    var context = applicationContext
                    var intent = Intent(applicationContext, webview::class.java)
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from this activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("url", updatedUrl)
                    ContextCompat.startActivity(context, intent, null)
                }
            }
        }
        findViewById<ViewPager>(R.id.viewpager).setAdapter(myPagerAdapter)
        index = webViewData.webViewProperties.startIndex
        myPagerAdapter.startIndex = index
        // Set before the listener is added, so this jump does not call onPageSelected.
        findViewById<ViewPager>(R.id.viewpager).setCurrentItem(index)
        findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(p0: Int) {

            }
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }
            override fun onPageSelected(position: Int) {
                this@WebViewFull.updateCurrentSelectedPage(position)
            }
        })
        // Builds the toolbar for the start page right away; onCreate later runs the full selection
        // routine for the same index.
        this@WebViewFull.updateItemActions(index)
        myPagerAdapter.notifyDataSetChanged()

    }

    private fun setupSeekbar(){
        // Maps the multiplier to a seek-bar step in 0.25 increments above 0.25: 1.0 gives (1.0 -
        // 0.25) / 0.25 = 3. A value off the grid such as 1.1 gives 3.4, which truncates to 3.
        var textMultiConvertedToStep = (webViewData.webViewProperties.textSizeMultiplier - 0.25) / 0.25
        // The progress is set before the listener is attached, so the starting value does not push
        // a font change to the pages or the host.
        findViewById<CustomSeekBar>(R.id.seekBar).setProgress(textMultiConvertedToStep.toInt())
        findViewById<CustomSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The inverse of the mapping above: step 3 gives 3 * 0.25 + 0.25 = 1.0, and step 0
                // gives 0.25.
                val textMultiplier = (progress * 0.25) + 0.25
                this@WebViewFull.updateTextSize(textMultiplier.toFloat(),progress)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {

            }
            override fun onStopTrackingTouch(p0: SeekBar?) {

            }
        })
    }

    private fun setupPageBrowser(){

        // With the page browser on, the bottom bar shows a title that opens the picker plus next
        // and previous buttons. With it off, the pager's bottom margin is set to 0 so the pager
        // fills the space the bar would take.
        if(webViewData.webViewProperties.hasPageBrowser == true) {
            findViewById<View>(R.id.page_control).visibility = View.VISIBLE
            findViewById<View>(R.id.page_control).findViewById<TextView>(R.id.bottombar_text).setOnClickListener(object:View.OnClickListener{
                override fun onClick(p0: View?) {
                    this@WebViewFull.prepareAndShowPageBrowser(webViewData.webViewPages)
                }
            })

            findViewById<View>(R.id.page_control).findViewById<AppCompatTextView>(R.id.next_button).setOnClickListener(object:View.OnClickListener{
                override fun onClick(p0: View?) {
                    var viewPager = findViewById<ViewPager>(R.id.viewpager)
                    // Moves one page forward with animation; updatePageControl hides this button
                    // on the last page.
                    this@WebViewFull.setViewPagerIndex(viewPager.currentItem+1)

                }
            })

            findViewById<View>(R.id.page_control).findViewById<AppCompatTextView>(R.id.previous_button).setOnClickListener(object:View.OnClickListener{
                override fun onClick(p0: View?) {
                    var viewPager = findViewById<ViewPager>(R.id.viewpager)
                    this@WebViewFull.setViewPagerIndex(viewPager.currentItem-1)
                }
            })
            val toolbarColor = webViewData.webViewProperties.toolbarColor
            val iconColor = webViewData.webViewProperties.toolbarIconColor

            // Text, compound icons and bar background are colored only when both colors exist. The
            // text and icons use the icon color, and the background uses the toolbar color.
            toolbarColor?.let {
                iconColor?.let{
                    var iconColor = Color.parseColor("#" + it)
                    var pageControl = findViewById<View>(R.id.page_control)
                    this@WebViewFull.setTextViewColor(pageControl.findViewById<TextView>(R.id.bottombar_text),iconColor)
                    this@WebViewFull.setTextViewColor(pageControl.findViewById<AppCompatTextView>(R.id.next_button),iconColor)
                    this@WebViewFull.setTextViewColor(pageControl.findViewById<AppCompatTextView>(R.id.previous_button),iconColor)
                    setBackgroundDrawableColor(findViewById<View>(R.id.page_control), R.drawable.bottombar, toolbarColor)
                }
            }
            // Sets the starting visibility of the arrows; the adapter must already be attached for
            // its count.
            this@WebViewFull.updatePageControl()
        }
        else{
            val param = findViewById<ViewPager>(R.id.viewpager).layoutParams as RelativeLayout.LayoutParams
            param.bottomMargin = 0
        }
    }

    /**
     * With 5 pages, position 4 hides next and position 0 hides previous. INVISIBLE keeps each
     * button's space, so the title does not shift.
     */
    private fun updatePageControl(){
        if(webViewData.webViewProperties.hasPageBrowser == false)
            return

        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        val currentItem = viewPager.currentItem
        val count = myPagerAdapter.count

        val nextButtonVisibility: Int
        val backButtonVisibility: Int
        if (currentItem < count - 1) {
            nextButtonVisibility = View.VISIBLE
        } else {
            nextButtonVisibility = View.INVISIBLE
        }

        if (viewPager.currentItem > 0) {
            backButtonVisibility = View.VISIBLE
        } else {
            backButtonVisibility = View.INVISIBLE
        }

        var pageControl = findViewById<View>(R.id.page_control)
        pageControl.findViewById<AppCompatTextView>(R.id.next_button).setVisibility(nextButtonVisibility)
        pageControl.findViewById<AppCompatTextView>(R.id.previous_button).setVisibility(backButtonVisibility)
    }

    private fun prepareAndShowPageBrowser(webViewPages:ArrayList<WebViewPage>){
        if(webViewData.webViewProperties.hasPageBrowser == false)
            return

        // A LinkedHashMap keeps sections in the order they first appear. Pages A, B, A give A: [0,
        // 2] and B: [1], and each item keeps its position in the full list, so a pick maps
        // straight to a pager index.
        var sectionedPages = LinkedHashMap<String,ArrayList<PageBrowserFragment.PagePickerData>>()
        var index = 0
        for (p in webViewPages) {
            var section = p.section
            if (!sectionedPages.containsKey(section)) {
                sectionedPages.put(section, ArrayList())
            }
            var img = p.coverImage

            // A page without a valid cover image shows the first image of a non-empty gallery.
            if (!Utils.isStringValid(img) && p.gallery != null && p.gallery.size > 0) {
                img = p.gallery[0].image
            }

            sectionedPages.get(section)?.add(PageBrowserFragment.PagePickerData( index, img, p.title, p.subtitle))
            index++
        }

        val sections = ArrayList<PageBrowserFragment.PagePickerSection>(sectionedPages.keys.size)

        for (key in sectionedPages.keys){
            sections.add(PageBrowserFragment.PagePickerSection(key,sectionedPages[key]))
        }
        showPageBrowser(sections)

    }

    /**
     * Counts the items across all sections and fills the title template. For example, "Page
     * {PAGENUM} of {TOTALNUM}" with 12 pages becomes "Page 1 of 12". PAGENUM is always 1, whatever
     * page is showing.
     */
    private fun showPageBrowser(pages:List<PageBrowserFragment.PagePickerSection>) {
        var totalCount = 0
        for (section in pages){
            totalCount += section.items.size
        }
        var titleString = webViewData.webViewProperties.pageBrowserTitleString
        if(titleString.contains("{PAGENUM}"))
            titleString = titleString.replace("{PAGENUM}","1")
        if(titleString.contains("{TOTALNUM}"))
            titleString = titleString.replace("{TOTALNUM}",totalCount.toString())

        var fragment = PageBrowserFragment.getInstance(titleString, pages, 0, object: PageBrowserFragment.PageBrowserCallback{
            override fun onItemClicked(index: Int, data: PageBrowserFragment.PagePickerData?) {
                data?.let {
                    // A picked item's index is its position in the whole page list, so it can go
                    // straight to the pager.
                    this@WebViewFull.setViewPagerIndex(it.index)
                }
            }
        })
        fragment.show(supportFragmentManager,"PAGEBROWSER")
    }

    /**
     * Runs on every page selection and once from onCreate, and counts the page shown once toward
     * metering. Flutter is notified of the view and the new index before the bookmark state is
     * fetched asynchronously. The toolbar and page control are then refreshed again after stopMedia.
     */
    private fun updateCurrentSelectedPage(position:Int){
        val params: HashMap<String, Any> = HashMap()
        params["index"] = position
        ArticleSDKLauncher.channel?.invokeMethod("articleViewed",params)
        this.updatePageControl()
        this.updateItemActions(position)
        // Metering may ask the host to show login and finish this activity; the calls after it
        // still run on the closing screen.
        this@WebViewFull.checkMetering(position)
        ArticleSDKLauncher.channel?.invokeMethod("pageIndex",params)
        index = position
        ArticleSDKLauncher.channel?.invokeMethod("logEvent",index.toString())
        // The reply arrives later on the main thread. It sets isSaved and the bookmark icon only
        // when the host answers with a Boolean; errors and missing handlers leave the state as it
        // was.
        ArticleSDKLauncher.channel?.invokeMethod("isBookmarked",index.toString(), object:MethodChannel.Result{

            override fun success(result: Any?) {
                if (result is Boolean){

                    isSaved = result
                    var bookMarkImg = findViewById<ImageView>(R.id.bookmark)
                    if (isSaved){
                        bookMarkImg.setImageDrawable(IconHandler.getIcon("bookmarkactive", iconFolder, packageName, resources)?.let {
                            this@WebViewFull.getDrawableCompat(
                                    it
                            )
                        })
                    }else{
                        bookMarkImg.setImageDrawable(IconHandler.getIcon("bookmarkinactive", iconFolder, packageName, resources)?.let {
                            this@WebViewFull.getDrawableCompat(
                                    it
                            )
                        })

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
        // Every loaded page is told to stop media, so audio or video from the page just left stops
        // playing.
        stopMedia()
        updatePageControl()
        updateItemActions(position)
        checkIsTTSBookMarked(index)
    }

    private fun setViewPagerIndex(index:Int){
        findViewById<ViewPager>(R.id.viewpager).setCurrentItem(index,true)
    }

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    private fun toggleTextSizePanel(){
        // The open height is 250 dp in pixels; with a density of 2.75 that is 687.5, which rounds
        // to 688.
        val maxTextSizePanelHeight: Int = (250 * resources.displayMetrics.density).roundToInt()
         val toggleTextSizeButton = findViewById<ImageView>(R.id.textsize)
        // The description is reset to the open wording and then replaced with the close wording
        // only when the panel is about to open.
        toggleTextSizeButton.contentDescription = "Open Text Size Picker"
        var from = 0
        var to = 0
        if (!isTextSizePanelOpen) {
            to = maxTextSizePanelHeight
            toggleTextSizeButton.contentDescription = "Close Text Size Picker"
        } else {
            from = maxTextSizePanelHeight
        }
        val valueAnimator = ValueAnimator.ofInt(from, to)
        valueAnimator.duration = 400
        // Each frame sets the panel's layout height and requests a layout, so content below it
        // moves with the animation.
        valueAnimator.addUpdateListener { animation ->
            val viewTextSize = findViewById<LinearLayout>(R.id.view_textsize)
            val layoutParams = viewTextSize.layoutParams
            layoutParams.height = animation.animatedValue as Int
            viewTextSize.requestLayout()
        }
        valueAnimator.start()
        isTextSizePanelOpen = !isTextSizePanelOpen

        if(isTextSizePanelOpen){
            toggleTextSizeButton.setImageDrawable(IconHandler.getIcon("text_size_active",iconFolder,packageName,resources)?.let {
                getDrawableCompat(
                    it
                )
            })
        }else{
            toggleTextSizeButton.setImageDrawable(IconHandler.getIcon("textsize",iconFolder,packageName,resources)?.let {
                getDrawableCompat(
                    it
                )
            })
        }
    }

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    private fun toggleTextToSpeechPanel(){
        // Same 250 dp height and 400 ms animation as the text-size panel, applied to the
        // text-to-speech view.
        val maxTextToSpeechPanelHeight: Int = (250 * resources.displayMetrics.density).roundToInt()
        val toggleTextToSpeechButton = findViewById<ImageView>(R.id.textToSpeech)
        toggleTextToSpeechButton.contentDescription = "Open Text To Speech Dialog"
        var from = 0
        var to = 0
        if (!isTextToSpeechPanelOpen) {
            to = maxTextToSpeechPanelHeight
            toggleTextToSpeechButton.contentDescription = "Close Text To Speech  Dialog"
        } else {
            from = maxTextToSpeechPanelHeight
        }
        val valueAnimator = ValueAnimator.ofInt(from, to)
        valueAnimator.duration = 400
        valueAnimator.addUpdateListener { animation ->
            val textToSpeechView = findViewById<TextToSpeechView>(R.id.textToSpeechView)
            val layoutParams = textToSpeechView.layoutParams
            layoutParams.height = animation.animatedValue as Int
            textToSpeechView.requestLayout()
        }
        valueAnimator.start()
        isTextToSpeechPanelOpen = !isTextToSpeechPanelOpen
        if(isTextToSpeechPanelOpen){
            toggleTextToSpeechButton.setImageDrawable(IconHandler.getIcon("text_to_speech_active",iconFolder,packageName,resources)?.let {
                getDrawableCompat(
                    it
                )
            })
        }else{
            toggleTextToSpeechButton.setImageDrawable(IconHandler.getIcon("text_to_speech_inactive",iconFolder,packageName,resources)?.let {
                getDrawableCompat(
                    it
                )
            })
        }
        // After every toggle, the host is told whether the panel is now open and which page it
        // belongs to.
        val params: HashMap<String, Any> = HashMap()
        params["isOpen"] = isTextToSpeechPanelOpen
        params["index"] = mCurrentPageIndex
        ArticleSDKLauncher.channel?.invokeMethod("ttsPanelVisibility",params)
    }

    @RequiresApi(Build.VERSION_CODES.ECLAIR)
    private fun launchGallery(p:WebViewPage){
        val intent = Intent(applicationContext,GalleryActivity::class.java)
        // The page's gallery list is passed whole as the galleryItems extra, so it must be a type
        // an Intent extra accepts.
        intent.putExtra("galleryItems", p.gallery)
        startActivity(intent)
    }
    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private fun setBackgroundDrawableColor(view: View, drawable:Int, @NonNull color: String){
        if (TextUtils.isEmpty(color)) {
            return
        }
        // The drawable is wrapped so the tint goes through DrawableCompat on every API level; a
        // missing resource throws on the non-null assertion.
        val backgroundDrawable: Drawable = AppCompatResources.getDrawable(applicationContext, drawable)!!
        val wrappedDrawable = DrawableCompat.wrap(backgroundDrawable)
        DrawableCompat.setTint(wrappedDrawable, Color.parseColor("#" + color))
        view.setBackground(wrappedDrawable)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun setDrawableTint(@NonNull color: String, @NonNull view: ImageView) {
        if (TextUtils.isEmpty(color)) {
            return
        }
        ImageViewCompat.setImageTintList(
                view,
                ColorStateList.valueOf(Color.parseColor("#" + color))
        )
    }

    @RequiresApi(Build.VERSION_CODES.ECLAIR)
    internal fun getDrawableCompat(drawable:Int):Drawable{
        return AppCompatResources.getDrawable(applicationContext, drawable)!!
    }

    /**
     * Colors the text and, with SRC_IN, each compound drawable, so icons beside the text take the
     * same color whatever their own colors.
     */
    private fun setTextViewColor(textView: TextView,@ColorInt color:Int){
        textView.setTextColor(color)
        val compoundDrawables: Array<out Drawable?> = textView.compoundDrawables
        for (drawable in compoundDrawables) {
            if (drawable != null) {
                drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    private fun updateTextSize(size: Float,number:Int) {
        myPagerAdapter.textSizeMultiplier = size
        var count = myPagerAdapter.containers.size()
        var i = 0
        while (i< count) {
            // An exception while reaching one page's view is swallowed, so the rest of the pages
            // still get the new size.
            try{
                var key = myPagerAdapter.containers.keyAt(i)
                var webView = myPagerAdapter.containers.get(key)
                webView.evaluateJavascript("multiplyFontSize($size)") { }

            }catch (e:Exception){

            }
            i++
        }
        // The host receives the step index, not the multiplier.
        ArticleSDKLauncher.channel?.invokeMethod("updateFontSize", number)
    }
    private fun checkIsTTSBookMarked(index:Int){
        // The page index is sent as an Int here, while the article bookmark calls send it as a
        // String.
        ArticleSDKLauncher.channel?.invokeMethod("isTTSBookmarked",index, object:MethodChannel.Result{

            override fun success(result: Any?) {
                if(result is Boolean){
                    isCurrentAudioSaved = result
                    // The text-to-speech view is updated only when it is still in the layout once
                    // the reply arrives.
                    if(findViewById<TextToSpeechView>(R.id.textToSpeechView) != null)
                        findViewById<TextToSpeechView>(R.id.textToSpeechView).setBookMarked(isCurrentAudioSaved)
                }

            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            }

            override fun notImplemented() {
            }

        })

    }

    /**
     * Runs the page script stopMedia() in every page view the adapter holds; per-page failures are
     * ignored, as in updateTextSize.
     */
    private fun stopMedia(){
        var count = myPagerAdapter.containers.size()
        var i = 0
        while (i< count) {
            try{
                var key = myPagerAdapter.containers.keyAt(i)
                var webView = myPagerAdapter.containers.get(key)
                webView.evaluateJavascript("stopMedia()") { }

            }catch (e:Exception){

            }
            i++
        }
    }

    /**
     * Counts a view only for logged-out users on metered pages, or on free pages when
     * meterFreeArticles is set. With maxMeteringPages 3 and a start count of 3, 3 < 4 raises the
     * count to 4. Once the count reaches 4 it stays there, and if jumpToLoginOnMeteringExceded is
     * set the next counted page opens login and closes the screen.
     */
    private fun checkMetering(position:Int) {

        if(this::myPagerAdapter.isInitialized){
            if(myPagerAdapter.loginState == "loggedout"){
                if (myPagerAdapter.webViewPages[position].accessLevel == "metered" || (myPagerAdapter.meterFreeArticles && myPagerAdapter.webViewPages[position].accessLevel== "free")){
                    // When jumpToLoginOnMeteringExceded is false, every counted page keeps
                    // incrementing with no upper limit.
                    if(!myPagerAdapter.jumpToLoginOnMeteringExceded || myPagerAdapter.startMeteringCount < myPagerAdapter.maxMeteringPages + 1){
                        myPagerAdapter.startMeteringCount = myPagerAdapter.startMeteringCount + 1
                        ArticleSDKLauncher.channel?.invokeMethod("incrementMetering",true)
                    } else if (myPagerAdapter.jumpToLoginOnMeteringExceded)  {
                        ArticleSDKLauncher.channel?.invokeMethod("showLogin",true)
                        this@WebViewFull.finish()
                    }

                }
            }
        }

    }

    override fun onClose() {
        // The text-to-speech view's close action toggles the panel, which closes it and notifies
        // the host.
        this.toggleTextToSpeechPanel()
    }

    /**
     * Forwards the seek position of the text-to-speech view to the host together with the current
     * page index.
     */
    override fun onSeekBarChanged(value: Int) {
        val params: HashMap<String, Any> = HashMap()
        params["index"] = mCurrentPageIndex
        params["seekBarValue"] = value
        ArticleSDKLauncher.channel?.invokeMethod("ttsSeekBarChanged",params)
    }

    /**
     * The host controls playback itself; this only reports the requested play state for the
     * current page.
     */
    override fun togglePlayback(play: Boolean) {
        val params: HashMap<String, Any> = HashMap()
        params["index"] = mCurrentPageIndex
        params["play"] = play
        ArticleSDKLauncher.channel?.invokeMethod("ttsTogglePlayback",params)
    }

    override fun onBookmarkClicked() {
        val params: HashMap<String, Any> = HashMap()
        params["index"] = mCurrentPageIndex
        // After asking the host to toggle the audio bookmark, the state is read back so the view
        // shows what the host holds rather than a guess.
        ArticleSDKLauncher.channel?.invokeMethod("ttsToggleBookmark",params)
        checkIsTTSBookMarked(mCurrentPageIndex)
    }


}
