// Stand-in for Firebase Cloud Messaging (not served here): keeps this device's registration token,
// which Firebase hands to the app's messaging service and other SDKs (Airship) read.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The current token; null before Firebase issued one. (The real call answers through a Task.) */
    public String getToken() {
        return token;
    }

    /** What Firebase does when it issues a token: keeps it, then tells the app's messaging service. */
    public void deliverNewToken(FirebaseMessagingService service, String newToken) {
        token = newToken;
        service.onNewToken(newToken);
    }
}
