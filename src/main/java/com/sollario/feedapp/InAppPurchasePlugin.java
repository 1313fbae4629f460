package com.sollario.feedapp;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Hands the subscription SDK to Dart on the "IAP" channel. The last registered instance is kept
 * for MainActivity, which re-checks purchases when the purchase flow returns (request 52431).
 */
public class InAppPurchasePlugin implements MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "IAP";
    private static InAppPurchasePlugin instance;

    private final PluginRegistry.Registrar registrar;
    private final MethodChannel channel;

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
        throw new UnsupportedOperationException("pending: purchases");
    }

    /** Re-checks the owned purchases and tells Dart. */
    public void checkRestorePurchases() {
        throw new UnsupportedOperationException("pending: purchases");
    }
}
