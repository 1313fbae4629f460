// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// the application base class. Nothing of Flutter's runs at application start here.
package io.flutter.app;

import android.app.Application;

/**
 * Empty here; Flutter's class starts Flutter's initialization in onCreate.
 */
public class FlutterApplication extends Application {
}
