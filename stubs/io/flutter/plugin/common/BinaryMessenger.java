// Stand-in for the Flutter v1 embedding (Flutter's engine and the Dart side don't exist here):
// the one process-wide messenger every channel shares. It keeps each channel's handler, lets the
// host deliver Dart's calls and read the replies, records every call the app makes into Dart in
// order, and answers those calls with what the host set as Dart's answer.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flutter's BinaryMessenger is an interface with one instance per engine; here one shared instance
 * serves every channel.
 */
public final class BinaryMessenger {
    private static final BinaryMessenger SHARED = new BinaryMessenger();

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    private final Map<String, Object> answers = new HashMap<>();
    private final List<Sent> sent = new ArrayList<>();

    private BinaryMessenger() {
    }

    public static BinaryMessenger shared() {
        return SHARED;
    }

    synchronized void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call into Dart: recorded; if Dart has an answer for it, the callback gets it on the main thread. */
    synchronized void send(String channel, MethodCall call, MethodChannel.Result callback) {
        sent.add(new Sent(channel, call));
        String key = channel + " " + call.method;
        if (callback != null && answers.containsKey(key)) {
            Object value = answers.get(key);
            new Handler(Looper.getMainLooper()).post(() -> callback.success(value));
        }
    }

    // Host side (what Dart would do).

    /** Channels that have a handler, in registration order. */
    public synchronized Set<String> channels() {
        return new java.util.LinkedHashSet<>(handlers.keySet());
    }

    /** Delivers a call from Dart; the reply fills in when the handler answers (no handler: notImplemented). */
    public Reply call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Reply reply = new Reply();
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        return reply;
    }

    /** Dart's answer to every later call of method on channel. */
    public synchronized void answer(String channel, String method, Object value) {
        answers.put(channel + " " + method, value);
    }

    /** The calls into Dart made since the last take, in order. */
    public synchronized List<Sent> takeSent() {
        List<Sent> taken = new ArrayList<>(sent);
        sent.clear();
        return taken;
    }

    /** One call the app made into Dart. */
    public static final class Sent {
        public final String channel;
        public final MethodCall call;

        Sent(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call;
        }
    }

    /** The reply a Dart call got: "success", "error", "notImplemented", or "none" while unanswered. */
    public static final class Reply implements MethodChannel.Result {
        public String kind = "none";
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            kind = "error";
            errorCode = code;
            errorMessage = message;
            value = details;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success":
                    return "success " + value;
                case "error":
                    return "error " + errorCode + ": " + errorMessage + (value == null ? "" : "\n" + value);
                default:
                    return kind;
            }
        }
    }
}
