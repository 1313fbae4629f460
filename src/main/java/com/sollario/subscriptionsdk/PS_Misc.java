/*
 * Groups the callback interfaces through which the subscription SDK's billing, product, purchase,
 * restore and access flows report results; it holds no state or logic.
 */
package com.sollario.subscriptionsdk;

import com.amazon.device.iap.model.ProductType;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

public class PS_Misc {

	/**
	 * PS_BillingManager.requestProductVerify calls this either at once or when onProductsReady
	 * runs.
	 */
	public interface ReadyListener
	{
		public void onReady();
	}

	/**
	 * This and ItemPurchaseListener are the listeners PS_BillingManager takes in its constructor
	 * and drops in destroy.
	 */
	public interface BillingReadyListener
	{
		public void onBillingReady(String userId);

		public void onBillingNotSupported(int response);
	}

	public interface ItemPurchaseListener
	{
		/**
		 * The product type comes from Amazon's in-app purchasing library, and purchase dates are
		 * passed as Strings here and in onItemRevoked.
		 */
		public void onItemPurchased(ProductType productType, String productId, String purchaseDateInMillis, String itemId, String userId);

		public void onItemRevoked(String productId, String purchaseDateInMillis, String userId);

		public void onPurchaseFailed();
	}

	public interface ItemRevokedListener
	{
		/**
		 * Receives one receipt String, unlike ItemPurchaseListener.onItemRevoked, which takes
		 * separate fields.
		 */
		public void onItemRevoked(String amazonReceipt);
	}

	public interface SubsObserver
	{
		public void onSubsUpdated();
	}

	public interface GetProductListener
	{
		public void onSuccess(String productName, String productPrice);

		public void onFail();
	}

	public interface GetProductsListener
	{
		public void onSuccess(ArrayList<PS_SubscriptionProduct> products);

		public void onFail();
	}

	/**
	 * Passed to PS_BillingManager.restoreTransactions.
	 */
	public interface TransactionRestoreListener
	{
		public void onTransactionsRestored();

		public void onTransactionsRestoreFailed();
	}

	public interface GetSinglePurchasesListener
	{
		public void onSuccess(ArrayList<PS_EditionPurchase> singlePurchases);

		public void onFail();
	}

	public interface GetAccessListener
	{
		public void onAccessGranted();

		public void onAccessDenied();
	}

	public interface PurchaseListener
	{
		public void onPurchaseSuccess(PS_PurchaseReceipt purchaseReceipt);

		public void onPurchaseFail();
	}

	public interface APIFinishedListener
	{

		public void finished();

		public void failed();
	}

	/**
	 * The only listener here whose failure callback carries an error code; the others report
	 * failure with no detail.
	 */
	public interface SubscriptionsVerifiedListener
	{

		public void onSubscriptionsVerified();

		public void onSubcriptionsFailed(int errorCode);
	}

}
