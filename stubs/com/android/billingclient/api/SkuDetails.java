// Stand-in for Play Billing's SkuDetails (Play Billing Library 2.x-3.0, not served here): a
// store product read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    private final JSONObject mJson;

    public SkuDetails(String json) throws JSONException
    {
        mJson = new JSONObject(json);
    }

    public String getSku() { return mJson.optString("productId"); }

    /** "subs" or "inapp" (BillingClient.SkuType). */
    public String getType() { return mJson.optString("type"); }
}
