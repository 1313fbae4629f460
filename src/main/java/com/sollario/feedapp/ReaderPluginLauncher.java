/*
 * Connects Dart to the reader SDK for opening editions and for events coming back. Two static
 * fields are shared with the rest of the app: channel, set on registration and used by sendEvent
 * from the reader activities, and urlmask, set on every openEdition. initialise is also used by
 * AutoDownloadPluginLauncher, so both channels set the SDK up the same way. openEdition walks a
 * chain of SDK callbacks, config then publication then reader, and routes every failure into one
 * listener that answers the Flutter call.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollario.feedapp.activities.FlutterPopupsReaderContainerActivity;
import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

/**
 * The "Reader" channel: "setApiKey" {api} initialises the reader SDK; "openEdition" {pubguid,
 * editionguid, urlmask, maxPageCount, hasMetering, meteringEnabled, meteringMap} opens an edition
 * and replies once the reader is loaded or has failed. The reader activities send their events
 * back through sendEvent.
 */
public class ReaderPluginLauncher implements MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "Reader";
    /**
     * Bound to the main looper, so events posted from other threads are delivered on the main
     * thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Static so the reader activities can reach it through sendEvent; replaced on each
     * registerWith.
     */
    public static MethodChannel channel;
    /** Host of the web reader, used to build a page's url; null leaves the url out. */
    public static String urlmask;

    private final Activity activity;
    private final Context context;

    private ReaderPluginLauncher(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(new ReaderPluginLauncher(registrar.activity(), registrar.context()));
    }

    /**
     * Initialises the reader SDK with the key, hands it the app's endpoint manager and reader
     * activities, and stores the key where background downloads read it.
     */
    static ReaderManager initialise(Application application, String apiKey) {
        // The endpoint manager and both activity classes are set right after initialisation,
        // before any edition is loaded through this manager.
        ReaderManager manager = ReaderManager.initialise(application, apiKey);
        manager.setEndpointManager(new FlutterEndpointManager());
        manager.getClassManager().setReaderActivity(FlutterReaderContainerActivity.class);
        manager.getClassManager().setPopupActivity(FlutterPopupsReaderContainerActivity.class);
        // The key is stored with apply, which writes it asynchronously, under "pref_key" in the
        // "flutter_prefs" file.
        application.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE).edit().putString("pref_key", apiKey).apply();
        return manager;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "setApiKey":
                try {
                    // The returned manager is not kept here; openEdition fetches the global
                    // instance again with ReaderManager.getInstance.
                    initialise((Application) context.getApplicationContext(), methodCall.argument("api"));
                    result.success(true);
                } catch (IllegalArgumentException e) {
                    result.error("setApiKey", e.getMessage(), null);
                }
                break;
            case "openEdition":
                openEdition(methodCall, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /** Sets the page url host and the metering values, then loads as ReaderView does, by guid. */
    private void openEdition(MethodCall call, MethodChannel.Result result) {
        // A null instance means no key has been set in this process yet.
        ReaderManager manager = ReaderManager.getInstance();
        if (manager == null) {
            result.error("openEdition", "setApiKey first", null);
            return;
        }
        String editionGuid = call.argument("editionguid");
        // Overwritten on each open, with null when the argument is missing.
        urlmask = call.argument("urlmask");
        Integer maxPageCount = call.argument("maxPageCount");
        // Metering values go into UserMetering's static fields before loading starts; a missing
        // maxPageCount becomes 0, and missing flags become false.
        UserMetering.maxPageCount = maxPageCount == null ? 0 : maxPageCount;
        UserMetering.hasMetering = Boolean.TRUE.equals(call.argument("hasMetering"));
        UserMetering.meteringEnabled = Boolean.TRUE.equals(call.argument("meteringEnabled"));
        UserMetering.setHashMap(call.argument("meteringMap"));

        // Every failure below funnels into this listener, so the Flutter call is answered by
        // loaded or by whichever step fails.
        ReaderLoadListener loadListener = new ReaderLoadListener() {
            @Override
            public void loaded() {
                result.success(true);
            }

            @Override
            public void failed(ContentException e) {
                result.error("openEdition", e.getMessage(), null);
            }
        };
        manager.getContentManager().getConfig(call.argument("pubguid"), new IContentManager.IContentListener<PSConfig>() {
            @Override
            public void deliverContent(PSConfig config) {
                // The bundled defaultState.json asset is parsed into the default item state; if
                // the parser returns another type, no default state is set.
                String defaultState = FileManipUtils.loadAssetTextAsString(context, "defaultState.json");
                Object state = manager.getParserManager().parse(new ConfigItemStateParser(), defaultState, null);
                if (state instanceof PSConfigItemState) {
                    manager.getConfigManager().setDefaultConfigItemState((PSConfigItemState) state);
                }
                manager.getConfigManager().setConfig(config);
                // The publication is fetched with default content options built from the uniqueId
                // in the loaded config's reader settings.
                ContentOptions options = PSUtils.createDefaultPublicationContentOptions(config.reader.getSettings().uniqueId);
                manager.getContentManager().getPublication(options, new IContentManager.IContentListener<ReaderPublication>() {
                    @Override
                    public void deliverContent(ReaderPublication publication) {
                        // Editions are matched by exact guid, and the first match is loaded with
                        // the activity captured at registration.
                        for (ReaderEdition edition : publication.getEditions()) {
                            if (edition.getEditionGuid().equals(editionGuid)) {
                                manager.loadReader(activity, null, edition, loadListener);
                                return;
                            }
                        }
                        // When no guid matches, the call ends with an error naming the requested
                        // guid.
                        loadListener.failed(new ContentException("No edition " + editionGuid));
                    }

                    @Override
                    public void failed(ContentException e) {
                        loadListener.failed(e);
                    }
                });
            }

            @Override
            public void failed(ContentException e) {
                loadListener.failed(e);
            }
        });
    }

    /**
     * Sends an event into Dart on the main thread; from the main thread it is sent at once, so
     * events keep their order with direct calls on the channel.
     */
    public static void sendEvent(String name, Map<String, ?> data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            channel.invokeMethod(name, data);
        } else {
            // Posted events run later on the main thread, in the order they were posted.
            uiHandler.post(() -> channel.invokeMethod(name, data));
        }
    }
}
