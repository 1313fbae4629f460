// Stand-in for the Amazon In-App Purchasing SDK's Product (the SDK is not served here): one store
// product.
package com.amazon.device.iap.model;

public class Product
{
    private final String mSku;

    public Product(String sku)
    {
        mSku = sku;
    }

    public String getSku()
    {
        return mSku;
    }
}
