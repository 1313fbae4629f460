// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// the registry behind FlutterActivity and the background messaging engine. Every registrar shares
// the one process-wide messenger and platform view registry; without an activity (background),
// activity() is null and activeContext() is the application context.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterPluginRegistry implements PluginRegistry {
    private final Activity activity;
    private final Context appContext;

    public FlutterPluginRegistry(Activity activity, Context appContext) {
        this.activity = activity;
        this.appContext = appContext;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        // The key is ignored here; Flutter's registry throws IllegalStateException for a key
        // already in use.
        return new Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return BinaryMessenger.shared();
            }

            @Override
            public Activity activity() {
                return activity;
            }

            @Override
            public Context context() {
                return appContext;
            }

            @Override
            public Context activeContext() {
                return activity != null ? activity : appContext;
            }

            @Override
            public PlatformViewRegistry platformViewRegistry() {
                return PlatformViewRegistry.shared();
            }
        };
    }
}
