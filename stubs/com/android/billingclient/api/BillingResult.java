// Stand-in for Play Billing's BillingResult (Play Billing Library 2.x-3.0, not served here): the
// response code of one billing call.
package com.android.billingclient.api;

public class BillingResult
{
    private final int mResponseCode;

    public BillingResult(int responseCode)
    {
        mResponseCode = responseCode;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }
}
