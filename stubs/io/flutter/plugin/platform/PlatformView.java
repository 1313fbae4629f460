// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// a native view shown inside the Flutter UI. getView stays unannotated for the Kotlin overrides.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
