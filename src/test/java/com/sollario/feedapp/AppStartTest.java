/*
 * Starts MainActivity once and checks that each listed registrar name shows up either as a channel
 * on the shared messenger or as a view type in the platform view registry. It then requires that
 * WebChannel in particular be a view type.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Once MainActivity has started, every registrarFor name has a channel handler or a view factory. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void everyRegistrarHasAChannelOrAView() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Set<String> channels = BinaryMessenger.shared().channels();
        Set<String> views = PlatformViewRegistry.shared().types();
        List<String> names = Arrays.asList("WebChannel", "Reader", "IAP", "ArticleSDK", "PuzzlerSDK", "ReaderView",
                "ViewPager", "Amember", "ComscoreAnalyticsPlugin", "DotmetricsAnalyticsPlugin", "Auth0SDK", "Airship",
                "Brightcove", "UserConsentPlugin", "GA360AnalyticsPlugin", "TextToSpeechSDK", "matherAnalytics");
        // The failure message names the first registrar that is missing from both sets.
        for (String name : names) {
            assertTrue(name + " not registered", channels.contains(name) || views.contains(name));
        }
        // A WebChannel method channel alone would pass the loop, so this line requires a view
        // factory for it.
        assertTrue(views.contains("WebChannel"));
    }
}
