// Stand-in for Play Billing's ConsumeResponseListener (Play Billing Library 2.x-3.0, not served
// here).
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
