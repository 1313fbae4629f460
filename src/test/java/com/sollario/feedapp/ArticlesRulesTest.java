/*
 * Checks the lower-level rules behind the article screens: how MyPagerAdapter and WebContentView
 * fill the page template's font, metering, size and font-list placeholders, when metered pages get
 * the exceeded class, how IconHandler resolves icons by folder, and how the page browser groups
 * pages by section. It reuses ArticlesJobsTest's data, open, sent and tap helpers. MainActivity is
 * started before each test so the messenger has its handlers, and the calls it sends while
 * starting are discarded.
 */
package com.sollario.feedapp;

import static com.sollario.feedapp.ArticlesJobsTest.PAGES;
import static com.sollario.feedapp.ArticlesJobsTest.PROPS;
import static com.sollario.feedapp.ArticlesJobsTest.data;
import static com.sollario.feedapp.ArticlesJobsTest.open;
import static com.sollario.feedapp.ArticlesJobsTest.sent;
import static com.sollario.feedapp.ArticlesJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.sollario.feedapp.models.WebViewData;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment;
import com.sollario.feedapp.utilities.IconHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the articles jobs rest on: template filling, metering, icons and the page browser. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesRulesTest {
    /**
     * Font entries for each text role. Names are turned into lowercase file names without dashes,
     * such as LyonText-Bold into lyontextbold, and color triples become rgb(...) in the adapter's
     * output.
     */
    static final String FONTS = ",'fontsData':{'headline':{'name':'LyonText-Bold','color':'0,0,0'},"
            + "'body':{'name':'Georgia','color':'33,33,33'},'author':{'name':'OpenSans-Bold','color':'0,0,0'},"
            + "'subheadline':{'name':'OpenSans-Regular','color':'0,0,0'},'imagecaption':{'name':'LyonText','color':'90,90,90'}}";

    MainActivity main;

    @Before
    public void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        sent();
    }

    static WebViewData parse(String props) {
        // Parses the same JSON the app receives, so WebViewData's field names must match these
        // keys.
        return new Gson().fromJson(data(props, PAGES), WebViewData.class);
    }

    /** The HTML MyPagerAdapter loads for one page. */
    static String pagerHtml(MyPagerAdapter adapter, int position) {
        // instantiateItem returns the WebView it created, which is why a throwaway FrameLayout is
        // enough as a container.
        WebView view = (WebView) adapter.instantiateItem(new FrameLayout(RuntimeEnvironment.getApplication()), position);
        assertEquals("file:///android_res/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void pagerAdapterFillsMeteringMultiplierAndFonts() {
        WebViewData data = parse(PROPS + FONTS);
        MyPagerAdapter adapter = new MyPagerAdapter();
        adapter.setWebViewPages(data.webViewPages);
        adapter.setFontsData(data.webViewProperties.fontsData);
        adapter.setTextSizeMultiplier(1.5f);
        adapter.setLoginState("loggedout");
        adapter.setStartMeteringCount(5);
        // A start count of 5 equal to the maximum of 5, while logged out, is what gives metered
        // pages the "exceded" class.
        adapter.setMaxMeteringPages(5);

        String metered = pagerHtml(adapter, 0);
        // Both faces load from the asset fonts folder. h1 takes the headline font and colour, and
        // p takes the imagecaption entry, LyonText as lyontextregular with rgb(90,90,90). The
        // multiplier 1.5 fills data-size.
        assertTrue(metered, metered.startsWith("<style>@font-face {font-family: 'lyontextbold';src: "
                + "url('file:///android_asset/fonts/lyontextbold.ttf')} @font-face {font-family: 'lyontextregular';src: "
                + "url('file:///android_asset/fonts/lyontextregular.ttf')}  h1{font-family:lyontextbold; color: rgb(0,0,0)} "
                + "p{font-family:lyontextregular; color: rgb(90,90,90)}</style><body class=exceded data-size=1.5 "
                + "data-fonts=Merriweather:400|Open Sans:700|Open Sans:400>"));
        // Page index 2 is free, so it never gets the class.
        assertTrue(pagerHtml(adapter, 2).contains("<body class= "));
        adapter.setLoginState("loggedin");
        // Logging in clears the class on metered pages.
        assertTrue(pagerHtml(adapter, 0).contains("<body class= "));
        adapter.setEntitlements("meteredentitlement");
        // The meteredentitlement entitlement brings the class back even while logged in.
        assertTrue(pagerHtml(adapter, 0).contains("<body class=exceded "));

        // Older platforms hand links to the String overload; pages keep their places on a refresh.
        List<String> links = new ArrayList<>();
        // The handler receives the link and the index of the page it came from.
        adapter.setHandlerInterface((url, index) -> links.add(index + " " + url));
        ViewPager pager = new ViewPager(main);
        main.setContentView(pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(1);
        ArticlesJobsTest.layout(pager);
        WebView two = adapter.getContainers().get(1);
        // The String overload of shouldOverrideUrlLoading is called directly, and the link is
        // reported with page index 1.
        shadowOf(two).getWebViewClient().shouldOverrideUrlLoading(two, "app://gallery");
        assertEquals("[1 app://gallery]", links.toString());
        adapter.notifyDataSetChanged();
        ArticlesJobsTest.layout(pager);
        // After notifyDataSetChanged all three page views remain and position 1 still shows page
        // Two.
        assertEquals(3, pager.getChildCount());
        assertTrue(shadowOf(adapter.getContainers().get(1)).getLastLoadDataWithBaseURL().data.contains("<h1>Two</h1>"));
    }

    @Test
    public void webContentViewFillsResourceFontsAndMetering() {
        // textSizeMultiplier and meteringStartCount are read from the properties themselves here,
        // not set through setters.
        WebViewData data = parse(PROPS + FONTS + ",'textSizeMultiplier':1.25,'meteringStartCount':5");
        WebContentView view = new WebContentView(RuntimeEnvironment.getApplication());
        List<String> links = new ArrayList<>();
        view.initialise(data.webViewProperties, (url, index) -> links.add(index + " " + url));

        view.update(0, data.webViewPages.get(0));
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // Unlike the adapter, the faces use relative font/ URLs and start with the headline and
        // body fonts.
        assertTrue(html, html.startsWith("<style>@font-face {font-family: 'lyontextbold';src: url('font/lyontextbold.ttf')} "
                + "@font-face {font-family: 'georgiaregular';src: url('font/georgiaregular.ttf')} "));
        // There are no colours here, p uses lyontext, and the GoogleFonts placeholder is left
        // unfilled.
        assertTrue(html, html.contains(" h1{font-family:lyontextbold} p{font-family:lyontext}</style>"
                + "<body class=exceded data-size=1.25 data-fonts={{{GoogleFonts}}}>"));
        view.update(2, data.webViewPages.get(2));
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<body class= "));
        // Both routes, StartApp.link and the client's String overload, reach the listener with
        // index 2, the index given to the last update.
        StartApp.link(view, "app://gallery");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app://login");
        assertEquals("[2 app://gallery, 2 app://login]", links.toString());
    }

    /** The metering calls ("incrementMetering", "showLogin") sent since the last look. */
    static String metering() {
        List<String> out = new ArrayList<>();
        for (String s : sent()) {
            if (s.contains("Metering") || s.contains("showLogin")) {
                // Drops the channel name by keeping the text after the first space.
                out.add(s.substring(s.indexOf(' ') + 1));
            }
        }
        return out.toString();
    }

    @Test
    public void meteringCountsEachPageShownOnceThenJumpsToLogin() {
        // The maximum is lowered to 1, the screen opens on page Two, and exceeding the limit jumps
        // to login.
        String webViewData = data(PROPS.replace("'meteringMaxCount':5", "'meteringMaxCount':1")
                + ",'startIndex':1,'jumpToLoginOnMeteringExceded':true", PAGES);
        for (Class<? extends Activity> cls : List.of(WebViewFull.class, WebViewFullSimple.class)) {
            Activity article = open(cls, webViewData);
            // Both screen classes must give the same sequence, and the class name labels any
            // failure.
            assertEquals(cls.getSimpleName(), "[incrementMetering true]", metering());
            tap(article, R.id.next_button);
            // Page Three is free, so moving to it sends nothing.
            assertEquals("[]", metering());
            tap(article, R.id.previous_button);
            // Returning to page Two counts it again.
            assertEquals("[incrementMetering true]", metering());
            assertFalse(article.isFinishing());
            tap(article, R.id.previous_button);
            // Page One is metered and now past the limit of 1, so showLogin is sent instead of
            // incrementMetering and the screen finishes.
            assertEquals("[showLogin true]", metering());
            assertTrue(article.isFinishing());
        }
    }

    @Test
    public void iconHandlerAppendsTheIconFolderSuffix() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        // With an empty folder the bare name is used. For icons/active, bookmark resolves to
        // bookmarkactive, and a name and folder with no matching drawable give null.
        assertEquals(Integer.valueOf(R.drawable.share), IconHandler.Companion.getIcon("share", "", pkg, res));
        assertEquals(Integer.valueOf(R.drawable.bookmarkactive), IconHandler.Companion.getIcon("bookmark", "icons/active", pkg, res));
        assertNull(IconHandler.Companion.getIcon("share", "icons/dark", pkg, res));
    }

    /** The cover image the page browser shows for the first page. */
    static String firstCover(Fragment browser) throws Exception {
        // Reads the private pages field by reflection, so renaming that field breaks this helper.
        Field pages = PageBrowserFragment.class.getDeclaredField("pages");
        pages.setAccessible(true);
        return ((List<PageBrowserFragment.PagePickerSection>) pages.get(browser)).get(0).items.get(0).imageUrl;
    }

    @Test
    public void pageBrowserGroupsPagesBySectionAndJumpsToThePicked() throws Exception {
        for (Class<? extends AppCompatActivity> cls : List.of(WebViewFull.class, WebViewFullSimple.class)) {
            AppCompatActivity article = open(cls, data(PROPS, PAGES));
            sent();
            tap(article, R.id.bottombar_text);
            // The bottom bar text opens the fragment tagged PAGEBROWSER, titled with the current
            // 1-based page out of three.
            View browser = article.getSupportFragmentManager().findFragmentByTag("PAGEBROWSER").getView();
            assertEquals("Page 1 of 3", ((TextView) browser.findViewById(R.id.page_browser_title)).getText().toString());
            TabLayout tabs = browser.findViewById(R.id.page_browser_tabs);
            // Three pages give two tabs, one for each distinct section, with News first.
            assertEquals(2, tabs.getTabCount());
            assertEquals("News", tabs.getTabAt(0).getText());
            assertEquals("Sport", tabs.getTabAt(1).getText());
            // The first item of the first section is page One, and it shows page One's coverImage.
            assertEquals("c1.png", firstCover(article.getSupportFragmentManager().findFragmentByTag("PAGEBROWSER")));

            RecyclerView items = browser.findViewById(R.id.page_browser_recycler_view);
            RecyclerView.Adapter adapter = items.getAdapter();
            assertEquals(3, adapter.getItemCount());
            // Position 1 shows page Three, so the list is grouped by section (One and Three under
            // News, then Two). Clicking it jumps to Three's original index 2.
            RecyclerView.ViewHolder second = adapter.createViewHolder(items, 0);
            adapter.bindViewHolder(second, 1);
            assertEquals("Three", ((TextView) second.itemView.findViewById(R.id.title)).getText().toString());
            second.itemView.performClick();
            assertTrue(cls.getSimpleName(), sent().contains("ArticleSDK pageIndex {index=2}"));
        }
    }
}
