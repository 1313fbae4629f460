// Stand-in for Urban Airship's PushManager (the Airship SDK is not served here): whether the user
// sees notifications.
package com.urbanairship.push;

public class PushManager {
    private boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }
}
