// Stand-in for the Amazon In-App Purchasing SDK's PurchaseResponse (the SDK is not served here):
// the outcome of one purchase; the receipt is null unless it succeeded.
package com.amazon.device.iap.model;

public class PurchaseResponse
{
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED }

    private final RequestStatus mStatus;
    private final UserData mUserData;
    private final Receipt mReceipt;

    public PurchaseResponse(RequestStatus status, UserData userData, Receipt receipt)
    {
        mStatus = status;
        mUserData = userData;
        mReceipt = receipt;
    }

    public RequestStatus getRequestStatus() { return mStatus; }

    public UserData getUserData() { return mUserData; }

    public Receipt getReceipt() { return mReceipt; }

    @Override
    public String toString()
    {
        return "PurchaseResponse status: " + mStatus + ", receipt: " + mReceipt;
    }
}
