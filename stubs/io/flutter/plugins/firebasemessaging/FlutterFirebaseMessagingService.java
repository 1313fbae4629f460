// Stand-in for the Flutter v1 embedding's firebase_messaging plugin service (Flutter's engine and
// the Dart side don't exist here): passes a new token and each message's data into Dart on the
// plugin's channel, after registering the background plugins through the kept callback once.
package io.flutter.plugins.firebasemessaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.flutter.app.FlutterPluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {
    private static PluginRegistry.PluginRegistrantCallback pluginRegistrantCallback;
    private static boolean backgroundRegistered;

    public static void setPluginRegistrant(PluginRegistry.PluginRegistrantCallback callback) {
        pluginRegistrantCallback = callback;
    }

    @Override
    public void onNewToken(String token) {
        channel().invokeMethod("onToken", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, Object> content = new HashMap<>();
        content.put("data", message == null ? new HashMap<String, String>() : new HashMap<>(message.getData()));
        channel().invokeMethod("onMessage", content);
    }

    private MethodChannel channel() {
        if (!backgroundRegistered && pluginRegistrantCallback != null) {
            backgroundRegistered = true;
            pluginRegistrantCallback.registerWith(new FlutterPluginRegistry(null, getApplicationContext()));
        }
        return new MethodChannel(BinaryMessenger.shared(), "plugins.flutter.io/firebase_messaging");
    }
}
