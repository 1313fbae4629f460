// Stand-in for Urban Airship's UAirship (the Airship SDK is not served here): the one instance
// takeOff makes from the app and its options.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship shared;

    public final Application application;
    public final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(Application application, AirshipConfigOptions options) {
        this.application = application;
        this.options = options;
    }

    /** Replaces any earlier instance. */
    public static void takeOff(Application application, AirshipConfigOptions options) {
        shared = new UAirship(application, options);
    }

    /** The instance of the last takeOff; null before any takeOff. */
    public static UAirship shared() {
        // Null before takeOff here; Airship's shared() throws instead.
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
