// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// the standard codec. Values pass as the Java types it would decode to (HashMap, ArrayList,
// Integer, Long, Double, Boolean, String), so it has nothing to do.
package io.flutter.plugin.common;

public final class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {
    }
}
