// Stand-in for Play Billing's AcknowledgePurchaseParams (Play Billing Library 2.x, not served
// here): the purchase to acknowledge and the developer payload it then carries.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
    private String mToken;
    private String mDeveloperPayload;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public String getPurchaseToken() { return mToken; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    public static class Builder
    {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String token)
        {
            mParams.mToken = token;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload)
        {
            mParams.mDeveloperPayload = developerPayload;
            return this;
        }

        /**
         * An unset token is not rejected here, unlike Play, which throws.
         */
        public AcknowledgePurchaseParams build() { return mParams; }
    }
}
