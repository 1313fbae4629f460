// Stand-in for Play Billing's BillingClient (Play Billing Library 2.x-3.0 API shape; the library
// is not served here). One process-wide stand-in store: it sells the products it was given
// (standInSells), owns nothing at first, and ends every purchase flow unpaid (USER_CANCELED)
// unless a test's own call (standInNextPurchase) sets the outcome. Answers arrive on the main
// thread, as Play's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient
{
    /** Response codes of billing calls. */
    public @interface BillingResponseCode
    {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types as Play Billing names them. */
    public @interface SkuType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType
    {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Map<String, String> sCatalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static int sNextOutcome = BillingResponseCode.USER_CANCELED;
    private static int sOrders;

    private final String mPackageName;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener)
    {
        mPackageName = context.getPackageName();
        mListener = listener;
    }

    /** Stand-in only: the store sells these SKUs (SKU to SkuType) and owns nothing, replacing any before. */
    public static synchronized void standInSells(Map<String, String> skuTypes)
    {
        sCatalogue.clear();
        sCatalogue.putAll(skuTypes);
        sOwned.clear();
        sNextOutcome = BillingResponseCode.USER_CANCELED;
    }

    /** Stand-in only, for tests: how the next purchase flow ends (OK pays it); later flows end unpaid again. */
    public static synchronized void standInNextPurchase(int responseCode)
    {
        sNextOutcome = responseCode;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    public static class Builder
    {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context)
        {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            // Play's build() throws without a listener or enablePendingPurchases(); this one
            // accepts both missing.
            return new BillingClient(mContext, mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        // Always answers OK and never reports a disconnect, unlike Play, whose connection can fail
        // or drop.
        mMain.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature)
    {
        // Fixed answer: only subscriptions count as supported, unlike Play, which asks the store.
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /** The owned purchases of one type. */
    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class)
        {
            for (Purchase p : sOwned.values())
            {
                if (skuType.equals(sCatalogue.get(p.getSku())))
                    list.add(p);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), list);
    }

    /** Details of the asked SKUs the store sells as that type; unknown SKUs are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        final List<SkuDetails> list = new ArrayList<>();
        synchronized (BillingClient.class)
        {
            for (String sku : params.getSkusList())
            {
                if (params.getSkuType().equals(sCatalogue.get(sku)))
                    list.add(details(sku, params.getSkuType()));
            }
        }
        mMain.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /** Starts the flow; its end reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        final String sku = params.getSkuDetails().getSku();
        final Purchase purchase;
        final int outcome;
        synchronized (BillingClient.class)
        {
            outcome = owns(sku) ? BillingResponseCode.ITEM_ALREADY_OWNED : sNextOutcome;
            sNextOutcome = BillingResponseCode.USER_CANCELED;
            purchase = outcome == BillingResponseCode.OK ? newPurchase(sku) : null;
        }
        mMain.post(() -> mListener.onPurchasesUpdated(new BillingResult(outcome),
                purchase == null ? null : Collections.singletonList(purchase)));
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Acknowledges an owned purchase; from then on it carries the params' developer payload. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        final int code;
        synchronized (BillingClient.class)
        {
            Purchase p = sOwned.get(params.getPurchaseToken());
            try
            {
                if (p != null)
                    sOwned.put(p.getPurchaseToken(), new Purchase(new JSONObject(p.getOriginalJson())
                            .put("developerPayload", params.getDeveloperPayload()).toString()));
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
            code = p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        mMain.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    /** Gives up an owned in-app purchase so it can be bought again. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener)
    {
        final String token = params.getPurchaseToken();
        final int code;
        synchronized (BillingClient.class)
        {
            Purchase p = sOwned.get(token);
            code = p != null && SkuType.INAPP.equals(sCatalogue.get(p.getSku())) && sOwned.remove(token) != null
                    ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        mMain.post(() -> listener.onConsumeResponse(new BillingResult(code), token));
    }

    private static boolean owns(String sku)
    {
        for (Purchase p : sOwned.values())
        {
            if (p.getSku().equals(sku))
                return true;
        }
        return false;
    }

    private Purchase newPurchase(String sku)
    {
        try
        {
            // Play Billing 2+ sets no developer payload at purchase time; acknowledging sets it.
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + (++sOrders))
                    .put("packageName", mPackageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", "");
            Purchase purchase = new Purchase(json.toString());
            sOwned.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static SkuDetails details(String sku, String type)
    {
        try
        {
            return new SkuDetails(new JSONObject().put("productId", sku).put("type", type).toString());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
