// Stand-in for the Amazon In-App Purchasing SDK's ProductDataResponse (the SDK is not served
// here): the products found for a getProductData request, keyed by SKU.
package com.amazon.device.iap.model;

import java.util.Map;

public class ProductDataResponse
{
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mStatus;
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestStatus status, Map<String, Product> productData)
    {
        mStatus = status;
        mProductData = productData;
    }

    public RequestStatus getRequestStatus() { return mStatus; }

    public Map<String, Product> getProductData() { return mProductData; }
}
