/*
 * Exercises the article features through the same paths Dart uses: calls on the shared
 * BinaryMessenger, views made by PlatformViewRegistry, and activities started with data placed in
 * ExtendedDataHolder. Static helpers build webViewData JSON from a templated page, lay views out
 * at 1080x1920, find the WebView whose last loaded HTML contains given text, tap views, and
 * collect the app's outgoing calls as strings after idling the main looper. Each test asserts the
 * exact calls sent to Dart, the next started activity and the HTML loaded. ArticlesRulesTest
 * imports these helpers, so their behaviour is shared by both classes.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.gallery.GalleryActivity;
import com.sollario.feedapp.model.PuzzleModel;
import com.sollario.feedapp.puzzle.WebViewPuzzleActivity;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each articles channel and view, from Dart's call or view to what the app loads, shows and sends. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesJobsTest {
    /**
     * Static so that helpers imported by ArticlesRulesTest read from the same messenger.
     */
    static final BinaryMessenger dart = BinaryMessenger.shared();
    /**
     * Each triple-brace placeholder is one the app fills: font faces, the metering class on body,
     * the text size multiplier and the font list. For example, page Two at the default size and
     * below the metering limit comes out as "<body class= data-size=1.0 ".
     */
    static final String TEMPLATE = "<style>{{{Fonts}}} h1{font-family:StyleFont1Name} p{font-family:StyleFont10Name}</style>"
            + "<body class={{{User.MeteringExceded}}} data-size={{{fontMultiplier}}} data-fonts={{{GoogleFonts}}}>";
    /**
     * With meteringStartCount 0 below meteringMaxCount 5, metered pages do not yet get the
     * exceeded class. The title pattern yields strings such as "Page 1 of 3".
     */
    static final String PROPS = "'userToken':'tok','loginState':'loggedout','meteringStartCount':0,'meteringMaxCount':5,"
            + "'hasPageBrowser':true,'pageBrowserTitleString':'Page {PAGENUM} of {TOTALNUM}'";
    /** Three pages: One (metered, News, with a gallery), Two (metered, Sport), Three (free, News). */
    static final String PAGES = page("One", "metered", "News", ",'coverImage':'c1.png','gallery':["
            + "{'image':'g1.png','imageCaption':'<span>First</span>','properties':{'width':800,'height':600}},{'image':'g2.png'}]")
            + "," + page("Two", "metered", "Sport", "") + "," + page("Three", "free", "News", "");

    MainActivity main;

    @Before
    public void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart.takeSent();
    }

    /**
     * extra is appended directly after the actions array, so a non-empty value must begin with a
     * comma.
     */
    static String page(String title, String level, String section, String extra) {
        return "{'htmlContent':'" + TEMPLATE + "<h1>" + title + "</h1>','accessLevel':'" + level + "','section':'" + section
                + "','title':'" + title + "','actions':['share','bookmark','textSize','textToSpeech']" + extra + "}";
    }

    /** The webViewData JSON string Dart sends. */
    static String data(String props, String pages) {
        // Every single quote becomes a double quote, so no value written through these helpers may
        // contain an apostrophe.
        return ("{'webViewProperties':{" + props + "},'webViewPages':[" + pages + "]}").replace('\'', '"');
    }

    /**
     * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a non-String key throws ClassCastException.
     */
    static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** Opens an article screen as ArticleSDKLauncher does: the map goes through ExtendedDataHolder. */
    static <T extends Activity> T open(Class<T> cls, String webViewData) {
        // The holder is filled before the activity is built because setup() runs onCreate
        // immediately.
        ExtendedDataHolder.getInstance().putExtra("data", args("webViewData", webViewData));
        T activity = Robolectric.buildActivity(cls).setup().get();
        // Flushes posted tasks so that the screen's first metering and page calls are already sent
        // when the activity is returned.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's calls into Dart since the last take, as "CHANNEL method arguments". */
    static List<String> sent() {
        // Idling first flushes posted work so calls made on the main looper are captured. takeSent
        // then clears the queue, so each sent() returns only calls made since the previous take.
        idle();
        List<String> out = new ArrayList<>();
        for (BinaryMessenger.Sent s : dart.takeSent()) {
            out.add(s.toString());
        }
        return out;
    }

    static Intent nextStarted() {
        // Each call removes one recorded start, so successive calls see successive activity
        // starts, and null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void layout(View view) {
        // Robolectric does no layout by itself. Measuring and laying out at an exact 1080x1920 is
        // what makes pagers create their pages and load their WebViews.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        idle();
    }

    /** The HTML the web view showing the page with this text was given (null when none is). */
    static String html(View root, String text) {
        WebView view = webView(root, text);
        // Only content loaded through loadDataWithBaseURL is recorded, so a page loaded some other
        // way is not found here.
        return view == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Searches depth first and returns the first WebView, in child order, whose last loaded data
     * contains the text.
     */
    static WebView webView(View root, String text) {
        if (root instanceof WebView) {
            // A WebView that has never loaded data yields null instead of throwing on the missing
            // record.
            return shadowOf((WebView) root).getLastLoadDataWithBaseURL() != null
                    && shadowOf((WebView) root).getLastLoadDataWithBaseURL().data.contains(text) ? (WebView) root : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tap(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so the assertion catches
        // a button that was never wired.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    @Test
    public void webChannelViewLoadsPagesAndFollowsPagerCalls() {
        // The index is passed as the string "1", and the view opens on page Two.
        PlatformView view = PlatformViewRegistry.shared().create("WebChannel", main, 3,
                args("webViewData", data(PROPS, PAGES), "index", "1"));
        main.setContentView(view.getView());
        layout(view.getView());
        assertEquals(1, ((ViewPager) view.getView()).getCurrentItem());
        // Only page Two, which is metered, has been shown, so exactly one incrementMetering is
        // sent and no pageIndex call.
        assertEquals("[WebChannel incrementMetering true]", sent().toString());
        WebView two = webView(view.getView(), "<h1>Two</h1>");
        assertEquals("file:///android_res/", shadowOf(two).getLastLoadDataWithBaseURL().baseUrl);
        // The class is empty because metering is under its limit, and data-size is 1.0 at the
        // default multiplier.
        assertTrue(html(view.getView(), "<h1>Two</h1>").contains("<body class= data-size=1.0 "));

        // Each pager command sends pageIndex for the new page, preceded by incrementMetering when
        // it lands on a metered page. Next from Two reaches the free page Three and sends only
        // pageIndex {index=2}.
        dart.call("PageViewController", "next", null);
        assertEquals("[WebChannel pageIndex {index=2}]", sent().toString());
        dart.call("PageViewController", "first", null);
        assertEquals("[WebChannel incrementMetering true, WebChannel pageIndex {index=0}]", sent().toString());
        dart.call("PageViewController", "last", null);
        dart.call("PageViewController", "prev", null);
        // last reaches free page 2 and sends pageIndex alone; prev reaches metered page 1 and
        // sends incrementMetering again before pageIndex, even though page Two was already counted
        // at the start.
        assertEquals("[WebChannel pageIndex {index=2}, WebChannel incrementMetering true, WebChannel pageIndex {index=1}]",
                sent().toString());
        dart.call("PageViewController", "updateTextSize", args("textSize", 1.5));
        // The new size is applied to the current page by evaluating script in its WebView rather
        // than by reloading it.
        assertEquals("multiplyFontSize(1.5)", shadowOf(two).getLastEvaluatedJavascript());

        StartApp.link(two, "app://gallery");
        StartApp.link(two, "app://login");
        assertEquals("[WebChannel galleryRequested 1, WebChannel showLogin true]", sent().toString());
        // Links on the article host gain the user token from webViewProperties: as ?token= when
        // there is no query, as &token= when there is one. The result is passed in the started
        // intent's "url" extra.
        StartApp.link(two, "https://my.publisher.example/story");
        assertEquals("https://my.publisher.example/story?token=tok", nextStarted().getStringExtra("url"));
        StartApp.link(two, "https://my.publisher.example/story?page=2");
        assertEquals("https://my.publisher.example/story?page=2&token=tok", nextStarted().getStringExtra("url"));
        // Links on any other host open the webview activity with the URL unchanged.
        StartApp.link(two, "https://example.org/other");
        Intent web = nextStarted();
        assertEquals(webview.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/other", web.getStringExtra("url"));
    }

    /** Device memory from /proc/meminfo, as a long (0 when it cannot be read). */
    static long deviceMemory() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                if (line.startsWith("MemTotal:")) {
                    // MemTotal is given in kB, so the digits are scaled to bytes. For example,
                    // "MemTotal: 2048 kB" becomes 2048 * 1024 = 2097152.
                    return Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
                }
            }
        } catch (Exception e) {
            // no /proc here: unknown memory counts as small
        }
        return 0;
    }

    @Test
    public void loadarticleOpensTheArticleScreenForTheDeviceMemory() {
        // Dart answers true to isBookmarked, so the later bookmark tap is expected to remove the
        // article rather than add it.
        dart.answer("ArticleSDK", "isBookmarked", true);
        BinaryMessenger.Reply reply = dart.call("ArticleSDK", "loadarticle", args("webViewData", data(PROPS, PAGES)));
        assertEquals(true, reply.value);
        Intent intent = nextStarted();
        // The expected screen depends on memory: at most 3 GiB (3221225472 bytes) picks
        // WebViewFullSimple, and so does an unreadable value of 0; anything larger picks
        // WebViewFull.
        Class<?> expected = deviceMemory() <= 3L * 1024 * 1024 * 1024 ? WebViewFullSimple.class : WebViewFull.class;
        assertEquals(expected.getName(), intent.getComponent().getClassName());

        // The started intent is fed into the chosen class so the screen gets the same extras that
        // loadarticle produced.
        Activity article = Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup().get();
        layout(article.getWindow().getDecorView());
        // Calls whose text contains " is" or "logEvent" are dropped, leaving the viewed, metering
        // and page calls for page One in order.
        assertEquals("[ArticleSDK articleViewed {index=0}, ArticleSDK incrementMetering true, ArticleSDK pageIndex {index=0}]",
                sent().stream().filter(s -> !s.contains(" is") && !s.contains("logEvent")).toList().toString());
        assertNotNull(html(article.getWindow().getDecorView(), "<h1>One</h1>"));
        tap(article, R.id.share);
        tap(article, R.id.bookmark);
        // Share and bookmark both report page index 0. Bookmark sends removeArticle because
        // isBookmarked was answered true.
        assertEquals("[ArticleSDK shareArticle 0, ArticleSDK removeArticle 0]", sent().toString());
        ((SeekBar) article.findViewById(R.id.seekBar)).setProgress(5);
        // The seek bar progress is sent as it is, while the page receives multiplyFontSize(1.5)
        // for progress 5.
        assertEquals("[ArticleSDK updateFontSize 5]", sent().toString());
        assertEquals("multiplyFontSize(1.5)",
                shadowOf(webView(article.getWindow().getDecorView(), "<h1>One</h1>")).getLastEvaluatedJavascript());

        tap(article, R.id.next_button);
        // contains is used rather than equality because other calls, such as metering, arrive
        // alongside pageIndex.
        assertTrue(sent().contains("ArticleSDK pageIndex {index=1}"));
        WebView two = webView(article.getWindow().getDecorView(), "<h1>Two</h1>");
        StartApp.link(two, "https://my.publisher.example/story");
        assertEquals("https://my.publisher.example/story?token=tok", nextStarted().getStringExtra("url"));
        StartApp.link(two, "app://login");
        assertEquals("[ArticleSDK showLogin true]", sent().toString());
        // After showLogin the article screen finishes itself.
        assertTrue(article.isFinishing());
    }

    @Test
    public void galleryLinkOpensTheImagesWithArrowsAndBrowser() {
        // The activity is opened directly as WebViewFull, whatever the device memory.
        WebViewFull article = open(WebViewFull.class, data(PROPS, PAGES));
        layout(article.getWindow().getDecorView());
        // Page One is the page with a gallery list, so its gallery link starts GalleryActivity.
        StartApp.link(webView(article.getWindow().getDecorView(), "<h1>One</h1>"), "app://gallery");
        Intent intent = nextStarted();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        GalleryActivity gallery = controller.get();
        ViewPager pager = gallery.findViewById(R.id.gallery_viewpager);
        View previous = gallery.findViewById(R.id.previous_button);
        View next = gallery.findViewById(R.id.next_button);
        // Two gallery entries give two pages. The previous arrow is hidden on the first page and
        // the next arrow on the last.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        tap(gallery, R.id.next_button);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        // The bottom bar text opens the fragment tagged GALLERYBROWSER, whose title shows the
        // 1-based position out of the total.
        tap(gallery, R.id.bottombar_text);
        View browser = gallery.getSupportFragmentManager().findFragmentByTag("GALLERYBROWSER").getView();
        assertEquals("Image 2 of 2", ((TextView) browser.findViewById(R.id.page_browser_title)).getText().toString());
        // Rotated: the images come back, the browser (its pages and callback gone) closes
        gallery = controller.recreate().get();
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.gallery_viewpager)).getCurrentItem());
        // The browser fragment is not restored after recreation, while the pager keeps its
        // position 1.
        assertNull(gallery.getSupportFragmentManager().findFragmentByTag("GALLERYBROWSER"));
        tap(gallery, R.id.back_button);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void puzzlesAreFetchedToTheCacheAndShownFilledIn() throws Exception {
        // The puzzle host (the start uses FileServer; here a port of our own, so parallel runs don't clash)
        byte[] original = Files.readAllBytes(Paths.get("examples/content/puzzles/crossword-101.zip"));
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Any path containing "cut" gets a length of 0, which means a body of unknown length,
            // and only its first 1000 bytes. The thrown IOException then aborts the exchange, so
            // the client sees a body that breaks off.
            boolean cut = exchange.getRequestURI().getPath().contains("cut");
            exchange.sendResponseHeaders(200, cut ? 0 : original.length);
            exchange.getResponseBody().write(original, 0, cut ? 1000 : original.length);
            if (cut) {
                exchange.getResponseBody().flush();
                throw new java.io.IOException("connection dropped mid-body");
            }
            exchange.close();
        });
        host.start();
        String url = "http://127.0.0.1:" + host.getAddress().getPort() + "/puzzles/crossword-101.zip";
        // A second call with no arguments still replies success.
        assertEquals("success", dart.call("PuzzlerSDK", "downloadPuzzles", args("puzzleUrl", url)).kind);
        assertEquals("success", dart.call("PuzzlerSDK", "downloadPuzzles", null).kind);
        File cached = new File(main.getCacheDir(), "crossword-101.zip");
        // The download runs in the background, so this polls up to 100 x 50 ms = 5 s until the
        // cached file reaches the full size.
        for (int i = 0; i < 100 && cached.length() < original.length; i++) {
            Thread.sleep(50);
        }
        assertEquals(original.length, cached.length());
        assertTrue(requests.contains("/puzzles/crossword-101.zip"));

        // Dart answers true to isBookmark, so the later bookmark tap is expected to send
        // removeBookmark.
        dart.answer("PuzzlerSDK", "isBookmark", true);
        String item = "{\"id\":\"cw-101\",\"url\":\"" + url + "\",\"title\":\"Crossword\"}";
        String cutOff = "{\"id\":\"cut\",\"url\":\"" + url.replace("crossword-101", "cut") + "\"}";
        // Two items starting at position 0: the complete crossword first, and the cut-off download
        // second.
        dart.call("PuzzlerSDK", "loadpuzzle", args("position", 0, "toolbarColor", "37474F", "toolbarIconColor", "FFFFFF",
                "bottombarColor", "ECEFF1", "bottombarIconColor", "37474F", "fontName", "Georgia", "paletteName", "classic",
                "puzzle", args("items", new ArrayList<>(List.of(new com.google.gson.Gson().fromJson(item, HashMap.class),
                        new com.google.gson.Gson().fromJson(cutOff, HashMap.class))))));
        Intent intent = nextStarted();
        // The puzzle list reaches the activity as a PuzzleModel in the "data" extra, keeping item
        // order.
        assertEquals("cw-101", ((PuzzleModel) intent.getSerializableExtra("data")).getPuzzle().getItems().get(0).getId());
        ActivityController<WebViewPuzzleActivity> controller = Robolectric.buildActivity(WebViewPuzzleActivity.class, intent).setup();
        WebViewPuzzleActivity puzzles = controller.get();
        String html = null;
        // Rendering waits on the download and on looper work, so this polls up to 100 x 20 ms for
        // a WebView whose HTML mentions cw-101.
        for (int i = 0; i < 100 && html == null; i++) {
            Thread.sleep(20);
            idle();
            html = html(puzzles.getWindow().getDecorView(), "cw-101");
        }
        assertTrue(html, html.contains("href=\"file://" + cached.getPath() + "\"") && html.contains("data-palette=\"classic\"")
                && html.contains("'Georgia'"));
        // The counter shows the 1-based position out of the item count.
        assertEquals("Puzzle 1 of 2", ((TextView) puzzles.findViewById(R.id.tvCount)).getText().toString());
        // The next puzzle's download is cut off: it shows no content and leaves nothing in the cache
        View noContent = puzzles.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.noContentTv);
        for (int i = 0; i < 100 && noContent.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        // The server is stopped only after the wait, so the cut download has already failed
        // against it.
        host.stop(0);
        assertEquals(View.VISIBLE, noContent.getVisibility());
        // The failed download leaves no partial cut.zip in the cache.
        assertFalse(new File(main.getCacheDir(), "cut.zip").exists());
        List<String> calls = sent();
        // The first call after loading is the isBookmark query, whose JSON carries the shown
        // item's id.
        assertTrue(calls.toString(), calls.get(0).startsWith("PuzzlerSDK isBookmark {") && calls.get(0).contains("\"cw-101\""));
        tap(puzzles, R.id.imgBookmark);
        tap(puzzles, R.id.imgShare);
        calls = sent();
        // Because isBookmark was answered true, the bookmark tap removes the bookmark, and share
        // follows as the second call.
        assertTrue(calls.get(0).startsWith("PuzzlerSDK removeBookmark {") && calls.get(1).startsWith("PuzzlerSDK share {"));
        // Nothing is asserted after this; it only has to rebuild the pages without throwing.
        controller.recreate(); // rotated: the pages are made again
    }

    @Test
    public void viewPagerViewShowsItsFirstArticle() {
        // This view takes a JSON array of HTML strings and its view is itself a WebView.
        PlatformView view = PlatformViewRegistry.shared().create("ViewPager", main, 7,
                args("articles", "[\"<p>First article</p>\",\"<p>Second</p>\"]"));
        // Only the first article is loaded into the WebView.
        assertEquals("<p>First article</p>", shadowOf((WebView) view.getView()).getLastLoadDataWithBaseURL().data);
        // The PageViewController next command is answered notImplemented while this view is on
        // screen.
        assertEquals("notImplemented", dart.call("PageViewController", "next", null).kind);
    }

    @Test
    public void textToSpeechCallsReachThePanelAndItsButtonsCallBack() {
        WebViewFull article = open(WebViewFull.class, data(PROPS, PAGES));
        View panel = article.findViewById(R.id.textToSpeechView);
        SeekBar bar = panel.findViewById(com.sollario.psreadersdk.R.id.seekBar);
        sent();
        // max 10 gives a seek bar maximum of 9, covering indices 0 to 9, and playIndex 2 is shown
        // as the 1-based "Paragraph 3/10".
        dart.call("TextToSpeechSDK", "seekBarMaxSize", args("max", 10, "playIndex", 2));
        assertEquals(9, bar.getMax());
        assertEquals("Paragraph 3/10", ((TextView) panel.findViewById(R.id.tvCount)).getText().toString());
        dart.call("TextToSpeechSDK", "updateSeekBar", args("currentIndex", 4));
        assertEquals(4, bar.getProgress());

        // Tapping play hides play and shows pause; resetSeekBar from Dart switches back.
        tap(article, R.id.imgPlay);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imgPause).getVisibility());
        dart.call("TextToSpeechSDK", "resetSeekBar", null);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imgPlay).getVisibility());
        dart.answer("ArticleSDK", "isTTSBookmarked", true);
        tap(article, R.id.imgDownload);
        tap(article, R.id.btnClose);
        // Every panel call carries the current page index 0. isTTSBookmarked is queried right
        // after the bookmark toggle, before the close tap reports the panel state.
        assertEquals("[ArticleSDK ttsTogglePlayback {play=true, index=0}, ArticleSDK ttsToggleBookmark {index=0}, "
                + "ArticleSDK isTTSBookmarked 0, ArticleSDK ttsPanelVisibility {isOpen=true, index=0}]", sent().toString());
        // The true answer to isTTSBookmarked switches the download button's description to the
        // delete wording.
        assertEquals("Delete saved audio", panel.findViewById(R.id.imgDownload).getContentDescription());
    }
}
