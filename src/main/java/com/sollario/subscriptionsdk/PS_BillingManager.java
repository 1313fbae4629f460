/*
 * Base class for billing implementations that holds the context, purchase listeners and current
 * user, and lets callers wait until products are ready. Subclasses carry out purchases, product
 * loading and restores, and call onProductsReady once products are available. requestProductVerify
 * then either calls back at once or parks the listener until that call.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.content.Context;

import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.subscriptionsdk.PS_Misc.BillingReadyListener;
import com.sollario.subscriptionsdk.PS_Misc.ItemPurchaseListener;
import com.sollario.subscriptionsdk.PS_Misc.ReadyListener;
import com.sollario.subscriptionsdk.PS_Misc.TransactionRestoreListener;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

public abstract class PS_BillingManager 
{
	protected Context						mContext;
	protected BillingReadyListener			mBillingReadyListener;
	protected ItemPurchaseListener			mItemPurchaseListener;
	private ReadyListener					mReadyListener;
	/**
	 * No code in this class assigns it, so it stays null until a subclass does.
	 */
	protected String						mCurrentUser;
	private boolean							mReady	= false;
	
	public PS_BillingManager(Context context, BillingReadyListener billingReadyListener, ItemPurchaseListener itemPurchaseListener)
	{
		mContext				= context;
		mBillingReadyListener 	= billingReadyListener;
		mItemPurchaseListener 	= itemPurchaseListener;
	}
	
	public abstract GoogleBillingManager getGooglePurchaseHelper();
	
	public abstract void requestSubscriptionPurchase(Activity activity, String sku, String email);
	
	public abstract void requestEditionPurchase(Activity activity, String sku, String email);
	
	public abstract ArrayList<PS_SubscriptionProduct> obtainProducts();
	
	public abstract void onTransactionsRestored();
	
	public abstract void restoreTransactions(TransactionRestoreListener transactionrestorelistener);
	
	public String getCurrentUser()
	{
		return mCurrentUser;
	}
	
	/**
	 * Only one waiting listener is held, so a second call before products are ready replaces the
	 * first, which is then never called.
	 */
	public void requestProductVerify(ReadyListener readyListener)
	{
		if(mReady)
		{
			readyListener.onReady();
		}
		else
		{
			mReadyListener = readyListener;
		}
		
	}
	
	protected void onProductsReady()
	{
		// Set before notifying so that a listener calling requestProductVerify again is answered
		// at once; it is never reset.
		mReady = true;
		if(mReadyListener != null)
		{
			mReadyListener.onReady();
			// Cleared so the parked listener fires only once.
			mReadyListener = null;
		}
	}
	
	/**
	 * Leaves mReadyListener and mCurrentUser untouched.
	 */
	protected void destroy()
	{
		mContext				= null;
		mBillingReadyListener 	= null;
		mItemPurchaseListener 	= null;
	}
	

}
