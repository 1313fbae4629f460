// Stand-in for Urban Airship's Firebase bridge (the Airship SDK is not served here): hands Firebase
// tokens and messages to Airship.
package com.urbanairship.push.fcm;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public final class AirshipFirebaseIntegration {
    private AirshipFirebaseIntegration() {}

    /** Registers the current Firebase token with Airship. */
    public static void processNewToken(Context context) {
        throw new UnsupportedOperationException("pending: services");
    }

    /** Handles one Firebase message as an Airship push. */
    public static void processMessageSync(Context context, RemoteMessage message) {
        throw new UnsupportedOperationException("pending: services");
    }
}
