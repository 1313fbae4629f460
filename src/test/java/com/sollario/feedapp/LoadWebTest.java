/*
 * Each test drives the app through the shared BinaryMessenger just as Dart would, then reads the
 * Intent the app started from the application's shadow. The loadweb test covers both values of
 * isPWA and ends by sending an unhandled method to each of three channels. The browser test builds
 * both browser activities with no "url" extra, then sends the webview screen's WebViewClient an
 * untrusted-certificate error and confirms the dialog it raises.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** WebChannel loadweb opens the in-app browser, or the PWA screen and closes MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoadWebTest {
    /**
     * Sends loadweb with a fixed URL and the given isPWA flag, requires the reply to print as
     * "success true", and returns the next started Intent. Each call takes one Intent from the
     * queue, so the test's two calls read their own Intents in order.
     */
    private static Intent loadweb(boolean isPWA) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("url", "https://example.org/");
        args.put("isPWA", isPWA);
        assertEquals("success true", BinaryMessenger.shared().call("WebChannel", "loadweb", args).toString());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loadwebStartsBrowserOrPwa() {
        // The activity is kept so the test can check afterwards whether the PWA path finished it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent web = loadweb(false);
        assertEquals(webview.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/", web.getStringExtra("url"));
        // The ordinary browser leaves MainActivity running.
        assertFalse(main.isFinishing());

        Intent pwa = loadweb(true);
        assertEquals(WebViewPWA.class.getName(), pwa.getComponent().getClassName());
        assertEquals("https://example.org/", pwa.getStringExtra("url"));
        // This is checked only after the PWA call, because isFinishing stays true once the
        // activity is finished.
        assertTrue(main.isFinishing());
        // "other" is a method none of the three channels handles. The channel name is the
        // assertion message, so a failure names the channel that answered differently.
        for (String channel : new String[]{"WebChannel", "ArticleSDK", "PuzzlerSDK"}) {
            assertEquals(channel, "notImplemented", BinaryMessenger.shared().call(channel, "other", new HashMap<>()).kind);
        }
    }

    @Test
    public void browserScreensStartWithoutExtrasAndRefuseABadCertificate() {
        Robolectric.buildActivity(WebViewPWA.class).setup();
        webview browser = Robolectric.buildActivity(webview.class).setup().get();
        WebView page = browser.findViewById(R.id.webview2);
        List<String> answers = new ArrayList<>();
        // The handler records which of proceed or cancel the client calls. An SSL_UNTRUSTED error
        // with no certificate makes the client show an AlertDialog.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://example.org/"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog click's queued work must run before the answers are read.
        ArticlesJobsTest.idle();
        // Pressing the positive button must lead to exactly one cancel and no proceed.
        assertEquals("[cancel]", answers.toString());
    }
}
