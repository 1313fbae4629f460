/*
 * Turns a Dart "registerPurchases" call into PS_PurchaseReceipt objects keyed by the Dart map's
 * keys, builds the subscription module config from url and key, and hands both, with the access
 * token, to FlutteraMemberService. The stored channel links the two directions: the call is
 * answered at once, and each productId the service reports later goes back to Dart on that same
 * channel.
 */
package com.sollario.feedapp;

import android.content.Context;

import com.sollario.feedapp.subscriptions.FlutteraMemberService;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * The "Amember" channel: registers the purchases Dart holds with aMember through
 * FlutteraMemberService.
 * <pre>
 * registerPurchases {url, key, accessToken, purchases: {id: {token, orderId, packageName, productId, eGuid}}}
 *   replies true at once; each registered receipt comes back as onPurchaseRegistered(productId)
 * </pre>
 */
public class AmemberServicePlugin implements MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "Amember";

    private final Context context;
    private final MethodChannel channel;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(new AmemberServicePlugin(registrar.context(), channel));
    }

    private AmemberServicePlugin(Context context, MethodChannel channel) {
        this.context = context;
        this.channel = channel;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Any other method name gets notImplemented, and nothing is registered.
        if (!"registerPurchases".equals(methodCall.method)) {
            result.notImplemented();
            return;
        }
        HashMap<String, PS_PurchaseReceipt> purchases = new HashMap<>();
        Map<?, ?> given = methodCall.argument("purchases");
        // A missing "purchases" argument leaves the map empty, so the service still starts, with
        // no receipts.
        if (given != null) {
            for (Map.Entry<?, ?> entry : given.entrySet()) {
                // Each value must be a map whose fields are strings; another type makes a cast
                // throw before any reply is sent. Keys pass through String.valueOf, so a numeric
                // key 7 becomes "7".
                Map<?, ?> r = (Map<?, ?>) entry.getValue();
                purchases.put(String.valueOf(entry.getKey()), new PS_PurchaseReceipt((String) r.get("token"),
                        (String) r.get("orderId"), (String) r.get("packageName"), (String) r.get("productId"),
                        (String) r.get("eGuid")));
            }
        }
        AppConfig_SubscriptionModule config = new AppConfig_SubscriptionModule(
                methodCall.<String>argument("url"), methodCall.<String>argument("key"));
        new FlutteraMemberService(context, config, null).obtainPurchasesToRegister(
                methodCall.<String>argument("accessToken"), purchases,
                productId -> channel.invokeMethod("onPurchaseRegistered", productId));
        result.success(true);
    }
}
