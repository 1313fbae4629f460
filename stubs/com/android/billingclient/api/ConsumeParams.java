// Stand-in for Play Billing's ConsumeParams (Play Billing Library 2.x-3.0, not served here): the
// purchase to consume.
package com.android.billingclient.api;

public class ConsumeParams
{
    private String mToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public String getPurchaseToken() { return mToken; }

    public static class Builder
    {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String token)
        {
            mParams.mToken = token;
            return this;
        }

        /**
         * Unchecked here; Play throws without a token.
         */
        public ConsumeParams build() { return mParams; }
    }
}
