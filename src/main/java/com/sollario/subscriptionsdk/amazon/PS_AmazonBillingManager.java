/*
 * Adapts the Amazon In-App Purchasing PurchasingService to the PS_BillingManager contract.
 * Construction registers one PurchasingListener, requests user data and purchase updates, and arms
 * a 30-second timer on a background HandlerThread that reports billing unsupported unless user
 * data arrives first. Purchase requests first fetch product data for one SKU; the product callback
 * either hands the products to queued ProductsGetter callbacks or, when none are queued, starts a
 * purchase for each returned SKU. Purchase and purchase-update callbacks turn receipts into item
 * purchased or revoked events and rebuild a per-SKU receipt map. Restores reuse the user data
 * request, which chains into purchase updates and ends by reporting success or failure to the
 * restore listener.
 */
package com.sollario.subscriptionsdk.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PS_AmazonBillingManager extends PS_BillingManager {
    /**
     * Callbacks waiting for the next successful product data response. Each one gets the whole
     * product map of that single response, whichever SKUs it asked for, and the list is then
     * cleared. Whether the list is empty decides if a product response fills a catalog query or
     * starts purchases.
     */
    private ArrayList<ProductsGetter> mProductsGetterArray = new ArrayList<ProductsGetter>();

    private static final String TAG = "amazon";
    private static final String OFFSET = "offset";
    /**
     * Set by restoreTransactions and cleared by destroy. It is notified when a user data request
     * fails, or when the last page of purchase updates has been handled.
     */
    private PS_Misc.TransactionRestoreListener mTransactionRestoreListener;
    /**
     * Guid sent with entitled and consumable purchase events. Each request method sets it before
     * fetching product data, so it holds the value of the most recent request when the purchase
     * response arrives.
     */
    private String PURCHASE_GUID;

    /**
     * One listener serves every request, and it is registered again before each request.
     */
    protected PurchasingListener mDefaultPurchasingListener = new PurchasingListener() {
        @Override
        public void onUserDataResponse(UserDataResponse response) {
            try {
                // Cancels the 30-second fail catcher so a late timeout cannot report billing
                // unsupported after user data has arrived.
                mHandler.removeCallbacks(mFailCatcher);

                PS_SubscriptionManager.SANDBOX = PurchasingService.IS_SANDBOX_MODE;

                final UserDataResponse.RequestStatus status = response.getRequestStatus();
                switch (status) {
                    case SUCCESSFUL:
                        final String userId = response.getUserData().getUserId();
                        mCurrentUser = userId;

                        if (mBillingReadyListener != null) {
                            mBillingReadyListener.onBillingReady(userId);
                            // Cleared after one call so the ready callback fires at most once,
                            // even though restores request user data again.
                            mBillingReadyListener = null;
                        }

                        // Passing true asks the service for all purchases rather than only changes
                        // since the last request. The updates response then drives the restore
                        // result.
                        PurchasingService.getPurchaseUpdates(true);
                        break;

                    case FAILED:
                    case NOT_SUPPORTED:
                        // On failure the products-ready and restore callbacks still run, so
                        // callers waiting on either are not left pending.
                        if (mBillingReadyListener != null)
                            mBillingReadyListener.onBillingNotSupported(1);
                        onProductsReady();

                        if (mTransactionRestoreListener != null)
                            mTransactionRestoreListener.onTransactionsRestored();
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            try {
                final ProductDataResponse.RequestStatus status = response.getRequestStatus();
                switch (status) {

                    case SUCCESSFUL:
                        final Map<String, Product> products = response.getProductData();

                        // With getters queued, the response answers a catalog query. Otherwise it
                        // is the first step of a subscription or edition purchase and each
                        // returned SKU is bought. For example, a request for one SKU returns a map
                        // of one entry and opens one purchase flow.
                        if (mProductsGetterArray != null && mProductsGetterArray.size() > 0) {
                            for (ProductsGetter pg : mProductsGetterArray) {
                                pg.getProducts(products);
                            }
                            mProductsGetterArray.clear();
                        } else {
                            for (final String key : products.keySet()) {
                                PurchasingService.purchase(products.get(key).getSku());
                            }
                        }
                        break;

                    case FAILED:
                    case NOT_SUPPORTED:
                        // A failed lookup is reported as a failed purchase. Queued getters are not
                        // called and stay queued.
                        if (mItemPurchaseListener != null)
                            mItemPurchaseListener.onPurchaseFailed();

                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            try {
                Log.i(TAG, "onPurchaseResponse");
                TXLogger.recordActivity(mContext, "onPurchaseResponse: " + response.toString());
                response.getUserData().getUserId().equals(mCurrentUser);
                final PurchaseResponse.RequestStatus status = response.getRequestStatus();

                switch (status) {
                    case SUCCESSFUL:
                        final Receipt receipt = response.getReceipt();
                        Log.w("BillingDebug", "Purchase Receipt: " + receipt.toJSON().toString());

                        // Entitled and consumable items are reported at once with PURCHASE_GUID
                        // and then marked fulfilled. Subscriptions are not reported here; instead,
                        // a request for purchase updates without reset is sent, and its handler
                        // reports them.
                        switch (receipt.getProductType()) {
                            case ENTITLED:
                            case CONSUMABLE:
                                if (mItemPurchaseListener != null)
                                    mItemPurchaseListener.onItemPurchased(receipt.getProductType(), PURCHASE_GUID, response.getUserData().getUserId(), receipt.getSku(), receipt.getReceiptId());

                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                break;

                            case SUBSCRIPTION:
                                PurchasingService.getPurchaseUpdates(false);
                                break;
                        }
                        break;

                    // ALREADY_PURCHASED is reported as a failure, the same as an invalid SKU.
                    case FAILED:
                    case ALREADY_PURCHASED:
                    case INVALID_SKU:
                        if (mItemPurchaseListener != null)
                            mItemPurchaseListener.onPurchaseFailed();
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            try {
                final String userId = response.getUserData().getUserId();
                TXLogger.recordActivity(mContext, "UserID: " + userId);
                getSharedPreferences(userId).edit();

                // Replaced on every updates response, so with paged results the map holds only the
                // receipts of the last page handled.
                mPurchaseReceipts = new HashMap<>();

                for (Receipt r : response.getReceipts()) {
                    String sku = r.getSku();
                    // Cancelled receipts are reported as revoked with a null token and left out of
                    // the map. Other receipts are grouped under their SKU; for example, two live
                    // receipts for sku "a" give a list of two under "a".
                    if (r.isCanceled()) {
                        TXLogger.recordActivity(mContext, "Item Revoked: " + sku);
                        mItemPurchaseListener.onItemRevoked(userId, sku, null);
                    } else {
                        ArrayList<Receipt> receiptsForSKU = mPurchaseReceipts.get(sku);
                        if (receiptsForSKU == null)
                            receiptsForSKU = new ArrayList<>();

                        receiptsForSKU.add(r);
                        receiptsForSKU.trimToSize();

                        // if there isn't a receipt id for a sku, add a new array
                        mPurchaseReceipts.put(sku, receiptsForSKU);
                    }
                }

                boolean hasSubscription = false;
                boolean allPurchasesProcessed = false;
                final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
                switch (status) {
                    case SUCCESSFUL:
                        // This loop acts only on subscription receipts; other product types are
                        // logged and skipped. A subscription with no cancel date counts as active:
                        // it is reported with the APP_SUBSCRIPTION guid and the receipt id
                        // stripped of newlines, then marked fulfilled. One with a cancel date is
                        // reported as revoked with that token.
                        for (final Receipt receipt : response.getReceipts()) {
                            String sku = receipt.getSku();
                            Log.w("BillingDebug", "Receipt: " + receipt.toJSON().toString());
                            TXLogger.recordActivity(mContext, "Receipt: " + receipt.toString());
                            TXLogger.recordActivity(mContext, "Type: " + receipt.getProductType());
                            TXLogger.recordActivity(mContext, "SKU: " + sku);

                            switch (receipt.getProductType()) {
                                case SUBSCRIPTION:
                                    Date endDate = receipt.getCancelDate();
                                    String token = receipt.getReceiptId().replace("\n", "");
                                    TXLogger.recordActivity(mContext, "endDate: " + endDate);
                                    TXLogger.recordActivity(mContext, "token: " + token);

                                    if (endDate == null) {
                                        mItemPurchaseListener.onItemPurchased(receipt.getProductType(), PS_IAPSubManager.APP_SUBSCRIPTION, userId, sku, token);
                                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                        hasSubscription = true;
                                    } else {
                                        mItemPurchaseListener.onItemRevoked(userId, sku, token);
                                    }

                                    break;
                            }
                        }

                        // When more pages remain, a further request without reset fetches the next
                        // page, and completion waits for the response to the last page.
                        if (response.hasMore()) {
                            PurchasingService.getPurchaseUpdates(false);
                        } else {
                            allPurchasesProcessed = true;
                        }
                        break;

                    // Any status other than success ends processing at once, and the restore is
                    // reported as failed.
                    default:
                        allPurchasesProcessed = true;
                        break;
                }

                // hasSubscription is local to each response, so the restore counts as successful
                // only if the final page held an active subscription. A subscription seen only on
                // an earlier page leads to onTransactionsRestoreFailed.
                if (allPurchasesProcessed) {
                    onProductsReady();

                    if (mTransactionRestoreListener != null) {
                        if (hasSubscription)
                            mTransactionRestoreListener.onTransactionsRestored();
                        else
                            mTransactionRestoreListener.onTransactionsRestoreFailed();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Posted on mHandler 30 seconds after construction. It reports billing unsupported unless
     * onUserDataResponse removes it first.
     */
    private Runnable mFailCatcher;
    private HandlerThread mHandlerThread = new HandlerThread("AmazonBillingThread");
    private Handler mHandler;
    /**
     * Active receipts grouped by SKU. Each purchase updates response rebuilds the map, and it
     * stays null until the first one arrives.
     */
    private HashMap<String, ArrayList<Receipt>> mPurchaseReceipts;

    public PS_AmazonBillingManager(Context context, PS_Misc.BillingReadyListener billingReadyListener, PS_Misc.ItemPurchaseListener itemPurchaseListener) {
        super(context, billingReadyListener, itemPurchaseListener);
        // The thread is started before getLooper is called, because getLooper returns null for a
        // thread that is not alive.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // The listener is registered before the first requests so that their responses reach it.
        PurchasingService.registerListener(context, mDefaultPurchasingListener);
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(true);

        mFailCatcher = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mBillingReadyListener != null)
                        mBillingReadyListener.onBillingNotSupported(1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        mHandler.postDelayed(mFailCatcher, 30000 /*30 seconds*/);
    }

    @Override
    public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener) {
        TXLogger.recordActivity(mContext, "Start Restore");

        mTransactionRestoreListener = transactionRestoreListener;
        PurchasingService.registerListener(mContext, mDefaultPurchasingListener);
        // The preferences file is named after mCurrentUser, which only a successful user data
        // response sets.
        clearOffset();
        PurchasingService.getUserData();
    }

    @Override
    public void onTransactionsRestored() {
        TXLogger.recordActivity(mContext, "Finish Restore");
    }

    @Override
    public void destroy() {
        mTransactionRestoreListener = null;
    }

    @Override
    public void requestSubscriptionPurchase(Activity mainActivity, String productCode, String editionGUID) {
        // Subscriptions always carry the APP_SUBSCRIPTION guid. The purchase itself starts in
        // onProductDataResponse, and only if no ProductsGetter is queued at that moment.
        PURCHASE_GUID = PS_IAPSubManager.APP_SUBSCRIPTION;

        TXLogger.recordActivity(mContext, "Request subscription purchase: " + productCode);
        HashSet<String> productSkus = new HashSet<String>();
        productSkus.add(productCode);
        PurchasingService.registerListener(mContext, mDefaultPurchasingListener);
        PurchasingService.getProductData(productSkus);
    }

    @Override
    public void requestEditionPurchase(Activity mainActivity, String productCode, String editionGUID) {
        // The caller's edition guid is carried into the later item purchased event for entitled or
        // consumable receipts.
        PURCHASE_GUID = editionGUID;
        TXLogger.recordActivity(mContext, "Request single purchase: " + productCode);

        HashSet<String> productSkus = new HashSet<String>();
        productSkus.add(productCode);
        PurchasingService.registerListener(mContext, mDefaultPurchasingListener);
        PurchasingService.getProductData(productSkus);
    }

    @Override
    public ArrayList<PS_SubscriptionProduct> obtainProducts() {
        return null;
    }

    @Override
    public GoogleBillingManager getGooglePurchaseHelper() {
        return null;
    }

    public void getSkuProductList(ArrayList<String> skuList, ProductsGetter pg) {
        try {
            HashSet<String> productSkus = new HashSet<String>();
            // A null or empty list leaves the SKU set empty, and an empty set is still sent as a
            // product data request.
            if (skuList != null && skuList.size() > 0)
                productSkus = new HashSet<String>(skuList);

            // The getter is queued before the request so the response finds it. While any getter
            // is queued, the next successful product response goes to the getters instead of
            // starting a purchase.
            mProductsGetterArray.add(pg);
            PurchasingService.registerListener(mContext, mDefaultPurchasingListener);
            PurchasingService.getProductData(productSkus);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void clearOffset() {
        // Removes the OFFSET key from the per-user preferences file; commit writes it
        // synchronously before returning.
        SharedPreferences sharedPreferences = mContext.getApplicationContext().getSharedPreferences(mCurrentUser, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.remove(OFFSET);
        sharedPreferencesEditor.commit();
    }

    /**
     * Each user id has its own private preferences file.
     */
    private SharedPreferences getSharedPreferences(String userId) {
        return mContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
    }

    /**
     * Returns the live map rather than a copy; it is null before the first purchase updates
     * response.
     */
    public HashMap<String, ArrayList<Receipt>> getmPurchaseReceipts() {
        return mPurchaseReceipts;
    }

    /**
     * Callback for getSkuProductList. It receives the full product map of the next successful
     * product data response.
     */
    public interface ProductsGetter {
        public void getProducts(Map<String, Product> products);
    }
}
