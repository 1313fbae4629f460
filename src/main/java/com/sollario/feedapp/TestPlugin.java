package com.sollario.feedapp;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Opens the "TestPlugin" channel in the background messaging engine (no activity there); no
 * method is handled on it.
 */
public class TestPlugin {

    private static final String CHANNEL_NAME = "TestPlugin";

    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        // Every call is answered notImplemented at once, so the Dart side gets a
        // MissingPluginException.
        channel.setMethodCallHandler((methodCall, result) -> result.notImplemented());
    }
}
