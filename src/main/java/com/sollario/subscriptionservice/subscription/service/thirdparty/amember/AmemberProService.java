package com.sollario.subscriptionservice.subscription.service.thirdparty.amember;

import android.content.Context;

import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;

import java.util.Stack;

/**
 * Registers store purchase receipts with an aMember server: fetches the store product to aMember
 * product map, then posts the receipts one by one with the access token.
 */
public class AmemberProService {

    protected final Context mContext;
    protected final AppConfig_SubscriptionModule mConfig;
    protected final Listeners.Listener_Services mListener;

    protected String mAccessT;
    protected boolean isLoggedIn;
    protected Stack<PS_PurchaseReceipt> toProcess;

    public AmemberProService(Context context, AppConfig_SubscriptionModule config, Listeners.Listener_Services listener) {
        mContext = context;
        mConfig = config;
        mListener = listener;
    }

    /** Fetches the product map from the server, then calls checkPurchaseReciepts(true). */
    protected void obtainAmemberProductsList() {
        throw new UnsupportedOperationException("pending: amember");
    }

    /** The aMember product id for a store product id; "" when unmapped. */
    protected String getAmemberProductId(String storeProductId) {
        throw new UnsupportedOperationException("pending: amember");
    }

    /** Posts one receipt; on success calls onReceiptHandlerSuccess. */
    protected void postReceiptId(PS_PurchaseReceipt receipt) {
        throw new UnsupportedOperationException("pending: amember");
    }

    protected void checkPurchaseReciepts(boolean start) {
        throw new UnsupportedOperationException("pending: amember");
    }

    protected void onReceiptHandlerSuccess(PS_PurchaseReceipt receipt, SimpleResponse response) {
        throw new UnsupportedOperationException("pending: amember");
    }
}
