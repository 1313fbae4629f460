package com.sollario.feedapp;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The "Amember" channel: registers the purchases Dart holds with aMember through
 * FlutteraMemberService.
 */
public class AmemberServicePlugin implements MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "Amember";

    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(new AmemberServicePlugin());
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        throw new UnsupportedOperationException("pending: amember");
    }
}
