/*
 * Renders an HTML article template in a WebView and keeps the app, not the WebView, in charge of
 * link navigation. initialise stores the font styles, text-size multiplier, metering counts, login
 * state and URL handler. update reads that state to fill the template's placeholders in a fixed
 * order (metering flag, then font multiplier, then fonts), configures the settings, loads the HTML
 * and installs a client that hands every navigation to the handler together with the click index.
 * setTextSize changes the size of the page that is already loaded through a page script function.
 */
package com.sollario.feedapp;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.feedapp.models.ContentFontStyles;
import com.sollario.feedapp.models.WebViewPage;
import com.sollario.feedapp.models.WebViewProperties;

public class WebContentView extends WebView {

    ContentFontStyles fontsData = null;
    /**
     * These defaults of 0 and 10 apply until initialise copies the counts from the properties.
     */
    int startMeteringCount = 0, maxMeteringPages = 10;
    String loginState = "";
    float textSizeMultiplier = 1.0f;
    WebViewProperties webViewProperties;
    UrlHandler handlerInterface = null;

    public WebContentView(Context context) {
        super(context);
    }

    public WebContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the multiplier so the next update writes it into the template, and also calls the
     * loaded page's multiplyFontSize script so the current page changes without a reload; the
     * script result is only logged.
     */
    public void setTextSize(float multiplier){
        textSizeMultiplier = multiplier;
        this.evaluateJavascript("multiplyFontSize("+multiplier+")",new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.e("onReceiveValue",":"+s);
            }
        });
    }

    /**
     * Call this before update; otherwise fontsData stays null so no fonts are injected, and
     * loginState stays empty so metering never triggers.
     */
    public void initialise(WebViewProperties webViewProperties,UrlHandler handler) {
        fontsData = webViewProperties.fontsData;
        textSizeMultiplier = webViewProperties.textSizeMultiplier;
        handlerInterface = handler;
        startMeteringCount = webViewProperties.meteringStartCount;
        maxMeteringPages = webViewProperties.meteringMaxCount;
        loginState = webViewProperties.loginState;
    }

    /**
     * Each placeholder step works on the output of the previous one; clickIndex is captured by the
     * client so every link from this page reports the same index.
     */
    public void update(final int clickIndex, WebViewPage webviewPage) {
        String content = webviewPage.htmlContent;
        content = checkMeteringString(content,webviewPage.accessLevel);
        content = setTextSizeMultiplier(content);
        content = setFonts(content);
        WebSettings s = this.getSettings();
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setUseWideViewPort(false);
        s.setLoadsImagesAutomatically(true);
        s.setAppCacheEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        s.setAllowFileAccess(true);
        s.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            s.setOffscreenPreRaster(true);
        }
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With this base URL, the relative url('font/name.ttf') written by setFonts resolves into
        // the app's bundled res/font files.
        this.loadDataWithBaseURL("file:///android_res/", content, "text/html", "utf-8", null);
        // Both overrides return true, so the WebView never navigates by itself; when no handler is
        // set, a tapped link does nothing.
        this.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if(request.getUrl() != null && handlerInterface != null) {
                    String url = request.getUrl().toString();
                    handlerInterface.loadUrl(url,clickIndex);
                }
                return true;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This deprecated overload is used on older platforms; it blocks every navigation
                // and passes it to the handler like the one above.
                if(url != null && handlerInterface != null) {
                    handlerInterface.loadUrl(url,clickIndex);
                }
                return true;
            }
        });
    }

    private String setFonts(String content){
        if(fontsData != null) {
            String fontHeadline=mapFontName(fontsData.headline.name);
            String fontBody=mapFontName(fontsData.body.name);
            String fontAuthor=mapFontName(fontsData.author.name);
            String fontSubHeadline=mapFontName(fontsData.subheadline.name);
            String fontImageCaption=mapFontName(fontsData.imagecaption.name);
            String fontCategory=(fontsData.category!=null?mapFontName(fontsData.category.name):fontBody);
            String fontTimestamp=(fontsData.timestamp!=null?mapFontName(fontsData.timestamp.name):fontBody);

            String fontData="@font-face {font-family: '"+fontHeadline+"';src: url('font/"+fontHeadline+".ttf')} ";
            fontData+="@font-face {font-family: '"+fontBody+"';src: url('font/"+fontBody+".ttf')} ";
            fontData+="@font-face {font-family: '"+fontAuthor+"';src: url('font/"+fontAuthor+".ttf')} ";
            fontData+="@font-face {font-family: '"+fontSubHeadline+"';src: url('font/"+fontSubHeadline+".ttf')} ";
            fontData+="@font-face {font-family: '"+fontImageCaption+"';src: url('font/"+fontImageCaption+".ttf')} ";
            fontData+="@font-face {font-family: '"+fontCategory+"';src: url('font/"+fontCategory+".ttf')} ";
            fontData+="@font-face {font-family: '"+fontTimestamp+"';src: url('font/"+fontTimestamp+".ttf')} ";

            content=content.replace("{{{Fonts}}}",fontData);
            content=content.replace("StyleFont1Name",fontHeadline);
            content=content.replace("StyleFont3Name",fontHeadline);
            content=content.replace("StyleFont2Name",fontBody);
            content=content.replace("StyleFont4Name",fontBody);
            content=content.replace("StyleFont5Name",fontAuthor);
            content=content.replace("StyleFont8Name",fontAuthor);
            content=content.replace("StyleFont6Name",fontSubHeadline);
            content=content.replace("StyleFont9Name",fontSubHeadline);
            content=content.replace("StyleFont7Name",fontImageCaption);
            content=content.replace("StyleFont10Name",fontImageCaption);
            content=content.replace("StyleFont20Name",fontImageCaption);
            content=content.replace("StyleFont11Name",fontCategory);
            content=content.replace("StyleFont12Name",fontCategory);
            content=content.replace("StyleFont13Name",fontTimestamp);
            content=content.replace("StyleFont14Name",fontTimestamp);
        }
        return content;
    }

    /**
     * Example: "Georgia" becomes "Georgia-Regular" and then "georgiaregular"; "Open-Sans" becomes
     * "opensans". The result must match a .ttf file name under font/.
     */
    private String mapFontName(String name){
        if(name.equals("Georgia")){
            name="Georgia-Regular";
        }
        return name.replace("-","").toLowerCase();
    }

    private String setTextSizeMultiplier(String originalContent) {
        // Float concatenation writes the default 1.0f as "1.0".
        return originalContent.replace("{{{fontMultiplier}}}", ""+textSizeMultiplier);
    }

    /**
     * The placeholder becomes "exceded" when the limit is passed and is removed otherwise, so the
     * template can switch on it.
     */
    private String checkMeteringString(String originalContent, String accessLevel) {
        if(meteringExceeded(accessLevel)){
            return originalContent.replace("{{{User.MeteringExceded}}}","exceded");
        } else {
            return originalContent.replace("{{{User.MeteringExceded}}}","");
        }
    }

    /**
     * Only a "loggedout" state is metered. A metered article counts as one more page. For example,
     * with start 10 and max 10, a metered page gives 11 > 10 and returns true, while any other
     * access level gives 10 and returns false. startMeteringCount itself is not changed here.
     */
    private boolean meteringExceeded(String accessLevel){
        if(loginState.equals("loggedout")){
            int i = startMeteringCount;
            if(accessLevel.equals("metered")) { //only add to pages viewed when metered article
                i += 1;
            }
            if(i>maxMeteringPages){
                return true;
            }
        }
        return false;
    }

}
