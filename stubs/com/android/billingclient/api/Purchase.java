// Stand-in for Play Billing's Purchase (Play Billing Library 2.x-3.0 shape, with getSku(); not
// served here): an owned purchase read from its original JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase
{
    private final String mOriginalJson;
    private final JSONObject mJson;

    /** Missing keys read as "", so getDeveloperPayload() is never null. */
    public Purchase(String originalJson) throws JSONException
    {
        mOriginalJson = originalJson;
        mJson = new JSONObject(originalJson);
    }

    public String getOrderId() { return mJson.optString("orderId"); }

    public String getPackageName() { return mJson.optString("packageName"); }

    public String getSku() { return mJson.optString("productId"); }

    public String getPurchaseToken() { return mJson.optString("purchaseToken"); }

    public String getDeveloperPayload() { return mJson.optString("developerPayload"); }

    public String getOriginalJson() { return mOriginalJson; }

    /** The owned purchases of one type, as queryPurchases answers. */
    public static class PurchasesResult
    {
        private final BillingResult mResult;
        private final List<Purchase> mPurchases;

        public PurchasesResult(BillingResult result, List<Purchase> purchases)
        {
            mResult = result;
            mPurchases = purchases;
        }

        public int getResponseCode() { return mResult.getResponseCode(); }

        public List<Purchase> getPurchasesList() { return mPurchases; }
    }
}
