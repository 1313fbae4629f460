// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// the codec type named by PlatformViewFactory. Messages stay Java objects here, so nothing is encoded.
package io.flutter.plugin.common;

/**
 * Empty here; Flutter's MessageCodec declares encodeMessage and decodeMessage.
 */
public interface MessageCodec<T> {
}
