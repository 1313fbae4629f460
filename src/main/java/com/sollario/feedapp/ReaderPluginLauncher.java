package com.sollario.feedapp;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

/**
 * The "Reader" channel: Dart opens editions through it, and the reader activities send their
 * events back through sendEvent.
 */
public class ReaderPluginLauncher implements MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "Reader";
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static MethodChannel channel;
    /** Host of the web reader, used to build a page's url; null leaves the url out. */
    public static String urlmask;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(new ReaderPluginLauncher());
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        throw new UnsupportedOperationException("pending: reader");
    }

    /**
     * Sends an event into Dart on the main thread; from the main thread it is sent at once, so
     * events keep their order with direct calls on the channel.
     */
    public static void sendEvent(String name, Map<String, ?> data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            channel.invokeMethod(name, data);
        } else {
            uiHandler.post(() -> channel.invokeMethod(name, data));
        }
    }
}
