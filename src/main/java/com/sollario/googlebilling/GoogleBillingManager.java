package com.sollario.googlebilling;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.sollario.utilities.Listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps the Play billing client: connects, caches owned purchases (keyed by SKU, then purchase
 * token) and queried product details, launches purchase flows, acknowledges and consumes
 * purchases. Callbacks arrive on the main thread.
 */
public class GoogleBillingManager implements PurchasesUpdatedListener
{
	/**
	 * The order matters: query walks this array by index, inapp first, then subs.
	 */
	private static final String[] SKU_TYPES = {SkuType.INAPP, SkuType.SUBS};

	private BillingClient mClient;
	private boolean mSubscriptionsSupported;
	private final HashMap<String, HashMap<String, Purchase>> mPurchases = new HashMap<>();
	private final HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();
	private PurchaseListeners.OnIabPurchaseFinishedListener mPurchaseListener;
	private String mPurchaseTag;

	public GoogleBillingManager()
	{
	}

	/** Connects and loads owned purchases; complete() once ready, else failed(). */
	public void init(Context context, final Listeners.CompleteFailedListener listener)
	{
		// The builder needs enablePendingPurchases. Purchases then reach onPurchasesUpdated
		// through this object.
		mClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		mClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult result)
			{
				if (result.getResponseCode() != BillingResponseCode.OK)
				{
					listener.failed();
					return;
				}
				// Must be set before loadPurchases, which skips subs unless this flag is true.
				mSubscriptionsSupported = mClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingResponseCode.OK;
				loadPurchases();
				// Runs after loadPurchases, so getPurchases is already filled when complete()
				// runs.
				listener.complete();
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				// Later calls fail with their own response codes; the next start connects again.
			}
		});
	}

	public boolean subscriptionsSupported()
	{
		return mSubscriptionsSupported;
	}

	/** Owned purchases by SKU; empty when nothing is owned. */
	public HashMap<String, HashMap<String, Purchase>> getPurchases()
	{
		return mPurchases;
	}

	/** Owned purchases of one SKU, or null when it is not owned. */
	public HashMap<String, Purchase> getPurchases(String sku)
	{
		return mPurchases.get(sku);
	}

	/** Cached details of a queried SKU, or null. */
	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuDetails.get(sku);
	}

	/**
	 * Queries (inapp, then subs) and caches the details of the given SKUs, and reloads the owned
	 * purchases. The result is 0 (OK) unless a query fails, or none of the asked SKUs is sold
	 * (ITEM_UNAVAILABLE).
	 */
	public void queryProducts(ArrayList<String> skus, PurchaseListeners.QueryInventoryFinishedListener listener)
	{
		query(0, skus, new ArrayList<SkuDetails>(), listener);
	}

	private void query(final int type, final ArrayList<String> skus, final ArrayList<SkuDetails> found, final PurchaseListeners.QueryInventoryFinishedListener listener)
	{
		// All types are done, so owned purchases are reloaded before the result is reported. An
		// empty SKU list reports OK.
		if (type == SKU_TYPES.length)
		{
			loadPurchases();
			listener.onQueryInventoryFinished(found.isEmpty() && !skus.isEmpty() ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.OK, found);
			return;
		}
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(SKU_TYPES[type]).build();
		mClient.querySkuDetailsAsync(params, (result, details) ->
		{
			if (result.getResponseCode() != BillingResponseCode.OK)
			{
				// A failed step stops the chain. It reports the details found so far and does not
				// reload purchases.
				listener.onQueryInventoryFinished(result.getResponseCode(), found);
				return;
			}
			if (details != null)
			{
				for (SkuDetails d : details)
				{
					mSkuDetails.put(d.getSku(), d);
					found.add(d);
				}
			}
			// Called inside the callback, so the subs query starts only after the inapp query has
			// answered.
			query(type + 1, skus, found, listener);
		});
	}

	/**
	 * Launches the purchase flow; its end reaches the listener. tag is the edition/publication guid
	 * the purchase is for. Play Billing 2+ takes no developer payload at purchase time, so a paid
	 * purchase is acknowledged with the tag as its payload and handed on as the store then owns it.
	 */
	public void purchaseItem(Activity activity, SkuDetails skuDetails, PurchaseListeners.OnIabPurchaseFinishedListener listener, String tag)
	{
		// Each call replaces the listener and tag. Only the latest flow's listener hears results,
		// and every acknowledge uses the latest tag.
		mPurchaseListener = listener;
		mPurchaseTag = tag;
		BillingResult result = mClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
		// A flow that could not start is reported at once, with no purchase.
		if (result.getResponseCode() != BillingResponseCode.OK)
			listener.onIabPurchaseFinished(result, null);
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
	{
		// Cancels and errors end here, and so do updates for purchases made outside purchaseItem
		// when a listener is still set.
		if (result.getResponseCode() != BillingResponseCode.OK || purchases == null)
		{
			if (mPurchaseListener != null)
				mPurchaseListener.onIabPurchaseFinished(result, null);
			return;
		}
		// Each purchase is acknowledged separately, so the listener is called once per purchase.
		for (Purchase p : purchases)
			acknowledge(result, p);
	}

	/** Acknowledges a new purchase with the flow's tag as developer payload; hands on the owned copy that carries it. */
	private void acknowledge(final BillingResult paid, final Purchase purchase)
	{
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(mPurchaseTag).build();
		mClient.acknowledgePurchase(params, result ->
		{
			if (result.getResponseCode() == BillingResponseCode.OK)
				loadPurchases();
			HashMap<String, Purchase> owned = mPurchases.get(purchase.getSku());
			// When the reload does not list the token, the purchase as delivered is used, without
			// the payload.
			Purchase tagged = owned != null && owned.containsKey(purchase.getPurchaseToken()) ? owned.get(purchase.getPurchaseToken()) : purchase;
			addPurchase(tagged);
			if (mPurchaseListener != null)
				mPurchaseListener.onIabPurchaseFinished(paid, tagged);
		});
	}

	public void consumeAsync(final Purchase purchase, final PurchaseListeners.OnConsumeFinishedListener listener)
	{
		// Before init there is no client.
		if (mClient == null)
		{
			listener.failed();
			return;
		}
		mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) ->
		{
			if (result.getResponseCode() == BillingResponseCode.OK)
			{
				HashMap<String, Purchase> owned = mPurchases.get(purchase.getSku());
				// The SKU entry goes with its last token, keeping getPurchases(sku) null for SKUs
				// no longer owned.
				if (owned != null && owned.remove(token) != null && owned.isEmpty())
					mPurchases.remove(purchase.getSku());
			}
			// Called whatever the result, with the purchase as passed in.
			listener.onConsumeFinished(purchase, result);
		});
	}

	private void loadPurchases()
	{
		// Cleared first, so consumed or expired purchases vanish. A type whose query fails stays
		// empty.
		mPurchases.clear();
		for (String type : SKU_TYPES)
		{
			if (type.equals(SkuType.SUBS) && !mSubscriptionsSupported)
				continue;
			Purchase.PurchasesResult owned = mClient.queryPurchases(type);
			if (owned.getResponseCode() == BillingResponseCode.OK && owned.getPurchasesList() != null)
			{
				for (Purchase p : owned.getPurchasesList())
					addPurchase(p);
			}
		}
	}

	private void addPurchase(Purchase purchase)
	{
		HashMap<String, Purchase> owned = mPurchases.get(purchase.getSku());
		if (owned == null)
		{
			owned = new HashMap<>();
			mPurchases.put(purchase.getSku(), owned);
		}
		// Keyed by token, so adding the same purchase again replaces it rather than adding a copy.
		owned.put(purchase.getPurchaseToken(), purchase);
	}
}
