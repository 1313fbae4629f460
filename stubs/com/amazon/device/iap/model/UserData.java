// Stand-in for the Amazon In-App Purchasing SDK's UserData (the SDK is not served here): the
// signed-in store user.
package com.amazon.device.iap.model;

public class UserData
{
    private final String mUserId;

    public UserData(String userId)
    {
        mUserId = userId;
    }

    public String getUserId()
    {
        return mUserId;
    }
}
