// Stand-in for Urban Airship's PushManager (the Airship SDK is not served here): whether the user
// sees notifications, the push token Airship registered and the pushes it received.
package com.urbanairship.push;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushManager {
    public volatile boolean userNotificationsEnabled;
    public volatile String registrationToken;
    /** The data of each push received, in order. */
    public final List<Map<String, String>> messages = new ArrayList<>();

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }
}
