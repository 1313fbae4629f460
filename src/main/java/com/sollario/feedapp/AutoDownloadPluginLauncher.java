/*
 * Lets the background engine set up the reader SDK and download editions without an activity. The
 * ReaderManager field is the shared state: setApiKey fills it through
 * ReaderPluginLauncher.initialise, and download refuses to run while it is null, unless a manager
 * was passed to the two-argument constructor. Download outcomes arrive through an SDK listener and
 * are only logged when there is no result to answer.
 */
package com.sollario.feedapp;

import android.app.Application;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The "AutoDownload" channel of the background messaging engine: "setApiKey" {api} initialises the
 * reader SDK and "downloadedition" {pubguid, editionguid} downloads one edition into the app's
 * files. Also called directly by NativeFirebaseMessagingService, with a null result for downloads.
 */
public class AutoDownloadPluginLauncher implements MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "AutoDownload";
    private static final String TAG = "AutoDownload";

    private final Application application;
    /**
     * Not final because setApiKey replaces it with the newly initialised manager on every call.
     */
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
        // The handler is built from the application context, cast to Application.
        channel.setMethodCallHandler(new AutoDownloadPluginLauncher((Application) registrar.context().getApplicationContext()));
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "setApiKey":
                try {
                    // Only IllegalArgumentException from initialisation becomes a channel error;
                    // when it is thrown the assignment never happens, so the field keeps its
                    // earlier value.
                    readerManager = ReaderPluginLauncher.initialise(application, methodCall.argument("api"));
                    result.success(true);
                } catch (IllegalArgumentException e) {
                    result.error("setApiKey", e.getMessage(), e);
                }
                break;
            case "downloadedition":
                download(methodCall.argument("pubguid"), methodCall.argument("editionguid"), result);
                break;
            default:
                // Direct callers may pass a null result, and then unknown methods are ignored
                // without a reply.
                if (result != null) {
                    result.notImplemented();
                }
        }
    }

    /** Replies with the edition guid once downloaded; with a null result it only logs. */
    private void download(String pubguid, String editionguid, MethodChannel.Result result) {
        // Guards downloads requested before any key was set; the call ends here with a log line
        // and, when a result exists, an error reply.
        if (readerManager == null) {
            Log.e(TAG, "downloadedition before setApiKey");
            if (result != null) {
                result.error("downloadedition", "setApiKey first", null);
            }
            return;
        }
        // Both listener callbacks use the captured result, so a Flutter call waits for whichever
        // callback the SDK invokes.
        readerManager.downloadEdition(pubguid, editionguid, new IContentManager.IContentListener<ReaderEdition>() {
            @Override
            public void deliverContent(ReaderEdition edition) {
                Log.i(TAG, "downloaded " + edition.getEditionGuid() + " to " + edition.getLocalDir());
                if (result != null) {
                    result.success(edition.getEditionGuid());
                }
            }

            @Override
            public void failed(ContentException e) {
                Log.e(TAG, "download of " + editionguid + " failed: " + e.getMessage());
                if (result != null) {
                    result.error("downloadedition", e.getMessage(), e);
                }
            }
        });
    }
}
