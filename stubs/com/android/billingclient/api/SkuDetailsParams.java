// Stand-in for Play Billing's SkuDetailsParams (Play Billing Library 2.x-3.0, not served here):
// which SKUs of one type to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams
{
    private List<String> mSkus;
    private String mType;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public List<String> getSkusList() { return mSkus; }

    public String getSkuType() { return mType; }

    public static class Builder
    {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus)
        {
            mParams.mSkus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type)
        {
            mParams.mType = type;
            return this;
        }

        public SkuDetailsParams build() { return mParams; }
    }
}
