/*
 * Bridges the subscription SDK and Dart. One PS_SubscriptionManager, created by initialise, is the
 * shared state every other method reads, so initialise must come first. Results the SDK reports
 * asynchronously are answered from its listeners, and the Once wrapper lets the end of a check
 * trigger its follow-up a single time. checkRestorePurchases chains the subscription and
 * single-edition checks and then reports the access state that state() builds; the static instance
 * exposes that path to MainActivity.
 */
package com.sollario.feedapp;

import android.app.Activity;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Hands the subscription SDK to Dart on the "IAP" channel. The last registered instance is kept
 * for MainActivity, which re-checks purchases when the purchase flow returns (request 52431).
 * <pre>
 * initialise {platform: "google"|"amazon", licenceKey, skipLegacy, consumables: [sku]}
 *     builds PS_SubscriptionManager and runs its checks; replies the access state once they end,
 *     or once billing is not supported: {billingAvailable, subscribed, loggedIn, editions: [guid]}
 * products                      -> [{productId, guid, name, publicationName, price, type}]
 * buySubscription {sku, tag}    -> the receipt {token, orderId, packageName, productId, eGuid,
 * buyEdition {sku, tag}            productType}; error "purchase_failed" when it ends unpaid
 * restore                       -> null; the re-check ends in onTransactionsRestored
 * login {username, password}    -> true; error "login_failed" with the server's message
 * logout                        -> null
 * requestPermission {productId, editionGuid} -> bool
 * isEditionPurchased {editionGuid}           -> bool
 * </pre>
 * Into Dart: onBillingReady {user}, onBillingNotSupported {platform}, onItemRevoked (sku),
 * onTransactionsRestored (the access state). Until initialise, calls get error "not_initialised";
 * until billing is ready, buying and login get "billing_unavailable".
 */
public class InAppPurchasePlugin implements MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "IAP";
    /**
     * Overwritten on every registerWith, so it points at the plugin from the latest registration.
     */
    private static InAppPurchasePlugin instance;

    private final PluginRegistry.Registrar registrar;
    private final MethodChannel channel;
    /**
     * Null until the first initialise; each later initialise destroys it and sets a new one.
     */
    private PS_SubscriptionManager manager;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        instance = new InAppPurchasePlugin(registrar, channel);
        channel.setMethodCallHandler(instance);
    }

    /** The registered plugin, or null before registerWith. */
    public static InAppPurchasePlugin getInstance() {
        return instance;
    }

    private InAppPurchasePlugin(PluginRegistry.Registrar registrar, MethodChannel channel) {
        this.registrar = registrar;
        this.channel = channel;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // initialise is checked before the null guard because it is the call that creates the
        // manager.
        if (call.method.equals("initialise")) {
            initialise(call, result);
            return;
        }
        if (manager == null) {
            result.error("not_initialised", "initialise has not been called", null);
            return;
        }
        switch (call.method) {
            case "products":
                products(result);
                break;
            case "buySubscription":
            case "buyEdition":
                buy(call, result);
                break;
            case "restore":
                checkRestorePurchases();
                result.success(null);
                break;
            case "login":
            case "logout":
                login(call, result);
                break;
            case "requestPermission":
                String productId = call.argument("productId");
                // A missing productId is passed as an empty string; editionGuid is passed as
                // given, null included.
                result.success(manager.requestPermission(productId == null ? "" : productId, call.<String>argument("editionGuid")));
                break;
            case "isEditionPurchased":
                result.success(manager.isEditionPurchased(call.<String>argument("editionGuid")));
                break;
            default:
                result.notImplemented();
        }
    }

    private void initialise(MethodCall call, MethodChannel.Result result) {
        // destroy is called on the previous manager before a new one replaces it.
        if (manager != null) {
            manager.destroy();
        }
        Activity activity = registrar.activity();
        // Only the exact string "amazon" selects the Amazon store; any other value, or none,
        // selects Google.
        int platform = "amazon".equals(call.argument("platform")) ? PS_SubscriptionManager.AMAZON : PS_SubscriptionManager.GOOGLE;
        // The reply is wrapped in Once because two paths can trigger it, the verification listener
        // given to initialize and onBillingNotSupported; whichever comes first answers, with the
        // state read at that moment.
        final Once reply = new Once(() -> result.success(state()));
        manager = new PS_SubscriptionManager(activity, platform, activity.getPackageName(),
                Boolean.TRUE.equals(call.argument("skipLegacy")), null, new PS_Misc.BillingReadyListener() {
                    @Override
                    public void onBillingReady(String userId) {
                        channel.invokeMethod("onBillingReady", map("user", userId));
                    }

                    @Override
                    public void onBillingNotSupported(int response) {
                        channel.invokeMethod("onBillingNotSupported", map("platform", response));
                        // Unsupported billing also ends the initialise call, answering with the
                        // current state.
                        reply.onSubscriptionsVerified();
                    }
                }, call.<String>argument("licenceKey"), sku -> channel.invokeMethod("onItemRevoked", sku));
        // Each listed sku is flagged as consumable before initialize starts the checks.
        List<String> consumables = call.argument("consumables");
        if (consumables != null) {
            for (String sku : consumables) {
                manager.checkIfConsumeable(true, sku);
            }
        }
        // Starts the checks; their end, or their first failure, fires the Once reply.
        manager.initialize(reply);
    }

    private void products(MethodChannel.Result result) {
        manager.getProducts(new PS_Misc.GetProductsListener() {
            @Override
            public void onSuccess(ArrayList<PS_SubscriptionProduct> products) {
                // Each product becomes a map with the keys listed in the class comment, in the
                // SDK's list order.
                ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                for (PS_SubscriptionProduct p : products) {
                    HashMap<String, Object> m = map("productId", p.product_id);
                    m.put("guid", p.Guid);
                    m.put("name", p.Name);
                    m.put("publicationName", p.publication_name);
                    m.put("price", p.display_price);
                    m.put("type", p.item_type);
                    list.add(m);
                }
                result.success(list);
            }

            @Override
            public void onFail() {
                result.error("products_failed", "The product list could not be loaded", null);
            }
        });
    }

    private void buy(MethodCall call, MethodChannel.Result result) {
        // A null billing manager means billing is not ready, so the purchase is refused, not
        // started.
        if (manager.getBillingManager() == null) {
            result.error("billing_unavailable", "Billing is not ready", null);
            return;
        }
        // The listener captures this manager, so if initialise replaces the field during a
        // purchase, the listener still clears the manager that started it.
        final PS_SubscriptionManager m = manager;
        PS_Misc.PurchaseListener listener = new PS_Misc.PurchaseListener() {
            @Override
            public void onPurchaseSuccess(PS_PurchaseReceipt r) {
                m.clearPurchaseListener();
                HashMap<String, Object> receipt = map("token", r.token);
                receipt.put("orderId", r.orderId);
                receipt.put("packageName", r.packageName);
                receipt.put("productId", r.productId);
                receipt.put("eGuid", r.eGuid);
                // productType is sent as its enum constant name, or as null when the receipt has
                // none.
                receipt.put("productType", r.productType == null ? null : r.productType.name());
                result.success(receipt);
            }

            @Override
            public void onPurchaseFail() {
                m.clearPurchaseListener();
                result.error("purchase_failed", "The purchase did not complete", null);
            }
        };
        String sku = call.argument("sku");
        String tag = call.argument("tag");
        // Only "buySubscription" takes the subscription flow; "buyEdition", the other method
        // routed here, takes the single-purchase flow.
        if (call.method.equals("buySubscription")) {
            m.requestSubscriptionPurchase(registrar.activity(), sku, tag, listener);
        } else {
            m.requestSinglePurchase(registrar.activity(), sku, tag, listener);
        }
    }

    private void login(MethodCall call, MethodChannel.Result result) {
        PS_LoginManager login = manager.getLoginManager();
        // Both login and logout are refused while the SDK has no login manager.
        if (login == null) {
            result.error("billing_unavailable", "Billing is not ready", null);
        } else if (call.method.equals("logout")) {
            login.logout();
            result.success(null);
        } else {
            login.login(call.<String>argument("username"), call.<String>argument("password"), new PS_LoginManager.LoginListener() {
                @Override
                public void success() {
                    result.success(true);
                }

                @Override
                public void failure(String error) {
                    result.error("login_failed", error, null);
                }
            });
        }
    }

    /**
     * Re-checks the owned purchases and tells Dart (onTransactionsRestored with the access state):
     * subscriptions, then single editions, verified again with the store and the server.
     */
    public void checkRestorePurchases() {
        final PS_SubscriptionManager m = manager;
        // Does nothing before initialise or while billing is unavailable, so MainActivity can call
        // it at any time.
        if (m == null || m.getBillingManager() == null) {
            return;
        }
        // The current user is read once and reused for both verification passes.
        final String user = m.getBillingManager().getCurrentUser();
        // The nested Once wrappers order the steps: the single-edition pass starts only after the
        // subscription pass ends or fails, and Dart is told only after the second pass ends. A
        // repeated report from either pass is ignored.
        m.getSubsManager().verifyProducts(new Once(() -> m.getSingleEditionManager().verifyProducts(
                new Once(() -> channel.invokeMethod("onTransactionsRestored", state())), user, m.getProductList())),
                user, m.getProductList());
    }

    /** What the user may read now. */
    private HashMap<String, Object> state() {
        // Boolean.TRUE.equals turns a null billing availability into false.
        HashMap<String, Object> s = map("billingAvailable", Boolean.TRUE.equals(manager.isBillingAvailable()));
        s.put("subscribed", manager.doesAppUseSubscription());
        s.put("loggedIn", manager.getLoginManager() != null && manager.getLoginManager().isLoggedIn());
        Set<String> editions = manager.getPurchasedEditions();
        // The set is copied into a list so it can go over the channel; a null set becomes an empty
        // list.
        s.put("editions", editions == null ? new ArrayList<String>() : new ArrayList<>(editions));
        return s;
    }

    /**
     * Builds a one-entry map that callers then extend with put.
     */
    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    /** The SDK may report the end of a check more than once (or as a failure); this acts on the first. */
    private static class Once implements PS_Misc.SubscriptionsVerifiedListener {
        private final Runnable then;
        /**
         * Set on the first report, so later reports, verified or failed, are ignored.
         */
        private boolean done;

        Once(Runnable then) {
            this.then = then;
        }

        @Override
        public void onSubscriptionsVerified() {
            if (!done) {
                done = true;
                then.run();
            }
        }

        @Override
        public void onSubcriptionsFailed(int errorCode) {
            // A failure counts as the end of the check, so the follow-up runs even when
            // verification fails, and the error code is dropped.
            onSubscriptionsVerified();
        }
    }
}
