// Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (the SDK is not served here):
// the static calls the subscription SDK makes. One process-wide stand-in store for one signed-in
// user: it sells the products it was given (standInSells), owns nothing at first, and ends every
// purchase FAILED (unpaid) unless a test's own call (standInNextPurchase) sets the outcome. Each
// request is answered through the registered PurchasingListener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService
{
    /** True when the app runs against the sandbox store. */
    public static boolean IS_SANDBOX_MODE = false;

    /** The store user this device is signed in as. */
    public static final String STANDIN_USER_ID = "amzn1.account.STANDIN";

    private static final Map<String, ProductType> sCatalogue = new LinkedHashMap<>();
    private static final List<Receipt> sReceipts = new ArrayList<>();
    private static PurchaseResponse.RequestStatus sNextOutcome = PurchaseResponse.RequestStatus.FAILED;
    private static PurchasingListener sListener;
    private static final UserData USER = new UserData(STANDIN_USER_ID);

    private PurchasingService() {}

    /** Stand-in only: the store sells these SKUs and holds no receipts, replacing any before. */
    public static synchronized void standInSells(Map<String, ProductType> skus)
    {
        sCatalogue.clear();
        sCatalogue.putAll(skus);
        sReceipts.clear();
        sNextOutcome = PurchaseResponse.RequestStatus.FAILED;
    }

    /** Stand-in only, for tests: how the next purchase ends (SUCCESSFUL pays it); later ones fail again. */
    public static synchronized void standInNextPurchase(PurchaseResponse.RequestStatus status)
    {
        sNextOutcome = status;
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener)
    {
        sListener = listener;
    }

    /**
     * Returns nothing in this stub. In the Amazon SDK this call and the other requests return a
     * RequestId that the response carries.
     */
    public static void getUserData()
    {
        answer(l -> l.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
    }

    /** The user's receipts other than fulfilled consumables, in one page. */
    public static synchronized void getPurchaseUpdates(boolean reset)
    {
        // reset is ignored. This stub always returns every held receipt in one page, while the
        // Amazon SDK returns only changes since the last call when reset is false.
        final List<Receipt> receipts = new ArrayList<>(sReceipts);
        answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, receipts, false)));
    }

    /** The asked SKUs the store sells; others are left out. */
    public static synchronized void getProductData(Set<String> skus)
    {
        final Map<String, Product> products = new LinkedHashMap<>();
        for (String sku : skus)
        {
            if (sCatalogue.containsKey(sku))
                products.put(sku, new Product(sku));
        }
        answer(l -> l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
    }

    public static synchronized void purchase(String sku)
    {
        PurchaseResponse.RequestStatus status = sCatalogue.containsKey(sku) ? sNextOutcome : PurchaseResponse.RequestStatus.INVALID_SKU;
        sNextOutcome = PurchaseResponse.RequestStatus.FAILED;
        for (Receipt r : sReceipts)
        {
            if (r.getSku().equals(sku) && r.getProductType() != ProductType.CONSUMABLE)
                status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        }
        Receipt receipt = null;
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL)
        {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, sCatalogue.get(sku), null);
            sReceipts.add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(status, USER, receipt);
        answer(l -> l.onPurchaseResponse(response));
    }

    /** A fulfilled consumable is used up and leaves the user's receipts. */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result)
    {
        for (Receipt r : new ArrayList<>(sReceipts))
        {
            if (r.getReceiptId().equals(receiptId) && r.getProductType() == ProductType.CONSUMABLE)
                sReceipts.remove(r);
        }
    }

    private interface Answer
    {
        void to(PurchasingListener listener);
    }

    private static void answer(final Answer answer)
    {
        final PurchasingListener listener = sListener;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> answer.to(listener));
    }
}
