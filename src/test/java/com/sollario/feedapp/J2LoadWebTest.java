package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2: WebChannel loadweb opens the in-app browser, or the PWA screen and closes MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class J2LoadWebTest {
    private static Intent loadweb(boolean isPWA) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("url", "https://example.org/");
        args.put("isPWA", isPWA);
        BinaryMessenger.shared().call("WebChannel", "loadweb", args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loadwebStartsBrowserOrPwa() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent web = loadweb(false);
        assertEquals(webview.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/", web.getStringExtra("url"));
        assertFalse(main.isFinishing());

        Intent pwa = loadweb(true);
        assertEquals(WebViewPWA.class.getName(), pwa.getComponent().getClassName());
        assertEquals("https://example.org/", pwa.getStringExtra("url"));
        assertTrue(main.isFinishing());
    }
}
