// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// makes a platform view for each view Dart asks for. Creation arguments arrive already decoded.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /**
     * The codec is ignored here; Flutter keeps it for getCreateArgsCodec.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
