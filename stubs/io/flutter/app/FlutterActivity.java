// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// an Activity that hands out plugin registrars bound to itself. It shows no Flutter view.
package io.flutter.app;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

public class FlutterActivity extends Activity implements PluginRegistry {
    private FlutterPluginRegistry registry;

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (registry == null) {
            registry = new FlutterPluginRegistry(this, getApplicationContext());
        }
        return registry.registrarFor(pluginKey);
    }
}
