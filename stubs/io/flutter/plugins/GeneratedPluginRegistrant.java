// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// Flutter's tool generates this class from the Dart packages' plugins; none are generated here.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(PluginRegistry registry) {
        // Nothing to register: no generated plugins here.
    }
}
