/*
 * Handles Firebase push tokens and messages. Ordinary messages go to the Flutter plugin and
 * Airship. A message flagged "autodownload" that arrives while the app is in the background
 * becomes an edition download through AutoDownloadPluginLauncher. If ReaderManager has no
 * instance, the launcher is first given the API key stored in Flutter shared preferences, and the
 * download runs only when that call succeeds with true. Otherwise the launcher is built on the
 * existing ReaderManager and the download starts at once. Download messages are not passed on as
 * notifications.
 */
package com.sollario.feedapp.firebase;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;
import com.sollario.feedapp.AutoDownloadPluginLauncher;
import com.sollario.feedapp.utils.Foreground;
import com.sollario.reader_sdk.ReaderManager;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

public class NativeFirebaseMessagingService extends FlutterFirebaseMessagingService {

    private static Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = NativeFirebaseMessagingService.class.getSimpleName();
    /**
     * handleAutoDownload relies on onMessageReceived having set this first.
     */
    private AutoDownloadPluginLauncher launcher;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("Airship", "onNewToken  " + token);
        // Gives the new token to Airship after the Flutter plugin has handled it.
        AirshipFirebaseIntegration.processNewToken(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Foreground foreground = Foreground.get();
            // A null message becomes an empty map, so the checks below need no null test.
            Map<String, String> data = message == null ? new HashMap<>(0) : message.getData();

            // All three conditions must hold; a foreground app, an empty payload, or any
            // autodownload value other than "true" takes the normal notification path.
            boolean autoDownload = foreground.isBackground() && !data.isEmpty() && "true".equals(data.get("autodownload"));
            if (autoDownload) {
                if (ReaderManager.getInstance() == null) {
                    MethodChannel.Result result = new MethodChannel.Result() {
                        @Override
                        public void success(@Nullable Object o) {
                            // Only a true reply starts the download; any other value leaves it
                            // undone.
                            if ((Boolean) o) {
                                handleAutoDownload(data);
                            }
                        }

                        @Override
                        public void error(@NonNull String s, @Nullable String s1, @Nullable Object o) {
                            Log.e(TAG, "errorCode: " + s + ", message: " + s1, (Exception) o);
                        }

                        @Override
                        public void notImplemented() {

                        }
                    };
                    Application application = getApplication();
                    // The key is read from "pref_key" in the "flutter_prefs" file, and an empty
                    // string is sent when it is absent.
                    SharedPreferences preferences = getSharedPreferences("flutter_prefs", MODE_PRIVATE);
                    String api = preferences.getString("pref_key", "");
                    HashMap<String, String> map = new HashMap<>(1);
                    map.put("api", api);
                    launcher = new AutoDownloadPluginLauncher(application);
                    final MethodCall call = new MethodCall("setApiKey", map);
                    launcher.onMethodCall(call, result);
                    // the download starts from the result callback once the api key is set, and
                    // the message is not passed on as a notification
                    return;
                } else {
                    Application application = getApplication();
                    launcher = new AutoDownloadPluginLauncher(application, ReaderManager.getInstance());
                    autoDownload = true;
                }
            }

            if (autoDownload) {
                handleAutoDownload(data);
            } else {
                // The Flutter plugin handles the message first, then Airship.
                super.onMessageReceived(message);
                Log.e("Airship", "onMessageReceived " + message);
                AirshipFirebaseIntegration.processMessageSync(getApplicationContext(), message);
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failing message is dropped without
            // stopping the service.
            e.printStackTrace();
        }
    }

    private void handleAutoDownload(@NonNull Map<String, String> data) {
        try {
            String autodownload = data.get("autodownload");
            String pubguid = data.get("pubguid");
            String edguid = data.get("editionguid");
            // Both guids are required; if either is missing, only a log line is written and
            // nothing is downloaded.
            if (TextUtils.isEmpty(pubguid) || TextUtils.isEmpty(edguid)) {
                Log.e(TAG, "onMessageReceived: autodownload=" + autodownload + ", pubguid=" + pubguid + ", edguid=" + edguid);
            } else {
                HashMap<String, String> args = new HashMap<>();
                args.put("pubguid", pubguid);
                args.put("editionguid", edguid);
                final MethodCall call = new MethodCall("downloadedition", args);
                // A null result is passed, so this call gets no success or error reply.
                launcher.onMethodCall(call, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
