/*
 * Runs PS_HttpPoster, PS_HttpRetriever, PS_HttpRetrieverV2 and PS_UnZipper against a
 * SubscriptionServer started fresh for each test, a throwaway local HttpServer and temporary zip
 * files. Every listener appends a short string to the shared events list. The tests then poll with
 * await, which also drains the Robolectric main looper, and assert on the order and text of those
 * entries. Offline runs are simulated by clearing the shadow ConnectivityManager's active network.
 */
package com.sollario.httputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Pair;

import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.standin.SubscriptionServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The httputils calls against the stand-in server and local files. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized so that listeners can append from any thread while the test thread reads size
     * and entries.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private SubscriptionServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, selling only "sku" and knowing one account, so requests() indices
        // start at 0 in each test.
        server = SubscriptionServer.start("app").product("sku", "subscription", "1.00")
                .account("user@example.org", "pw", "2099-12-31");
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times with 25 ms between checks, about 10 seconds in all; idle() runs
        // tasks posted to the paused main looper, which Robolectric would otherwise never run, so
        // callbacks posted there could not reach events.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Puts the events that did arrive into the failure message.
        assertTrue("timed out: " + events, done.getAsBoolean());
    }

    private PS_HttpPoster.HttpPosterListener poster() {
        return new PS_HttpPoster.HttpPosterListener() {
            public void finished(String response) { events.add("finished " + response); }
            public void cancelled() { events.add("cancelled"); }
        };
    }

    private PS_HttpRetriever.HttpRetrieverListener retriever() {
        return new PS_HttpRetriever.HttpRetrieverListener() {
            // Trimmed, so the cached and live answers compared later match as text.
            public void finished(String response) { events.add("finished " + response.trim()); }
            public void cancelled() { events.add("cancelled"); }
        };
    }

    private PS_HttpRetrieverV2.HttpRetrieverListenerV2 retrieverV2() {
        return new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
            public void finished(String content) { events.add("finished " + content.trim()); }
            public void cancelled() { events.add("cancelled"); }
            public void failed(DownloaderException error) { events.add("failed " + error.error()); }
        };
    }

    private void offline() {
        // A null active network makes the code under test see no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void posterSendsJsonAndFormBodies() throws Exception {
        JSONObject json = new JSONObject().put("bundle_id", "app").put("product_id", "sku").put("purchase_token", "t1");
        List<Integer> codes = new ArrayList<>();
        PS_HttpPoster post = new PS_HttpPoster(server.url("/api/google/subscription/add"), json, poster());
        post.setResponseCodeListener(codes::add);
        post.execute();
        await(() -> events.size() == 1);
        assertEquals("finished {\"status\":\"added\"}", events.get(0));
        // The response-code listener got exactly one call, with 200.
        assertEquals("[200]", codes.toString());
        // The server logs each request as method, path and body, and the JSON body is sent as its
        // toString().
        assertEquals("POST /api/google/subscription/add " + json, server.requests().get(0));

        // An empty answer (404 for an unknown product) counts as cancelled.
        new PS_HttpPoster(server.url("/api/google/subscription/add"), new JSONObject().put("product_id", "x"), poster()).execute();
        await(() -> events.size() == 2);
        assertEquals("cancelled", events.get(1));

        new PS_HttpPoster(server.url("/get_subs2.aspx"), Arrays.asList(Pair.create("uid_1", "user@example.org"),
                Pair.create("uid_2", "pw"), Pair.create("bundle_id", "app")), poster()).execute();
        await(() -> events.size() == 3);
        // Strips the "finished " prefix before parsing the answer as JSON.
        assertEquals(200, new JSONObject(events.get(2).substring("finished ".length())).getInt("status"));
        // The form body keeps the pairs' order, joins them with "&" and URL-encodes values, so "@"
        // becomes "%40".
        assertTrue(server.requests().get(2).endsWith("uid_1=user%40example.org&uid_2=pw&bundle_id=app"));

        // The completion listener gets the cookies the response set.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers any path with the 2-byte body "ok" and one Set-Cookie header.
        http.createContext("/", x -> {
            x.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        http.start();
        post = new PS_HttpPoster("http://127.0.0.1:" + http.getAddress().getPort() + "/", json, poster());
        post.setCompletionListener((response, cookies) -> events.add(response + " " + cookies));
        post.execute();
        // Two more entries, from the completion listener and the poster listener, give 5; the
        // assert below expects the completion entry at index 3.
        await(() -> events.size() == 5);
        // Stopped only after both callbacks arrived, so the request is never cut off.
        http.stop(0);
        assertEquals("ok [session=s1; path=/]", events.get(3));
    }

    @Test
    public void retrieverCachesEachAnswerAndServesTheCopyOffline() throws Exception {
        String url = server.url("/api/google/products/bundleid/app");
        new PS_HttpRetriever(context, url, retriever()).execute();
        await(() -> events.size() == 1);
        assertTrue(events.get(0).startsWith("finished [{\"BundleID\":\"app\""));
        // A successful fetch leaves a cache file under the name generateFileName builds from the
        // URL.
        assertTrue(new File(PS_HttpRetriever.generateFileName(context, url)).isFile());

        offline();
        new PS_HttpRetriever(context, url, retriever()).execute();
        await(() -> events.size() == 2);
        assertEquals(events.get(0), events.get(1));
        // The offline call was answered from the cache file, so the server still saw only the
        // first request.
        assertEquals(1, server.requests().size());
        // The cache read let go of its file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Under /proc/self/fd, no open descriptor of this process may resolve to the cache
            // file.
            assertFalse(fd.getCanonicalPath().equals(new File(PS_HttpRetriever.generateFileName(context, url)).getCanonicalPath()));
        }

        // Offline with no copy: cancelled.
        new PS_HttpRetriever(context, url + "x", retriever()).execute();
        // url + "x" has no cache file, and offline that ends in cancelled.
        await(() -> events.size() == 3);
        assertEquals("cancelled", events.get(2));
    }

    @Test
    public void retrieverV2SharesTheCacheAndReportsOfflineAndHttpErrors() throws Exception {
        String url = server.url("/api/google/products/bundleid/app");
        PS_HttpRetrieverV2 task = new PS_HttpRetrieverV2(context, url, true, retrieverV2());
        task.execute();
        await(() -> events.size() == 1);
        assertTrue(events.get(0).startsWith("finished [{"));
        // The copy stays readable once the task has ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events.get(0), "finished " + task.getCachedCopy().trim());
        // Both retrievers build the same file name, so a V2 fetch and a V1 fetch share one cache
        // entry.
        assertEquals(PS_HttpRetriever.generateFileName(context, url), PS_HttpRetrieverV2.generateFileName(context, url));

        new PS_HttpRetrieverV2(context, server.url("/nothing"), true, retrieverV2()).execute();
        await(() -> events.size() == 3);
        // A 404 with no cached copy reports two failures: the HTTP error, then the missing cache.
        assertEquals("[failed REQUEST_404, failed BADDOWNLOAD_NOCACHE]", events.subList(1, 3).toString());

        offline();
        new PS_HttpRetrieverV2(context, url, true, retrieverV2()).execute();
        await(() -> events.size() == 5);
        // Offline with a copy, V2 first reports the missing network, then finishes with the cached
        // text; the server count stays 2, the first fetch and /nothing.
        assertEquals("failed NO_NETWORK_WITHCACHE", events.get(3));
        assertEquals(events.get(0), events.get(4));
        assertEquals(2, server.requests().size());
    }

    @Test
    public void unZipperExtractsAndRefusesEntriesOutsideTheFolder() throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        // "../evil.txt" resolves outside the out folder, into dir itself.
        zip(new File(dir, "ok.zip"), "a/b.txt", "../evil.txt");
        zip(new File(dir, "fine.zip"), "a/b.txt", "c.txt");
        File out = new File(dir, "out");

        PS_UnZipper.PS_UnZipListener listener = new PS_UnZipper.PS_UnZipListener() {
            public void setTotal(int total) { events.add("total " + total); }
            public void setCurrent(int current) { }
            public void progressBarUpdate(int progress) { }
            public void progressBarMax(int max) { }
            public void unZipError(Exception ex) { events.add("error"); }
            public void finishedSuccessfully() { events.add("done"); }
        };
        new PS_UnZipper("fine.zip", dir.getPath(), out.getPath(), listener).unzip();
        await(() -> events.contains("done"));
        // setTotal reports 2 because fine.zip holds two entries; the other progress calls are
        // ignored.
        assertEquals("[total 2, done]", events.toString());
        // Each entry's content is its own name (see zip), so the file a/b.txt holds "a/b.txt".
        assertEquals("a/b.txt", new String(Files.readAllBytes(new File(out, "a/b.txt").toPath()), StandardCharsets.UTF_8));

        events.clear();
        new PS_UnZipper("ok.zip", dir.getPath(), out.getPath(), listener).unzip();
        await(() -> events.contains("error"));
        // Waiting a little and draining the looper again gives a late "done" time to arrive, so
        // the check below holds.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("done"));
        // With out at dir/out, "../evil.txt" would land at dir/evil.txt.
        assertFalse(new File(dir, "evil.txt").exists());
    }

    /** A zip whose entries hold their own names. */
    private static void zip(File file, String... names) throws Exception {
        // Closing the stream writes the zip's central directory, without which the archive could
        // not be read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }
}
