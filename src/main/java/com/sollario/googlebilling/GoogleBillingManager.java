package com.sollario.googlebilling;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sollario.utilities.Listeners;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps the Play billing client: connects, caches owned purchases (keyed by SKU) and queried
 * product details, launches purchase flows and consumes purchases.
 */
public class GoogleBillingManager
{
	public GoogleBillingManager()
	{
	}

	/** Connects and loads owned purchases; complete() once ready, else failed(). */
	public void init(Context context, Listeners.CompleteFailedListener listener)
	{
		throw new UnsupportedOperationException("pending: purchases");
	}

	public boolean subscriptionsSupported()
	{
		throw new UnsupportedOperationException("pending: purchases");
	}

	/** Owned purchases by SKU; null or empty when nothing is owned. */
	public HashMap<String, HashMap<String, Purchase>> getPurchases()
	{
		throw new UnsupportedOperationException("pending: purchases");
	}

	/** Owned purchases of one SKU, or null when it is not owned. */
	public HashMap<String, Purchase> getPurchases(String sku)
	{
		throw new UnsupportedOperationException("pending: purchases");
	}

	/** Cached details of a queried SKU, or null. */
	public SkuDetails getSkuDetails(String sku)
	{
		throw new UnsupportedOperationException("pending: purchases");
	}

	/** Queries (subs and inapp) and caches the details of the given SKUs. */
	public void queryProducts(ArrayList<String> skus, PurchaseListeners.QueryInventoryFinishedListener listener)
	{
		throw new UnsupportedOperationException("pending: purchases");
	}

	/** Launches the purchase flow; tag is the edition/publication guid the purchase is for. */
	public void purchaseItem(Activity activity, SkuDetails skuDetails, PurchaseListeners.OnIabPurchaseFinishedListener listener, String tag)
	{
		throw new UnsupportedOperationException("pending: purchases");
	}

	public void consumeAsync(Purchase purchase, PurchaseListeners.OnConsumeFinishedListener listener)
	{
		throw new UnsupportedOperationException("pending: purchases");
	}
}
