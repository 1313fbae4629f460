/*
 * Each test starts a local FileServer serving the "dailynews" publication, builds MainActivity and
 * sets the reader API key. open() then requests an edition the way Dart does and builds
 * FlutterReaderContainerActivity from the Intent the app started. Tests tap reader views and read
 * back the calls the app made to Dart through sent(), which idles the main looper first so posted
 * events are included. Other tests cover the ReaderView platform view, page limits and the
 * metering map, the popup reader's text-to-speech events, and a background push that downloads an
 * edition using the stored key.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.google.firebase.messaging.RemoteMessage;
import com.sollario.feedapp.activities.FlutterPopupsReaderContainerActivity;
import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.feedapp.firebase.NativeFirebaseMessagingService;
import com.sollario.feedapp.metering.MeteringSingleton;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.popups.PSPopupContainerActivity;
import com.sollario.standin.FileServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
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

/** The Reader channel and the reader SDK stand-in, the ReaderView platform view, auto-download. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    private final BinaryMessenger dart = BinaryMessenger.shared();
    /**
     * The controller is kept so tests can pause and stop MainActivity to put the app in the
     * background.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        // start() is called again later to read the request log, so it returns the running server.
        FileServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("success true", dart.call("Reader", "setApiKey", args("api", "test-key")).toString());
        dart.takeSent();
    }

    /**
     * Arguments come as alternating keys and values, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, Object> args(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Opens the edition of "dailynews" as Dart does and starts the reader the app asked for. */
    private ActivityController<FlutterReaderContainerActivity> open(String edition, Object... more) {
        // The extra pairs go in first, so pubguid and editionguid always override them.
        HashMap<String, Object> call = args(more);
        call.put("pubguid", "dailynews");
        call.put("editionguid", edition);
        assertEquals("success true", dart.call("Reader", "openEdition", call).toString());
        // The started Intent must target the reader activity and carry the edition guid.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FlutterReaderContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(edition, intent.getStringExtra(ReaderManager.EXTRA_EDITION_GUID));
        return Robolectric.buildActivity(FlutterReaderContainerActivity.class, intent).setup();
    }

    /** The app's calls into Dart since the last look, as "method" then its arguments. */
    private List<Object> sent() {
        // Idling first lets events the app posted to the main looper reach the messenger.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> calls = new ArrayList<>();
        for (BinaryMessenger.Sent s : dart.takeSent()) {
            // Every call must be on the Reader channel. The list is flattened, so even indexes
            // hold methods and odd indexes hold their arguments.
            assertEquals("Reader", s.channel);
            calls.add(s.call.method);
            calls.add(s.call.arguments);
        }
        return calls;
    }

    private static void tap(Activity activity, int id) {
        // performClick returns true only when the view has a click listener.
        assertTrue(activity.findViewById(id).performClick());
    }

    @Test
    public void openEditionShowsPagesAndReportsThemToDart() throws Exception {
        ActivityController<FlutterReaderContainerActivity> reader = open("ed-20240512");
        HashMap<String, String> page1 = new HashMap<>();
        page1.put("editionDate", "12 May 2024");
        page1.put("pageNumber", "1");
        page1.put("totalPageCount", "4");
        page1.put("pageSection", "News");
        page1.put("editionguid", "ed-20240512");
        // editionLoaded carries page 1's fields plus editionName.
        HashMap<String, Object> loaded = new HashMap<>(page1);
        loaded.put("editionName", "12 May 2024");
        // Opening sends exactly these two calls, in this order.
        assertEquals(List.of("editionLoaded", loaded, "pageChanged", page1), sent());

        tap(reader.get(), R.id.imgNext);
        List<Object> next = sent();
        // Next sends nextPageClicked, then pageChanged for page 2.
        assertEquals("nextPageClicked", next.get(0));
        assertEquals("pageChanged", next.get(2));
        assertEquals("2", ((Map<?, ?>) next.get(3)).get("pageNumber"));

        tap(reader.get(), R.id.imgBookmark);
        // Two taps toggle the bookmark on and then off. The two saves are at indexes 1 and 3.
        tap(reader.get(), R.id.imgBookmark);
        List<Object> saves = sent();
        assertEquals("save", saves.get(0));
        assertEquals("true", ((Map<?, ?>) saves.get(1)).get("bookmarkState"));
        assertEquals("false", ((Map<?, ?>) saves.get(3)).get("bookmarkState"));

        // Back, then teardown, sends one closeReader with isMetering false.
        reader.get().onBackPressed();
        reader.pause().stop().destroy();
        assertEquals(List.of("closeReader", args("isMetering", false, "editionguid", "ed-20240512")), sent());
        // The edition came from the file server.
        assertTrue(FileServer.start().requests().contains("GET /publications/dailynews/editions/ed-20240512/edition.json"));
    }

    @Test
    public void openEditionFailsForAnUnknownEdition() {
        // An unknown edition fails with its guid in the message, and an unknown publication also
        // fails.
        BinaryMessenger.Reply reply = dart.call("Reader", "openEdition", args("pubguid", "dailynews", "editionguid", "ed-1999"));
        assertEquals("error", reply.kind);
        assertEquals("No edition ed-1999", reply.errorMessage);
        assertEquals("error", dart.call("Reader", "openEdition", args("pubguid", "nopub", "editionguid", "ed-1999")).kind);
    }

    @Test
    public void readerViewButtonOpensTest() {
        // Creates view id 1 with no arguments. Clicking the view starts the Test activity.
        PlatformView view = PlatformViewRegistry.shared().create("ReaderView", main.get(), 1, null);
        view.getView().performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.sollario.feedapp.Test.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void backgroundPushDownloadsEditionWithStoredKey() throws Exception {
        // A cold background process: the SDK is not initialised, the key Dart set is stored.
        Field instance = ReaderManager.class.getDeclaredField("instance");
        // Clearing the static instance leaves the SDK uninitialised, so the service has to
        // initialise it itself.
        instance.setAccessible(true);
        instance.set(null, null);
        HashMap<String, String> data = new HashMap<>();
        data.put("autodownload", "true");
        data.put("pubguid", "dailynews");
        data.put("editionguid", "ed-20240513");
        // The directory under the app's files where the downloaded edition is expected.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "reader/ed-20240513");
        NativeFirebaseMessagingService service = Robolectric.buildService(NativeFirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage(data));
        // While MainActivity is resumed, the push downloads nothing.
        assertFalse("no download in the foreground", dir.exists());

        // Once MainActivity is stopped, the same push initialises the SDK and downloads
        // edition.json and page 1's image.
        main.pause().stop();
        service.onMessageReceived(new RemoteMessage(data));
        assertNotNull(ReaderManager.getInstance());
        assertTrue(new File(dir, "edition.json").isFile());
        assertTrue(new File(dir, "1.png").isFile());
    }

    @Test
    public void pageLimitClosesReaderAndReportsMetering() {
        // With maxPageCount 2, the first next (to page 2) is allowed and the second (to page 3)
        // finishes the reader.
        ActivityController<FlutterReaderContainerActivity> reader = open("ed-20240512", "maxPageCount", 2);
        tap(reader.get(), R.id.imgNext);
        assertFalse(reader.get().isFinishing());
        tap(reader.get(), R.id.imgNext);
        assertTrue(reader.get().isFinishing());
        // Drains the page events so only the close call is left to check.
        sent();
        reader.pause().stop().destroy();
        // A close caused by the limit reports isMetering true.
        assertEquals(List.of("closeReader", args("isMetering", true, "editionguid", "ed-20240512")), sent());
    }

    @Test
    public void meteringMapFromDartLetsSeenPagesAndRecordsNewOnes() {
        // Metering keys are the edition guid followed by the page number. The map marks page 1 as
        // seen, so "ed-20240512" plus "2" gives "ed-202405122", which is recorded after next.
        ActivityController<FlutterReaderContainerActivity> reader = open("ed-20240512",
                "hasMetering", true, "meteringMap", "{ed-202405121: ed-20240512}");
        tap(reader.get(), R.id.imgNext);
        assertFalse(reader.get().isFinishing());
        assertEquals("ed-20240512", MeteringSingleton.getInstance().getMeteringHashMap().get("ed-202405122"));
    }

    @Test
    public void lastSectionNamesItsPagesInBothReaders() {
        ActivityController<FlutterReaderContainerActivity> reader = open("ed-20240512");
        // Three taps on next go from page 1 to page 4. The last element is page 4's arguments.
        for (int i = 0; i < 3; i++) {
            tap(reader.get(), R.id.imgNext);
        }
        List<Object> events = sent();
        Map<?, ?> page4 = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals("4", page4.get("pageNumber"));
        assertEquals("Sport", page4.get("pageSection"));

        // The article on page 4 opens the popup at article index 3. The default of 0 makes a
        // missing extra fail.
        tap(reader.get(), R.id.reader_article);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra(PSPopupContainerActivity.EXTRA_ARTICLE_INDEX, 0));
        sent();
        // Setting up the popup sends editionArticlePageChanged with that article's section and
        // headline.
        Robolectric.buildActivity(FlutterPopupsReaderContainerActivity.class, intent).setup();
        List<Object> popup = sent();
        assertEquals("editionArticlePageChanged", popup.get(0));
        assertEquals("Sport", ((Map<?, ?>) popup.get(1)).get("pageSection"));
        assertEquals("City win the derby", ((Map<?, ?>) popup.get(1)).get("headline"));
    }

    @Test
    public void urlOpenedSendsTheOpenedUrlWithUrlmaskSet() {
        // With urlmask set, tapping the link on page 2 sends urlOpened with the link's URL and the
        // page number.
        ActivityController<FlutterReaderContainerActivity> reader = open("ed-20240512", "urlmask", "reader.example.org");
        tap(reader.get(), R.id.imgNext);
        sent();
        tap(reader.get(), R.id.reader_link);
        List<Object> opened = sent();
        assertEquals("urlOpened", opened.get(0));
        assertEquals("https://example.org/weather", ((Map<?, ?>) opened.get(1)).get("url"));
        assertEquals("2", ((Map<?, ?>) opened.get(1)).get("pageNumber"));
    }

    @Test
    public void popupRaisesTextToSpeechEvents() {
        ActivityController<FlutterReaderContainerActivity> reader = open("ed-20240512");
        tap(reader.get(), R.id.reader_article);
        List<Object> clicked = sent();
        // The article tap on page 1 ends with articleClicked, which carries the article's
        // headline.
        assertEquals("articleClicked", clicked.get(clicked.size() - 2));
        assertEquals("Harbour bridge reopens after repairs", ((Map<?, ?>) clicked.get(clicked.size() - 1)).get("headline"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FlutterPopupsReaderContainerActivity popup = Robolectric.buildActivity(FlutterPopupsReaderContainerActivity.class, intent).setup().get();
        sent();

        // The text-to-speech toggle, play and a seek to index 1 send their three events in this
        // order.
        tap(popup, R.id.textToSpeech);
        tap(popup, R.id.imgPlay);
        SeekBar seekBar = popup.findViewById(R.id.seekBar);
        // Calls the seek listener directly, as a user change.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1, true);
        assertEquals(List.of("toggleTTSDialog", args("isVisible", true), "ttsTogglePlay", args("isPlaying", true),
                "ttsReaderSeekBarChanged", args("seekBarIndex", 1)), sent());

        // Advancing the looper by two sentence durations ends playback, which sends only
        // ttsPlayCompleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * PSPopupContainerActivity.SENTENCE_MILLIS));
        assertEquals(List.of("ttsPlayCompleted", args("isCompleted", true)), sent());

        // Saving twice toggles: saveTTS, whose data holds the article id, then removeTTS.
        tap(popup, R.id.btnsave);
        tap(popup, R.id.btnsave);
        List<Object> tts = sent();
        assertEquals("saveTTS", tts.get(0));
        assertTrue(((Map<?, ?>) tts.get(1)).get("ttsData").toString().contains("\"articleId\":\"a1\""));
        assertEquals("removeTTS", tts.get(2));
    }
}
