// Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (the SDK is not served here):
// the static calls the subscription SDK makes. Each request is answered through the registered
// PurchasingListener.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;

import java.util.Set;

public final class PurchasingService
{
    /** True when the app runs against the sandbox store. */
    public static boolean IS_SANDBOX_MODE = false;

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener listener)
    {
        throw new UnsupportedOperationException("pending: purchases");
    }

    public static void getUserData()
    {
        throw new UnsupportedOperationException("pending: purchases");
    }

    public static void getPurchaseUpdates(boolean reset)
    {
        throw new UnsupportedOperationException("pending: purchases");
    }

    public static void getProductData(Set<String> skus)
    {
        throw new UnsupportedOperationException("pending: purchases");
    }

    public static void purchase(String sku)
    {
        throw new UnsupportedOperationException("pending: purchases");
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result)
    {
        throw new UnsupportedOperationException("pending: purchases");
    }
}
