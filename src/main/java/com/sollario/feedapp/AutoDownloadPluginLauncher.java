package com.sollario.feedapp;

import android.app.Application;

import com.sollario.reader_sdk.ReaderManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The "AutoDownload" channel of the background messaging engine: "setApiKey" initialises the
 * reader SDK and "downloadedition" downloads one edition. Also called directly by
 * NativeFirebaseMessagingService, with a null result for downloads.
 */
public class AutoDownloadPluginLauncher implements MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "AutoDownload";

    private final Application application;
    private ReaderManager readerManager;

    public AutoDownloadPluginLauncher(Application application) {
        this(application, null);
    }

    public AutoDownloadPluginLauncher(Application application, ReaderManager readerManager) {
        this.application = application;
        this.readerManager = readerManager;
    }

    /** The background registry has no activity, so the handler is built from its context. */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(new AutoDownloadPluginLauncher((Application) registrar.context().getApplicationContext()));
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        throw new UnsupportedOperationException("pending: reader");
    }
}
