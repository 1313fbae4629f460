// Stand-in for the consent SDK's logger (the vendor SDK is not served here): a = debug, c = warning,
// e = error, all written to the Android log.
package com.lansano.otpublisherssdk.Logger;

import android.util.Log;

public final class OTLogger {
    private OTLogger() {}

    public static void a(String tag, String message) {
        Log.d(tag, message);
    }

    public static void c(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
