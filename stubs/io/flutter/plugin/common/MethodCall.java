// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// a method call: its name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a map; null when they are null or the key is absent. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // A JSONObject argument throws here, unlike Flutter's MethodCall, which reads it with opt.
        throw new ClassCastException("arguments are not a map: " + arguments.getClass().getName());
    }

    @Override
    public String toString() {
        return method + " " + arguments;
    }
}
