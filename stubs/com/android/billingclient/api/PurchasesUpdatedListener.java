// Stand-in for Play Billing's PurchasesUpdatedListener (Play Billing Library 2.x-3.0, not served
// here): the end of a purchase flow; purchases is null unless the result is OK.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
