// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// the process-wide registry of platform view factories by view type; the host creates views from it
// as Dart would.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PlatformViewRegistry {
    private static final PlatformViewRegistry SHARED = new PlatformViewRegistry();

    private final Map<String, PlatformViewFactory> factories = new LinkedHashMap<>();

    private PlatformViewRegistry() {
    }

    public static PlatformViewRegistry shared() {
        return SHARED;
    }

    /** True when the view type was not registered before (a later factory replaces it). */
    public synchronized boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        // This replaces a registered factory, unlike Flutter's registry, which keeps the first and
        // returns false.
        return factories.put(viewTypeId, factory) == null;
    }

    // Host side (what Dart would do).

    public synchronized Set<String> types() {
        return new java.util.LinkedHashSet<>(factories.keySet());
    }

    /** Creates a view of a registered type with its creation arguments. */
    public PlatformView create(String viewTypeId, Context context, int viewId, Object args) {
        PlatformViewFactory factory;
        synchronized (this) {
            factory = factories.get(viewTypeId);
        }
        if (factory == null) {
            throw new IllegalArgumentException("no platform view factory for " + viewTypeId);
        }
        return factory.create(context, viewId, args);
    }
}
