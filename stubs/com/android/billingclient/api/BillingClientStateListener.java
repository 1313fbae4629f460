// Stand-in for Play Billing's BillingClientStateListener (Play Billing Library 2.x-3.0, not served
// here): the end of connecting to the store.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
