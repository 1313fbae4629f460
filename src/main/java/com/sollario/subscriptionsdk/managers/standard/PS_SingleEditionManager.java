/*
 * Reconciles one-time ("inapp") store purchases for a user, runs in three asynchronous stages and
 * ends in a single verified callback. The inventory listener reads Google purchases, records each
 * one with put(), and then either uploads and consumes it or consumes it if it is listed as
 * consumable; a Semaphore fires once all these calls are counted. checkExistingProducts then
 * uploads singles stored in the local database for Amazon (mPlatform 1). getSinglePurchasesFromWeb
 * merges the server's list into the same put() store and reports through
 * subscriptionsVerifiedListener. Every stage checks isDestroyed before it calls back, so work that
 * finishes after teardown is not reported.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.googlebilling.PurchaseListeners;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;
import com.sollario.utilities.NetworkUtils;
import com.sollario.utilities.component.IndexedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Extends the shared subscription manager. Stored and server-held single purchases go through
 * put() into the map inherited from that manager, which keys subscriptions the same way.
 */
public class PS_SingleEditionManager extends PS_IAPSubManager {
	private static final long serialVersionUID = 1L;
	/**
	 * Used only as the package identifier when stored Amazon singles are uploaded.
	 */
	private String bundleID;
	
	public PS_SingleEditionManager(PS_SubsDataSource dataSource, Context c, int platform, GoogleBillingManager iabHelperHolder, String bundleID){
		super(dataSource, c, platform, iabHelperHolder);
		this.bundleID = bundleID;
	}
	
	@Override
	protected void verifyAmazonProduct() {
		checkExistingProducts();
	}
	
	@Override
	protected PurchaseListeners.QueryInventoryFinishedListener getInventoryListener() {
		return singleInventoryQueryListener;
	}
	
	/**
	 * Runs when the billing inventory query returns; every path ends by calling
	 * checkExistingProducts, reporting a failure, or both.
	 */
	protected PurchaseListeners.QueryInventoryFinishedListener singleInventoryQueryListener = new PurchaseListeners.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(int responseCode, Collection<SkuDetails> skuDetails) {
			if(responseCode==BillingResponseCode.OK){	
				// An OK code with no details is treated as a failure, and no later stage runs.
				if(skuDetails == null){
					subscriptionsVerifiedListener.onSubcriptionsFailed(responseCode);
					return;
				}

				//Map SKU details by SKU
				HashMap<String, SkuDetails> details = new HashMap<String, SkuDetails>();
				for(SkuDetails detail:skuDetails){
					details.put(detail.getSku(), detail);
				}

				// With mCheckPSDatabase set, each configured Google product is queried separately
				// and its purchases are uploaded before they are consumed. Otherwise all owned
				// purchases are read at once, and only those listed as consumable are consumed.
				if(mCheckPSDatabase){
					int size = googleProducts.size();
					// Sized to the number of configured products; count() is called as each
					// product or purchase is settled, and the listener then moves on to stored
					// products.
					Semaphore semaphore = new Semaphore(size, new SemaphoreListener() {
						@Override
						public void onFinished() {
							checkExistingProducts();
						}
					});

					for(final PS_SubscriptionProduct product: googleProducts){
						final String sku = product.product_id;

						//Get purchased item
						HashMap<String, Purchase> inventory = iabHelper.getPurchases(sku);

						if(inventory!=null){								
							SkuDetails detail;
							// Only one-time products are handled here; subscription SKUs are
							// skipped and counted at once.
							if((detail = details.get(sku))!=null && "inapp".equalsIgnoreCase(detail.getType())){
								for(final Purchase p:inventory.values()){
									Log.d(TAG, "Purchased: " + p.getOriginalJson());

									final String packageName = p.getPackageName();
									final String productId = p.getSku();
									final String token = p.getPurchaseToken();
									final String webOrderID = p.getDeveloperPayload();
									final String transactionId = p.getOrderId();
									// Recorded in memory under the developer payload before the
									// upload, so the purchase is visible even if the server call
									// fails.
									put(webOrderID, createSubPurchaseObject(p));

									// Consumption waits until the server has accepted the
									// purchase, so a purchase that failed to upload stays owned
									// and is seen again on the next query.
									API_Helper.addGoogleSinglePurchase(mContext, packageName, mCurrentUser, productId, token, webOrderID, transactionId, new PS_Misc.APIFinishedListener() {
										public void finished() {
											iabHelper.consumeAsync(p, new PurchaseListeners.OnConsumeFinishedListener() {
												@Override
												public void onConsumeFinished(Purchase purchase, BillingResult result) {
													if(result.getResponseCode() != BillingResponseCode.OK){
														Log.d(TAG, "Failure consuming. Try again on app start");
													} else {
														Log.d(TAG, "Consumed single purchase");
													}

													semaphore.count();
												}

												@Override
												public void failed() {
													semaphore.count();
												}
											});
										}

										@Override
										public void failed() {
											Log.d(TAG,"Failure consuming. Try again on app start");
											semaphore.count();
										}
									});
								}
							} else {
								Log.d(TAG,"Checking Single Edition: HAS SUB");
								semaphore.count();
							}
						} else{
							Log.d(TAG,"Checking Single Edition: NO Purchase");
							semaphore.count();
						}
					}
				} else {
					// Purchases are keyed by product id and then held in an inner map, so a
					// product can hold several purchases.
					HashMap<String, HashMap<String, Purchase>> purchases = iabHelper.getPurchases();

					if(purchases != null && purchases.size() > 0){
						int size = purchases.size();
						Semaphore semaphore = new Semaphore(size, new SemaphoreListener() {
							@Override
							public void onFinished() {
								checkExistingProducts();
							}
						});

						for(String productId: purchases.keySet()){
							//Get purchased item
							SkuDetails detail;
							if((detail = details.get(productId))!=null && "inapp".equalsIgnoreCase(detail.getType())){
								HashMap<String, Purchase> hashPurchases = purchases.get(productId);

								for(final Purchase p:hashPurchases.values()){
									Log.d(TAG, "Purchased: " + p.getOriginalJson());

									final String sku = p.getSku();
									// Keyed here by SKU, not by developer payload as in the
									// database path.
									put(sku, createSubPurchaseObject(p));

									// A linear scan over consumableProducts; e.g. with consumables
									// {"a","b"} and sku "b", isConsumable ends true.
									boolean isConsumable = false;
									for(String consumableProductId : consumableProducts){
										if(consumableProductId.equals(sku)) isConsumable = true;
									}

									if(isConsumable){
										iabHelper.consumeAsync(p, new PurchaseListeners.OnConsumeFinishedListener() {
											@Override
											public void onConsumeFinished(Purchase purchase, BillingResult result) {
												if(result.getResponseCode() != BillingResponseCode.OK){
													Log.d(TAG, "Failure consuming. Try again on app start");
												} else {
													Log.d(TAG, "Consumed single purchase");
												}

												semaphore.count();
											}

											@Override
											public void failed() {
												semaphore.count();
											}
										});
									} else {
										Log.d(TAG,"Non-consumed single purchase");
										semaphore.count();
									}
								}
							} else {
								Log.d(TAG,"Checking Single Edition: HAS SUB");
								semaphore.count();
							}
						}
					} else {
						Log.d(TAG,"No Single Editions");
						checkExistingProducts();
					}
				}
			} else {
				// The stored-product check still runs before the error code is reported to the
				// listener.
				checkExistingProducts();
				subscriptionsVerifiedListener.onSubcriptionsFailed(responseCode);
			}
		}
	};
	
	/**
	 * Second stage: the singles held in the local database are read, and on Amazon they are
	 * uploaded before the web lookup.
	 */
	protected void checkExistingProducts(){
		final IndexedHashMap<String, PS_SubscriptionPurchase> unverified = mDataSource.getSingles();
		final int size = unverified.size();
		Log.d(TAG,"Unverified count " + size);

		// Its listener starts the web lookup after one count() per stored single.
		Semaphore semaphore = new Semaphore(size, new SemaphoreListener() {
			@Override
			public void onFinished() {
				getSinglePurchasesFromWeb();
			}
		});

		// Platform 1 is Amazon
		if(mPlatform == 1 && size > 0){
			if(NetworkUtils.isConnected(mContext) && isDestroyed == false){
				for(int i = 0; i < unverified.size(); i++){
					final PS_SubscriptionPurchase unverifiedSubscription = unverified.getByIndex(i);

					API_Helper.addAmazonSinglePurchase(mContext, bundleID, mCurrentUser, unverifiedSubscription.product_id, unverifiedSubscription.google_token, unverifiedSubscription.edition_guid, new PS_Misc.APIFinishedListener() {
						@Override
						public void finished() {
							// The local row is removed only after the server accepts it; on
							// failure it stays for a later retry.
							mDataSource.deleteSinglePurchase(unverifiedSubscription.edition_guid);
							semaphore.count();
						}

						@Override
						public void failed() {			
							// The failed upload is still put into the in-memory map, so the user
							// keeps access for this session.
							TXLogger.recordActivity(mContext, "Amazon could not add: " + unverifiedSubscription.edition_guid);

							PS_SubscriptionPurchase purchase = new PS_SubscriptionPurchase();
							purchase.user_id = mCurrentUser;
							purchase.edition_guid = unverifiedSubscription.edition_guid;
							purchase.google_token = unverifiedSubscription.google_token;
							purchase.product_id = unverifiedSubscription.product_id;

							put(unverifiedSubscription.edition_guid, purchase);
							semaphore.count();
						}
					});
				}
			} else {
				// Offline or torn down: stored rows are left untouched and the web lookup is tried
				// directly, although it also needs a connection.
				if(isDestroyed == false) getSinglePurchasesFromWeb();
			}
		} else if(size > 0){
			// Google has no upload here: the web lookup runs at once.
			if(isDestroyed == false) getSinglePurchasesFromWeb();
		}
	}
	
	/**
	 * Final stage: once it finishes, whether by success, failure or being offline,
	 * onSubscriptionsVerified is called, unless the manager has been destroyed.
	 */
	private void getSinglePurchasesFromWeb(){
		if(NetworkUtils.isConnected(mContext) && isDestroyed == false){
			API_Helper.getSinglePurchase(mContext, mCurrentUser, mPlatform, mContext.getPackageName(), new PS_Misc.GetSinglePurchasesListener() {
				@Override
				public void onSuccess(ArrayList<PS_EditionPurchase> singles) {
					for(PS_EditionPurchase editionSingle : singles){
						PS_SubscriptionPurchase purchase = new PS_SubscriptionPurchase();
						purchase.user_id = mCurrentUser;
						purchase.edition_guid = editionSingle.editionGuid;
						purchase.google_token = editionSingle.token;
						purchase.product_id = editionSingle.productId;

						// Server entries are keyed by edition GUID, the same key used for Amazon
						// uploads, so repeated entries overwrite rather than duplicate.
						put(editionSingle.editionGuid, purchase);
						Log.d(TAG, "Putting " + editionSingle.editionGuid);
					}

					if(isDestroyed == false) subscriptionsVerifiedListener.onSubscriptionsVerified();
				}

				// A server failure still reports verification, leaving in place whatever was put
				// earlier.
				public void onFail(){						
					if(isDestroyed == false) subscriptionsVerifiedListener.onSubscriptionsVerified();
				}
			});
		} else {
			if(isDestroyed == false) subscriptionsVerifiedListener.onSubscriptionsVerified();
		}
	}
}
