package com.sollario.feedapp;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Opens the "TextToSpeechSDK" channel. Each TextToSpeechView takes the channel over as its handler,
 * so this handler only answers calls made before the first such view exists.
 */
public class TextToSpeechSDKLauncher {

    private static final String CHANNEL_NAME = "TextToSpeechSDK";

    /**
     * This is public so TextToSpeechView can set its own handler on it. Each registerWith replaces
     * it.
     */
    public static MethodChannel channel;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        channel.setMethodCallHandler((methodCall, result) -> result.notImplemented());
    }
}
