// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// the plugin registry interfaces used by MainActivity, Application and the plugins.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    /** What a plugin gets to register itself: the messenger, its activity (null in background) and contexts. */
    interface Registrar {
        BinaryMessenger messenger();

        Activity activity();

        Context context();

        Context activeContext();

        PlatformViewRegistry platformViewRegistry();
    }

    /** Registers plugins with a registry that has no activity (the background messaging engine). */
    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
