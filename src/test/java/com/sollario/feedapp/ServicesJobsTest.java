/*
 * Tests drive MainActivity as Dart would, calling its channels through the shared BinaryMessenger
 * and checking two things: what reaches each client library (consent, Comscore, Dotmetrics, GA360,
 * Mather, Airship, Firebase and Brightcove) and what the app sends back into Dart. Each test
 * starts from startApp, which starts the local FileServer, makes WorkManager run its work on the
 * calling thread and sets up MainActivity. After any step that posts work, a test calls idle() to
 * run the main looper before it asserts. Libraries keep singletons such as Analytics.hits and
 * GoogleAnalytics hits across calls, so the tests read the latest entries.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import a.b.a.DownloadStatusManager;

import com.comscore.Analytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.lansano.otpublisherssdk.PreferenceCenterActivity;
import com.sollario.feedapp.analytics.MatherAnalyticsPlugin;
import com.sollario.feedapp.firebase.NativeFirebaseMessagingService;
import com.sollario.standin.FileServer;
import com.urbanairship.UAirship;

import dotmetrics.analytics.Dotmetrics;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Consent, analytics, push and video, through MainActivity's channels. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    /**
     * Tests call channels through this messenger and use takeSent to read what the app sent into
     * Dart since the last read.
     */
    private final BinaryMessenger dart = BinaryMessenger.shared();
    private Application app;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // FileServer serves the consent files and the video catalogue; tests call start() again
        // later only to reach its log of requests.
        FileServer.start();
        app = RuntimeEnvironment.getApplication();
        // Android initialises WorkManager from the merged manifest's provider; here its work runs at once.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().setExecutor(Runnable::run).build(),
                new WorkManagerTaskExecutor(Runnable::run), true));
        // setup() runs create, start and resume, so MainActivity has registered its channels
        // before any call.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops whatever MainActivity sent during setup, so later takeSent checks hold only what
        // each test causes.
        dart.takeSent();
    }

    @Test
    public void consentDownloadsDataOpensPreferenceCentreAndSendsChoicesToDart() throws Exception {
        // The reply is kept because it stays "none" until the preference centre closes and its
        // result reaches MainActivity.
        BinaryMessenger.Reply reply = dart.call("UserConsentPlugin", "initialiseAndShow", consentDomain("demo"));
        idle();
        assertTrue(FileServer.start().requests().contains("GET /consent/demo.json"));
        // The download is stored under files/consent/<domainId>.js with exactly the bytes the
        // server sent for <domainId>.json.
        assertEquals(new String(Files.readAllBytes(Paths.get("examples/content/consent/demo.json"))),
                new String(Files.readAllBytes(new File(app.getFilesDir(), "consent/demo.js").toPath())));
        // After a completed download the status is 4; the failure test below expects 3.
        assertEquals(4, DownloadStatusManager.getInstance().currentStatus.status);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity starts the centre for a result with request code 11111, and receiveResult
        // below hands that result back.
        assertEquals(11111, started.requestCode);
        assertEquals(PreferenceCenterActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity centre = Robolectric.buildActivity(PreferenceCenterActivity.class, started.intent).setup().get();
        // Each toggle sends the current choices into Dart at once, before the centre closes, here
        // as {C0002=1}.
        centre.findViewById(R.id.consent_C0002).performClick();
        idle();
        assertEquals("[UserConsentPlugin initialiseAndShow {C0002=1}]", dart.takeSent().toString());
        assertEquals("none", reply.kind);

        centre.findViewById(R.id.consent_close).performClick();
        assertTrue(centre.isFinishing());
        // Robolectric does not deliver activity results itself, so the centre's result code is
        // handed to MainActivity here; only then does the pending reply succeed with true.
        shadowOf(main).receiveResult(started.intent, shadowOf(centre).getResultCode(), null);
        assertEquals("success true", reply.toString());
    }

    @Test
    public void consentDownloadFailureTellsWhetherEarlierDataIsKept() {
        // A download whose copy fails (its destination is a folder) is no success either.
        File dest = new File(app.getFilesDir(), "consent/demo.js");
        // A directory at the destination makes the copy of the downloaded file fail, so the
        // download ends with status 3.
        assertTrue(dest.mkdirs());
        dart.call("UserConsentPlugin", "initialiseAndShow", consentDomain("demo"));
        idle();
        assertEquals(3, DownloadStatusManager.getInstance().currentStatus.status);
        assertTrue(dest.delete());
        // Each pair is {completeStatus.status, status} for the domain at the same index. A missing
        // domain with no earlier file gives -1 and 3. Then "demo" downloads and gives 1 and 4. A
        // second missing domain still gives 1, because the demo file is kept, together with 3.
        int[][] expected = {{-1, 3}, {1, 4}, {1, 3}};
        String[] domains = {"missing", "demo", "missing"};
        for (int i = 0; i < domains.length; i++) {
            dart.call("UserConsentPlugin", "initialiseAndShow", consentDomain(domains[i]));
            idle();
            assertEquals(expected[i][0], DownloadStatusManager.getInstance().currentStatus.completeStatus.status);
            assertEquals(expected[i][1], DownloadStatusManager.getInstance().currentStatus.status);
        }
    }

    @Test
    public void analyticsPluginsPassWhatDartSentToTheirClients() throws Exception {
        assertEquals("success true", dart.call("ComscoreAnalyticsPlugin", "initialise", map("publisherId", "pub1", "publisherSecret", "sec1")).toString());
        assertEquals("success true", dart.call("ComscoreAnalyticsPlugin", "trackEvent", map("ns_category", "news")).toString());
        // The one trackEvent produced two hits, first with c2=sec1 and then with c2=pub1, and both
        // carry the category.
        List<Map<String, String>> comscore = Analytics.hits.subList(Analytics.hits.size() - 2, Analytics.hits.size());
        assertEquals("[{c2=sec1, ns_ap_ev=view, ns_category=news}, {c2=pub1, ns_ap_ev=view, ns_category=news}]", comscore.toString());

        assertEquals("success true", dart.call("DotmetricsAnalyticsPlugin", "initialise", map("dotmetricsApiKey", "k1")).toString());
        // The endpoint is the configured analytics URL with ?apiKey= and the key appended.
        assertEquals(app.getString(R.string.analytics_config_url) + "?apiKey=k1", Dotmetrics.endpoint);

        assertEquals("success true", dart.call("GA360AnalyticsPlugin", "initialise", map("uaCode", "UA-1")).toString());
        HashMap<Integer, String> dimensions = new HashMap<>();
        dimensions.put(1, "d1");
        HashMap<Integer, String> metrics = new HashMap<>();
        metrics.put(2, "5");
        // Dimension index 1 becomes &cd1 and metric index 2 becomes &cm2; the hit also carries
        // &ev=1 although Dart sent no value.
        assertEquals("success true", dart.call("GA360AnalyticsPlugin", "trackEvent", map("name", "open", "type", "event",
                "params", map("category", "news", "action", "open", "label", "a1", "pageTitle", "Title"),
                "dimensions", dimensions, "metrics", metrics)).toString());
        // This screen view has no pageTitle, yet its hit below still has &dt=Title, carried over
        // from the event before.
        dart.call("GA360AnalyticsPlugin", "trackEvent", map("name", "home", "type", "screenView",
                "params", map("screen_name", "Home"), "dimensions", new HashMap<>(), "metrics", new HashMap<>()));
        List<Map<String, String>> ga = GoogleAnalytics.getInstance(app).hits;
        assertEquals(map("&t", "event", "&ec", "news", "&ea", "open", "&el", "a1", "&ev", "1", "&cd1", "d1", "&cm2", "5",
                "&tid", "UA-1", "&dt", "Title"), ga.get(ga.size() - 2));
        assertEquals(map("&t", "screenview", "&tid", "UA-1", "&cd", "Home", "&dt", "Title"), ga.get(ga.size() - 1));

        // customerId comes from the initialise call inside trackMatherPage, appId and an empty
        // email are added by the plugin, and the yyyy-MM-dd string arrives as a Date.
        Map<String, Object> page = trackMatherPage(map("documentTitle", "T", "articleId", "a1", "articlePublishTime", "2020-12-25"));
        assertEquals("cust", page.get("customerId"));
        assertEquals("v1", page.get("appId"));
        assertEquals("T", page.get("pageTitle"));
        assertEquals("a1", page.get("articleId"));
        assertEquals("", page.get("email"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-12-25"), page.get("articlePublishTime"));
    }

    @Test
    public void analyticsErrorsAndUnknownMethodsGetOneReply() {
        // A missing uaCode gives an error reply, not an exception.
        BinaryMessenger.Reply noCode = dart.call("GA360AnalyticsPlugin", "initialise", map());
        assertEquals("error", noCode.kind);
        assertEquals("uaCode is null", noCode.errorMessage);
        int sent = GoogleAnalytics.getInstance(app).hits.size();
        BinaryMessenger.Reply noParams = dart.call("GA360AnalyticsPlugin", "trackEvent", map("name", "n", "type", "event"));
        assertEquals("trackingParams is null", noParams.errorMessage);
        // A trackEvent without params fails before any hit is sent, so the hit count does not
        // change.
        assertEquals(sent, GoogleAnalytics.getInstance(app).hits.size());
        BinaryMessenger.Reply noKey = dart.call("DotmetricsAnalyticsPlugin", "initialise", map("dotmetricsApiKey", ""));
        // An empty key is answered with error code 404.
        assertEquals("404 apiKey not found", noKey.errorCode + " " + noKey.errorMessage);
        for (String channel : new String[]{"GA360AnalyticsPlugin", "matherAnalytics", "DotmetricsAnalyticsPlugin", "Airship", "Brightcove"}) {
            // The channel name is the assertion message, so a failure shows which channel did not
            // answer notImplemented.
            assertEquals(channel, "notImplemented", dart.call(channel, "unknown", map()).kind);
        }
    }

    @Test
    public void matherReadsUnparsedDatesAsDayMonthYear() throws Exception {
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
        // Strings that fail yyyy-MM-dd are parsed again as dd/MM/yyyy, so 25/12/2020 becomes the
        // same Date as 2020-12-25.
        Map<String, Object> both = trackMatherPage(map("articlePublishTime", "25/12/2020", "articleUpdateTime", "26/12/2020"));
        assertEquals(ymd.parse("2020-12-25"), both.get("articlePublishTime"));
        assertEquals(ymd.parse("2020-12-26"), both.get("articleUpdateTime"));
        // The update time fails its format; in the fallback the publish time fails first, so the
        // update time is never read and the publish time keeps its first parse.
        Map<String, Object> publishOnly = trackMatherPage(map("articlePublishTime", "2020-12-25", "articleUpdateTime", "26/12/2020"));
        assertEquals(ymd.parse("2020-12-25"), publishOnly.get("articlePublishTime"));
        assertFalse(publishOnly.containsKey("articleUpdateTime"));
    }

    @Test
    public void airshipTakesOffAndPushesReachDartAndAirship() {
        assertEquals("success true", dart.call("Airship", "init",
                map("airshipdevkey", "dk", "airshipdevsecret", "ds", "airshipprodkey", "pk", "airshipprodsecret", "ps")).toString());
        UAirship airship = UAirship.shared();
        // The four keys fill the development and production fields; inProduction is false, and the
        // notification channel is "customChannel".
        assertEquals("dk ds pk ps false customChannel", airship.options.developmentAppKey + " " + airship.options.developmentAppSecret
                + " " + airship.options.productionAppKey + " " + airship.options.productionAppSecret + " "
                + airship.options.inProduction + " " + airship.options.notificationChannel);
        assertTrue(airship.getPushManager().userNotificationsEnabled);

        NativeFirebaseMessagingService service = Robolectric.buildService(NativeFirebaseMessagingService.class).create().get();
        // One new token reaches both Dart (onToken) and Airship's push manager, as the asserts
        // below check.
        FirebaseMessaging.getInstance().deliverNewToken(service, "tok-1");
        HashMap<String, String> data = new HashMap<>();
        data.put("alert", "Hello");
        service.onMessageReceived(new RemoteMessage(data));
        // Idling runs the work the service posted, so both calls into Dart are present before
        // takeSent.
        idle();
        assertEquals("[plugins.flutter.io/firebase_messaging onToken tok-1, plugins.flutter.io/firebase_messaging onMessage {data={alert=Hello}}]",
                dart.takeSent().toString());
        assertEquals("tok-1", airship.getPushManager().registrationToken);
        assertEquals(data, airship.getPushManager().messages.get(airship.getPushManager().messages.size() - 1));
    }

    @Test
    public void videoSendsPlayMilestonesAndClose() throws Exception {
        assertEquals("success true", dart.call("Brightcove", "play",
                map("video_id", "v1", "thumbnail", "t.jpg", "policy_key", "pk", "account_id", "1001")).toString());
        // play starts the player from the application context, so the intent is read from the
        // application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BrightcovePlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BrightcovePlayerActivity> player = Robolectric.buildActivity(BrightcovePlayerActivity.class, intent).setup();
        // Idling lets the player report in order: play, then milestones 25, 50, 75 and 100. For
        // the 200000 ms video the offsets are 50000, 100000 and 150000 (a quarter each), and the
        // 100 milestone comes at 199000.
        idle();
        List<String> events = new ArrayList<>();
        for (BinaryMessenger.Sent sent : dart.takeSent()) {
            Map<?, ?> e = (Map<?, ?>) sent.call.arguments;
            events.add(sent.call.method + " " + e.get("media_milestone") + " " + e.get("media_segment") + " " + e.get("media_offset"));
        }
        assertEquals("[play 0 0-25 0, milestone 25 0-25 50000, milestone 50 26-50 100000, milestone 75 51-75 150000, milestone 100 76-100 199000]",
                events.toString());
        // The catalogue request path is built from account_id and video_id.
        assertTrue(FileServer.start().requests().contains("GET /brightcove/accounts/1001/videos/v1"));

        player.get().findViewById(R.id.close).performClick();
        // The close button and the teardown together send exactly one close event, with the id,
        // name and duration from the catalogue.
        player.pause().stop().destroy();
        BinaryMessenger.Sent sent = dart.takeSent().get(0);
        Map<?, ?> close = (Map<?, ?>) sent.call.arguments;
        assertEquals("close v1 Harbour at dawn 200000",
                sent.call.method + " " + close.get("media_id") + " " + close.get("media_name") + " " + close.get("media_duration"));

        // A video the catalogue does not have closes the player, which sends nothing
        dart.call("Brightcove", "play", map("video_id", "v404", "policy_key", "pk", "account_id", "1001"));
        // With no catalogue entry for v404, the player is already finishing when setup returns.
        player = Robolectric.buildActivity(BrightcovePlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        assertEquals("[]", dart.takeSent().toString());
    }

    /**
     * Initialises Mather each time and then tracks the page; it returns the listener's last
     * tracked map, which depends on the listener keeping entries in call order.
     */
    private Map<String, Object> trackMatherPage(HashMap<String, Object> page) {
        dart.call("matherAnalytics", "initialise", map("cookieDomain", "example.org", "customerId", "cust", "marketId", "mkt"));
        assertEquals("success true", dart.call("matherAnalytics", "trackPage", page).toString());
        List<Map<String, Object>> tracked = MatherAnalyticsPlugin.Companion.getMListener().tracked;
        return tracked.get(tracked.size() - 1);
    }

    private static HashMap<String, Object> consentDomain(String domainId) {
        // domainId picks the file, so "demo" is fetched as /consent/demo.json from this server.
        return map("domainURL", FileServer.URL + "/consent", "domainId", domainId);
    }

    /**
     * The arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, a
     * key that is not a String throws ClassCastException, and a repeated key keeps its last value.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so work posted by callbacks finishes before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
