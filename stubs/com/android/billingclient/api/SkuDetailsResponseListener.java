// Stand-in for Play Billing's SkuDetailsResponseListener (Play Billing Library 2.x-3.0, not served
// here).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails);
}
