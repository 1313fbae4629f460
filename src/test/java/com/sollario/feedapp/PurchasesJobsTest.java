/*
 * Each test starts a local SubscriptionServer with one subscription product, one consumable
 * product and two accounts, points the SDK's API and login URLs at it, builds MainActivity, and
 * drops whatever was already sent to Dart. Tests then call "IAP" methods through call(), which
 * waits on the main looper until the reply arrives. The checks read four things: the reply, the
 * server's request log through count and singles, the purchases the billing client owns, and the
 * events sent to Dart. Some tests call API_Helper, PS_IAPSubManager or PS_SubsDataSource directly
 * to reach paths the channel does not expose.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.googlebilling.PurchaseListeners;
import com.sollario.standin.SubscriptionServer;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;
import com.sollario.utilities.DeviceUtils;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Purchases and access through the "IAP" channel, against the stand-in stores and server. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesJobsTest {
    static final String PUB = SubscriptionServer.PUBLICATION_GUID;
    static final String SUB = "com.example.sub.monthly";
    static final String EDITION = "com.example.edition.single";
    /**
     * An edition guid that the reader account holds as an edition credit. It is also the tag for
     * single-edition purchases.
     */
    static final String CREDIT = "0b7e4c2d-5a61-4f3e-8d2c-9e1a7b6f3c55";

    /**
     * A shared instance, so setUp must drain what earlier activity sent before a test reads
     * sent().
     */
    private final BinaryMessenger dart = BinaryMessenger.shared();
    private SubscriptionServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server and URLs are set before MainActivity is built, so whatever the activity sends
        // at start reaches this server.
        server = server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart.takeSent();
    }

    private static SubscriptionServer server() throws Exception {
        // One account has a current subscription plus the edition credit. The other's expiry is
        // long past, which makes its login answer "Subscription Expired".
        SubscriptionServer s = SubscriptionServer.start("com.sollario.feedapp")
                .product(SUB, "subscription", "4.99").product(EDITION, "consumable", "0.99")
                .account("reader@example.org", "secret", "2099-12-31", CREDIT)
                .account("lapsed@example.org", "secret", "2001-01-01").stockStores();
        point(s);
        return s;
    }

    private static void point(SubscriptionServer s) {
        // Production and staging URLs get the same address, so either setting reaches this server.
        // These are static fields, so they keep their values until something reassigns them.
        API_Helper.API_URL = API_Helper.STAGE_API_URL = s.url("/api");
        PS_LoginPoster.URL = s.url("/get_subs2.aspx");
    }

    /**
     * Polls up to 400 times, first idling the main looper so posted callbacks run, then sleeping
     * 25 ms so background requests can progress. That waits about 10 seconds before failing.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /**
     * Arguments come as alternating keys and values, so an odd count throws
     * ArrayIndexOutOfBoundsException. For example, call("products") sends an empty map.
     */
    private BinaryMessenger.Reply call(String method, Object... keysAndValues) throws InterruptedException {
        HashMap<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        BinaryMessenger.Reply reply = dart.call("IAP", method, args);
        // A reply whose kind is still "none" has not been answered yet.
        await(() -> !reply.kind.equals("none"));
        return reply;
    }

    /**
     * Returns the state map that later tests read for billingAvailable, subscribed and loggedIn.
     */
    private Map<?, ?> initialise(String platform, boolean skipLegacy) throws InterruptedException {
        BinaryMessenger.Reply reply = call("initialise", "platform", platform, "licenceKey", "key", "skipLegacy", skipLegacy);
        assertEquals("success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    private boolean allowed(String productId, String editionGuid) throws InterruptedException {
        // A reply value that is not a Boolean throws ClassCastException, and a null value throws
        // NullPointerException on unboxing.
        return (Boolean) call("requestPermission", "productId", productId, "editionGuid", editionGuid).value;
    }

    /**
     * Draining means each call returns only the events sent since the previous call.
     */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (BinaryMessenger.Sent s : dart.takeSent()) {
            sent.add(s.toString());
        }
        return sent;
    }

    private long count(String request) {
        // Matches on a prefix of the logged line, so a request can be matched on its path plus the
        // start of its body, as in the subscription/add check below.
        return server.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    /** Single purchases the server registered under this edition guid. */
    private long singles(String editionGuid) {
        // The request must match both the POST path and the purchase_guid inside its JSON body.
        return server.requests().stream().filter(r -> r.startsWith("POST /api/google/singlepayment ")
                && r.contains("\"purchase_guid\":\"" + editionGuid + "\"")).count();
    }

    /**
     * Builds a new client on every call, so the count reflects the purchases the billing store
     * holds for that sku type at that moment.
     */
    private static int owned(String skuType) {
        return BillingClient.newBuilder(org.robolectric.RuntimeEnvironment.getApplication()).build()
                .queryPurchases(skuType).getPurchasesList().size();
    }

    @Test
    public void googleInitialiseListsProductsAndAnUnpaidPurchaseFails() throws Exception {
        // Before initialise has run, products answers with an error.
        assertEquals("error", call("products").kind);
        Map<?, ?> state = initialise("google", false);
        assertEquals(true, state.get("billingAvailable"));
        assertEquals(false, state.get("subscribed"));
        // The licence stand-in refuses, with no user: the SDK goes on with its default user.
        assertEquals("[IAP onBillingReady {user=GOOGLE_PLAY_DEFAULT_USER}]", sent().toString());
        // Each startup request is sent exactly once.
        assertEquals(1, count("GET /api/google/products/bundleid/com.sollario.feedapp"));
        // The single-purchase lookup carries the default user id, encoded, in its path.
        assertEquals(1, count("GET /api/google/singlepayment/userid/R09PR0xFX1BMQVlfREVGQVVMVF9VU0VS/package/com.sollario.feedapp"));

        // The products come back in server order: the subscription first, then the consumable.
        List<?> products = (List<?>) call("products").value;
        assertEquals(2, products.size());
        Map<?, ?> sub = (Map<?, ?>) products.get(0);
        assertEquals(SUB, sub.get("productId"));
        assertEquals("subscription", sub.get("type"));
        assertEquals("4.99", sub.get("price"));
        assertEquals("consumable", ((Map<?, ?>) products.get(1)).get("type"));

        // With no purchase result prepared, the purchase fails. Nothing is registered with the
        // server and no access is granted.
        BinaryMessenger.Reply buy = call("buySubscription", "sku", SUB, "tag", PUB);
        assertEquals("purchase_failed", buy.errorCode);
        assertEquals(0, count("POST /api/google/subscription/add"));
        assertFalse(allowed(PUB, ""));
    }

    @Test
    public void paidGooglePurchasesReachDartAsReceiptsAndAreRegistered() throws Exception {
        initialise("google", true);
        // Makes the next purchase flow answer OK.
        BillingClient.standInNextPurchase(BillingClient.BillingResponseCode.OK);
        Map<?, ?> receipt = (Map<?, ?>) call("buySubscription", "sku", SUB, "tag", PUB).value;
        assertEquals(SUB, receipt.get("productId"));
        assertEquals("Subscription", receipt.get("productType"));
        assertEquals("com.sollario.feedapp", receipt.get("packageName"));
        // The registration body carries the bundle id, the default user, the product and the
        // receipt's own token.
        assertEquals(1, count("POST /api/google/subscription/add {\"bundle_id\":\"com.sollario.feedapp\",\"user_id\":\"GOOGLE_PLAY_DEFAULT_USER\",\"product_id\":\"" + SUB + "\",\"purchase_token\":\"" + receipt.get("token")));
        // The purchase flow's return (52431) re-checks the store: the owned subscription keeps its
        // tag, so it opens its publication and no other.
        sent();
        shadowOf(main).callOnActivityResult(52431, 0, null);
        List<String> restored = new ArrayList<>();
        // addAll returns true once anything has arrived, so the wait ends at the first batch.
        await(() -> restored.addAll(sent()));
        assertTrue(restored.get(0).startsWith("IAP onTransactionsRestored {"));
        assertTrue(restored.get(0).contains("subscribed=true"));
        assertTrue(allowed(PUB, ""));
        // Access follows the purchase tag, so an untagged publication stays closed.
        assertFalse(allowed("another-publication", ""));

        BillingClient.standInNextPurchase(BillingClient.BillingResponseCode.OK);
        receipt = (Map<?, ?>) call("buyEdition", "sku", EDITION, "tag", CREDIT).value;
        assertEquals("SinglePurchase", receipt.get("productType"));
        assertEquals(CREDIT, receipt.get("eGuid"));
        // The single is registered exactly once, under its tag as purchase_guid.
        assertEquals(1, singles(CREDIT));
        assertEquals(true, call("isEditionPurchased", "editionGuid", CREDIT).value);
        // Registered, then consumed: the store holds only the subscription.
        await(() -> owned(BillingClient.SkuType.INAPP) == 0);
        // Only the consumable is consumed. The subscription stays owned.
        assertEquals(1, owned(BillingClient.SkuType.SUBS));
    }

    @Test
    public void aSingleEditionWhoseRegistrationFailedIsRegisteredAndConsumedAtTheNextStart() throws Exception {
        initialise("google", true);
        // Nothing listens on port 1, so registration fails. The purchase still succeeds and the
        // consumable stays unconsumed.
        API_Helper.API_URL = API_Helper.STAGE_API_URL = "http://127.0.0.1:1/api";
        BillingClient.standInNextPurchase(BillingClient.BillingResponseCode.OK);
        assertEquals("success", call("buyEdition", "sku", EDITION, "tag", CREDIT).kind);
        assertEquals(1, owned(BillingClient.SkuType.INAPP));

        // With the URLs restored, the next initialise registers the pending single once and then
        // consumes it.
        point(server);
        initialise("google", true);
        assertEquals(1, singles(CREDIT));
        await(() -> owned(BillingClient.SkuType.INAPP) == 0);
    }

    @Test
    public void singlesAreLookedUpForAnyUserId() throws Exception {
        // Its Base64 holds a '/' and is long enough for a wrapping encoder to break it.
        String user = "user~?" + "x".repeat(60);
        // Records the callbacks in order, so each await can wait for the step before it.
        List<String> got = new ArrayList<>();
        // Registers a single for this user, then reads it back. The lookup must find it under the
        // user's encoded id.
        API_Helper.addGoogleSinglePurchase(main, "com.sollario.feedapp", user, EDITION, "t1", CREDIT, "o1", new PS_Misc.APIFinishedListener() {
            public void finished() { got.add("added"); }
            public void failed() { got.add("failed"); }
        });
        // Waiting here makes sure the lookup starts only after registration has finished.
        await(() -> got.size() == 1);
        API_Helper.getSinglePurchase(main, user, 0, "com.sollario.feedapp", new PS_Misc.GetSinglePurchasesListener() {
            public void onSuccess(ArrayList<PS_EditionPurchase> found) { got.add(found.get(0).editionGuid); }
            public void onFail() { got.add("failed"); }
        });
        await(() -> got.size() == 2);
        assertEquals("[added, " + CREDIT + "]", got.toString());
    }

    @Test
    public void googleChecksEndWithAnUndetailedProductOrAnUnverifiedLocalSingle() throws Exception {
        // An owned product the store gives no details for.
        Purchase owned = new Purchase("{\"productId\":\"" + SUB + "\",\"purchaseToken\":\"t\"}");
        // The store reports one owned purchase of SUB but returns no product details for it.
        GoogleBillingManager store = new GoogleBillingManager() {
            public HashMap<String, Purchase> getPurchases(String sku) { return new HashMap<>(Collections.singletonMap("t", owned)); }
            public void queryProducts(ArrayList<String> skus, PurchaseListeners.QueryInventoryFinishedListener l) { l.onQueryInventoryFinished(0, new ArrayList<>()); }
        };
        PS_SubscriptionProduct product = new PS_SubscriptionProduct();
        product.product_id = SUB;
        List<String> got = new ArrayList<>();
        // No await follows, so verifyProducts must call its listener before it returns, and it
        // must report verified, not failed.
        new PS_IAPSubManager(new PS_SubsDataSource(main, "u"), main, 0, store).verifyProducts(new PS_Misc.SubscriptionsVerifiedListener() {
            public void onSubscriptionsVerified() { got.add("verified"); }
            public void onSubcriptionsFailed(int code) { got.add("failed"); }
        }, "u", new ArrayList<>(Collections.singletonList(product)));
        assertEquals("[verified]", got.toString());

        // A local single row with no matching server record. Initialise still reports not
        // subscribed and makes exactly one singlepayment lookup.
        new PS_SubsDataSource(main, "GOOGLE_PLAY_DEFAULT_USER").createSingleEdition(EDITION, CREDIT, "GOOGLE_PLAY_DEFAULT_USER", "t2");
        assertEquals(false, initialise("google", true).get("subscribed"));
        assertEquals(1, count("GET /api/google/singlepayment/userid/"));
    }

    @Test
    public void loginGrantsTheServersSubscriptionAndCreditsInAccessOrder() throws Exception {
        initialise("google", true);
        // A wrong password fails with the server's message.
        BinaryMessenger.Reply wrong = call("login", "username", "reader@example.org", "password", "nope");
        assertEquals("login_failed", wrong.errorCode);
        assertEquals("Invalid username or password", wrong.errorMessage);
        assertEquals("Subscription Expired", call("login", "username", "lapsed@example.org", "password", "secret").errorMessage);
        // Neither failed login grants the publication or the credit.
        assertFalse(allowed(PUB, CREDIT));

        assertEquals(true, call("login", "username", "reader@example.org", "password", "secret").value);
        // The login posts the credentials form-encoded with the bundle id and the device udid, as
        // the last logged request.
        assertTrue(server.requests().get(server.requests().size() - 1).endsWith(
                "uid_1=reader%40example.org&uid_2=secret&bundle_id=com.sollario.feedapp&udid=" + DeviceUtils.getUdid(main)));
        // Publication ids are compared lower-cased; edition credits match the edition guid only.
        assertTrue(allowed(PUB.toUpperCase(), ""));
        // Without a credit, another publication is refused. With the credit it is allowed, because
        // the credit matches the edition guid.
        assertFalse(allowed("another-publication", ""));
        assertTrue(allowed("another-publication", CREDIT));
        // The credit guid does not act as a publication id.
        assertFalse(allowed(CREDIT, "another-edition"));
        assertEquals(true, call("isEditionPurchased", "editionGuid", CREDIT).value);

        // A saved login is checked again at the next start.
        assertEquals(true, initialise("google", true).get("loggedIn"));
        // Two posts with these credentials: one from the login and one from the restart.
        assertEquals(2, count("POST /get_subs2.aspx?bundle_id=com.sollario.feedapp uid_1=reader%40example.org&uid_2=secret"));
        assertTrue(allowed(PUB, ""));
        // Logout removes the access the login granted.
        call("logout");
        assertFalse(allowed(PUB, ""));
    }

    @Test
    public void legacyCheckGrantsTheDevicesSubscriptionOrIsNotAskedAgain() throws Exception {
        // The legacy lookup path for this bundle and device udid.
        String legacy = "GET /api/legacy/bundleid/com.sollario.feedapp/deviceid/" + DeviceUtils.getUdid(main);
        initialise("google", true);
        // With skipLegacy set, no legacy request is sent.
        assertEquals(0, count(legacy));

        // Once the server knows this device, a legacy check grants the subscription.
        server.legacy(DeviceUtils.getUdid(main));
        initialise("google", false);
        assertTrue(allowed(PUB, ""));

        // A fresh server has no legacy record. The first check there refuses and stores
        // legacy_flag false, so the next initialise sends no request and the new server's log
        // holds just one.
        server = server();
        initialise("google", false);
        assertFalse(allowed(PUB, ""));
        assertFalse(main.getPreferences(Context.MODE_PRIVATE).getBoolean("legacy_flag", true));
        initialise("google", false);
        assertEquals(1, count(legacy));
    }

    @Test
    public void amazonSubscriptionIsVerifiedStoredAndReverifiedAtTheNextStart() throws Exception {
        initialise("amazon", true);
        // On Amazon, billing-ready reports the purchasing service's user id.
        assertEquals("[IAP onBillingReady {user=" + PurchasingService.STANDIN_USER_ID + "}]", sent().toString());
        // With no purchase result prepared, the Amazon purchase fails.
        assertEquals("purchase_failed", call("buySubscription", "sku", SUB, "tag", "").errorCode);

        PurchasingService.standInNextPurchase(PurchaseResponse.RequestStatus.SUCCESSFUL);
        Map<?, ?> receipt = (Map<?, ?>) call("buySubscription", "sku", SUB, "tag", "").value;
        assertEquals("Subscription", receipt.get("productType"));
        assertTrue(allowed(PUB, ""));
        // The row is read back under the Amazon user, keyed by publication. The receipt token is
        // stored in google_token.
        PS_SubsDataSource rows = new PS_SubsDataSource(main, PurchasingService.STANDIN_USER_ID);
        PS_SubscriptionPurchase row = rows.getSubscriptions().get(PUB);
        assertEquals(receipt.get("token"), row.google_token);
        assertEquals(SubscriptionServer.PUBLICATION_NAME, row.publication_name);
        // Releases the data source before initialise opens its own.
        rows.destroy();

        // The count is taken before the restart, so re-verification shows up as an increase.
        long verified = count("POST /api/amazon/subscription");
        assertEquals(true, initialise("amazon", true).get("subscribed"));
        assertTrue(count("POST /api/amazon/subscription") > verified);

        // A server that no longer knows the product drops the stored row and the access.
        server = SubscriptionServer.start("com.sollario.feedapp");
        // Points the SDK at a server with no products or accounts.
        point(server);
        initialise("amazon", true);
        assertFalse(allowed(PUB, ""));
        rows = new PS_SubsDataSource(main, PurchasingService.STANDIN_USER_ID);
        assertNull(rows.getSubscriptions().get(PUB));
        rows.destroy();
    }

    @Test
    public void dataSourceKeepsEachUsersRowsAndRefusesIncompleteOnes() {
        // Rows are kept per user.
        PS_SubsDataSource a = new PS_SubsDataSource(main, "a");
        a.createSubscription(SUB, "token-a", PUB, "name", "a", "2099-12-31");
        // A subscription with a null publication name is refused and returns null.
        assertNull(a.createSubscription(SUB, "token-x", PUB, null, "a", "2099-12-31"));
        PS_SubsDataSource b = new PS_SubsDataSource(main, "b");
        b.createSubscription(SUB, "token-b", "other-pub", "name", "b", "2099-12-31");
        assertEquals("[" + PUB + "]", a.getSubscriptions().keySet().toString());
        // getAllSubscriptionsMapAnyUser sees both users' rows, 2 in all.
        assertEquals(2, b.getAllSubscriptionsMapAnyUser().size());
        a.createSingleEdition(EDITION, CREDIT, "a", "token-s");
        // Singles are keyed by purchase token.
        assertEquals(CREDIT, a.getSingles().get("token-s").edition_guid);

        // Deleting a's token leaves b's row in place.
        a.deleteSubscriptionByToken("token-a");
        assertTrue(a.getSubscriptions().isEmpty());
        assertEquals(1, b.getSubscriptions().size());
        a.destroy();
        b.destroy();
    }
}
