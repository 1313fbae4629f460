// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (Play Billing Library 2.x, not
// served here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult result);
}
