/*
 * Starts a local AmemberServer whose product map links two store product ids to server product
 * ids, launches MainActivity, then sends Dart's registerPurchases call and collects the
 * onPurchaseRegistered calls the app sends back. The register helper builds one receipt per
 * product id, makes the call, and polls until the expected number of events has arrived. Each test
 * then checks both the events and the registrations the server recorded.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.standin.AmemberServer;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Amember registerPurchases registers the mapped receipts with the aMember server, one after another. */
@RunWith(RobolectricTestRunner.class)
public class AmemberJobsTest {
    private final BinaryMessenger dart = BinaryMessenger.shared();
    private final List<Object> events = new ArrayList<>();
    private AmemberServer server;

    @Before
    public void start() throws Exception {
        // Only these two store ids are mapped; any other id, such as edition.single, has no server
        // product and its receipt is expected to produce neither an event nor a registration.
        HashMap<String, String> products = new HashMap<>();
        products.put("sub.monthly", "11");
        products.put("sub.annual", "12");
        // Port 0 lets the system pick a free port; server.url() is what the app is given as its
        // endpoint.
        server = AmemberServer.start(0, products);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Discards whatever MainActivity sent while starting, so the events list later holds only
        // registration replies.
        dart.takeSent();
    }

    /** Dart's call with one receipt per store product id (tokens t0, t1, ...); collects the events into Dart. */
    private void register(int expected, String... productIds) throws Exception {
        // Receipts are keyed by their own token, so product i gets token and key "t" + i.
        HashMap<String, Object> purchases = new HashMap<>();
        for (int i = 0; i < productIds.length; i++) {
            HashMap<String, Object> r = new HashMap<>();
            r.put("token", "t" + i);
            r.put("packageName", "com.sollario.feedapp");
            r.put("productId", productIds[i]);
            purchases.put("t" + i, r);
        }
        HashMap<String, Object> args = new HashMap<>();
        args.put("url", server.url());
        args.put("key", AmemberServer.KEY);
        args.put("accessToken", "user-token");
        args.put("purchases", purchases);
        // The immediate reply is "success true" even though the registrations run later in the
        // background.
        assertEquals("success true", dart.call("Amember", "registerPurchases", args).toString());
        // The requests run in the background; wait for the expected events, then a little more for strays.
        long end = System.currentTimeMillis() + 15000;
        // quiet counts milliseconds spent with at least the expected number of events and drops
        // back to 0 on any pass with fewer. The loop therefore ends about 300 ms after the count
        // is first reached, which leaves time for stray extra events, or at the 15 s deadline.
        for (long quiet = 0; System.currentTimeMillis() < end && quiet < 300; Thread.sleep(20)) {
            // Running queued main-looper tasks lets the app's callbacks post their calls to Dart.
            shadowOf(Looper.getMainLooper()).idle();
            for (BinaryMessenger.Sent sent : dart.takeSent()) {
                // Any other outgoing call fails the test at once.
                assertEquals("Amember onPurchaseRegistered", sent.channel + " " + sent.call.method);
                events.add(sent.call.arguments);
            }
            quiet = events.size() >= expected ? quiet + 20 : 0;
        }
    }

    @Test
    public void mappedReceiptIsRegisteredAndUnmappedDropped() throws Exception {
        // Receipt t1 (edition.single) is unmapped, so only one event and one server registration
        // are expected.
        register(1, "sub.monthly", "edition.single");

        assertEquals(List.of("sub.monthly"), events);
        List<JSONObject> regs = server.registrations();
        assertEquals(1, regs.size());
        JSONObject reg = regs.get(0);
        // "11" is the server id mapped from sub.monthly; the store id, receipt token and user
        // access token are passed through as they are.
        assertEquals("11", reg.getString("product_id"));
        assertEquals("sub.monthly", reg.getString("store_product_id"));
        assertEquals("t0", reg.getString("token"));
        assertEquals("user-token", reg.getString("access_token"));
    }

    @Test
    public void chainGoesOnToNextReceiptAfterSuccess() throws Exception {
        // Because purchases is a HashMap, the order of the chain is not fixed, so events are
        // compared as a set and the size check catches duplicates.
        register(2, "sub.monthly", "sub.annual");

        assertEquals(Set.of("sub.monthly", "sub.annual"), new HashSet<>(events));
        assertEquals(2, events.size());
        assertEquals(2, server.registrations().size());
    }
}
