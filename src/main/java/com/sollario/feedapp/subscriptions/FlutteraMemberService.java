/*
 * Registers a batch of store purchase receipts with the member service, one receipt at a time.
 * obtainPurchasesToRegister saves the listener and access token, marks the session logged in,
 * copies the receipts into mPurchases and requests the product list. A call to
 * checkPurchaseReciepts with start true pushes the receipts that map to a member product onto
 * toProcess. Each later call with false pops and posts one receipt, and onReceiptHandlerSuccess
 * reports the product and asks for the next.
 */
package com.sollario.feedapp.subscriptions;

import android.content.Context;
import android.text.TextUtils;

import com.sollario.feedapp.utilities.Listeners;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.thirdparty.amember.AmemberProService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class FlutteraMemberService extends AmemberProService {

	protected ArrayList<PS_PurchaseReceipt> mPurchases;
	protected Listeners.aMemberPurchaseRegListener mAmemberPurchaseRegListener;
	
	public FlutteraMemberService(Context context, AppConfig_SubscriptionModule config,
			com.sollario.subscriptionservice.subscription.component.Listeners.Listener_Services listener) {
		super(context, config, listener);
	}
	
	public void obtainPurchasesToRegister(String accessToken, HashMap<String,PS_PurchaseReceipt> purchases, Listeners.aMemberPurchaseRegListener listener)
	{
		try{
			mAmemberPurchaseRegListener = listener;
			mAccessT = accessToken;
			isLoggedIn = true;
			mPurchases = new ArrayList<PS_PurchaseReceipt>();
			// Only the map values are kept, in HashMap iteration order, which is unspecified.
			for (Map.Entry<String, PS_PurchaseReceipt> entry : purchases.entrySet()) {
			    mPurchases.add(entry.getValue());
			}
			
			//Get the list of products
			obtainAmemberProductsList();
		}catch(Exception ex){ ex.printStackTrace(); }
	}
	
	@Override
	protected void checkPurchaseReciepts(boolean start)
	{
		try{
			if(start)
			{
				if(mPurchases != null && mPurchases.size() > 0)
				{
					toProcess = new Stack<PS_PurchaseReceipt>();
					
					for (PS_PurchaseReceipt purchase : mPurchases) {
						// Receipts with no matching member product id are dropped; matched ones
						// get that id written over their orderId before they are posted.
						String aMemberID = getAmemberProductId(purchase.productId);
						if(!TextUtils.isEmpty(aMemberID))
						{
							purchase.orderId = aMemberID;
							toProcess.add(purchase);
						}
					}
					
					if(!toProcess.empty())
					{
						// Clearing mPurchases turns a repeated start call into a no-op until
						// obtainPurchasesToRegister supplies a new batch.
						mPurchases = null;
						checkPurchaseReciepts(false);
					}
				}
			}else{
				if(toProcess != null)
				{
					if(toProcess.empty())
					{
						toProcess = null;
					}else{
						// The stack pops the last pushed receipt first, so receipts are posted in
						// reverse of the loop order.
						PS_PurchaseReceipt tReceipt = toProcess.pop();
						postReceiptId(tReceipt);
					}
				}
			}
		}catch(Exception ex){ ex.printStackTrace(); }
	}
	
	@Override
	protected void onReceiptHandlerSuccess(PS_PurchaseReceipt receipt, SimpleResponse response)
	{
		try{
			//Sent to member service and got a successful return message
			String productID = receipt.productId;
			if(mAmemberPurchaseRegListener != null)
			{
				mAmemberPurchaseRegListener.onPurchaseRegistered(productID);
			}
			// The next receipt is posted only after this one succeeds; once the stack is empty,
			// the following call sets toProcess to null.
			checkPurchaseReciepts(false);
		}catch(Exception ex){ ex.printStackTrace(); }
	}
}
