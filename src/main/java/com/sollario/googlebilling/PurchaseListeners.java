package com.sollario.googlebilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Collection;

/**
 * Callbacks of GoogleBillingManager.
 */
public class PurchaseListeners
{
	/** End of a purchase flow; purchase is null unless the result is OK. */
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(BillingResult result, Purchase purchase);
	}

	/** End of a consume; failed() when the consume could not be started. */
	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, BillingResult result);

		void failed();
	}

	/** End of a product query; result 0 is OK and skuDetails holds subs and inapp products. */
	public interface QueryInventoryFinishedListener
	{
		/**
		 * result is a BillingResponseCode. After a failure, skuDetails holds what was found before
		 * it, inapp products first.
		 */
		void onQueryInventoryFinished(int result, Collection<SkuDetails> skuDetails);
	}
}
