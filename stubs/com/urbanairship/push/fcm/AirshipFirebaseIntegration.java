// Stand-in for Urban Airship's Firebase bridge (the Airship SDK is not served here): hands Firebase
// tokens and messages to Airship. Before takeOff there is no Airship to hand them to: they are
// dropped with a log line.
package com.urbanairship.push.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.UAirship;

import java.util.HashMap;

public final class AirshipFirebaseIntegration {
    private AirshipFirebaseIntegration() {}

    /** Registers the current Firebase token with Airship. */
    public static void processNewToken(Context context) {
        UAirship airship = UAirship.shared();
        String token = FirebaseMessaging.getInstance().getToken();
        if (airship == null) {
            Log.w("Airship", "not taken off, token dropped: " + token);
            return;
        }
        airship.getPushManager().registrationToken = token;
        Log.i("Airship", "token " + token);
    }

    /** Handles one Firebase message as an Airship push. */
    public static void processMessageSync(Context context, RemoteMessage message) {
        UAirship airship = UAirship.shared();
        if (airship == null) {
            Log.w("Airship", "not taken off, push dropped: " + message);
            return;
        }
        synchronized (airship.getPushManager().messages) {
            airship.getPushManager().messages.add(new HashMap<>(message.getData()));
        }
        Log.i("Airship", "push " + message);
    }
}
