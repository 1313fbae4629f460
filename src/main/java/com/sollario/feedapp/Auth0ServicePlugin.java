package com.sollario.feedapp;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Opens the "Auth0SDK" channel; no method is handled on it.
 */
public class Auth0ServicePlugin {

    private static final String CHANNEL_NAME = "Auth0SDK";

    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        // Answering notImplemented ends every call at once, and the Dart side gets a
        // MissingPluginException instead of waiting.
        channel.setMethodCallHandler((methodCall, result) -> result.notImplemented());
    }
}
