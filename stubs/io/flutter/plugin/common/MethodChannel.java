// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// a named channel on the messenger. Calls from Dart reach the handler; calls into Dart are
// recorded by the messenger and never fail when no Dart side answers.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** The callback hears Dart's answer, if Dart gives one (see BinaryMessenger.answer). */
    public void invokeMethod(String method, Object arguments, Result callback) {
        // A callback with no answer set never hears back, unlike Flutter, which calls
        // notImplemented when Dart has no handler.
        messenger.send(name, new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** A reply to a method call; parameters stay unannotated for the Kotlin overrides. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
