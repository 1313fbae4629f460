package com.sollario.subscriptionservice.subscription.service.thirdparty.amember;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.sollario.httputils.PS_HttpPoster;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * Registers store purchase receipts with an aMember server: fetches the store product to aMember
 * product map, then posts the receipts one by one with the access token.
 * <pre>
 * GET  {serverUrl}/products?key=KEY   -> 200 {"storeProductId": "amemberProductId", ...}
 * POST {serverUrl}/receipts           {key, access_token, product_id (aMember), store_product_id,
 *                                      token, package_name} -> 2xx when registered
 * </pre>
 * Callbacks run on the main thread.
 */
public class AmemberProService {
    private static final String TAG = "AmemberProService";

    protected final Context mContext;
    protected final AppConfig_SubscriptionModule mConfig;

    protected String mAccessT;
    protected boolean isLoggedIn;
    protected Stack<PS_PurchaseReceipt> toProcess;

    /** Store product id to aMember product id, as the server last sent it. */
    private final HashMap<String, String> mProducts = new HashMap<>();

    /**
     * The listener is not kept.
     */
    public AmemberProService(Context context, AppConfig_SubscriptionModule config, Listeners.Listener_Services listener) {
        mContext = context;
        mConfig = config;
    }

    /** Fetches the product map from the server, then calls checkPurchaseReciepts(true). */
    protected void obtainAmemberProductsList() {
        String url = mConfig.serverUrl + "/products?key=" + Uri.encode(mConfig.apiKey);
        PS_HttpRetriever retriever = new PS_HttpRetriever(mContext, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String response) {
                try {
                    JSONObject map = new JSONObject(response);
                    // Cleared only after the response parsed. A malformed answer keeps the
                    // previous map and does not start the queue.
                    mProducts.clear();
                    for (Iterator<String> it = map.keys(); it.hasNext(); ) {
                        String storeId = it.next();
                        // optString turns non-string values into text. For example, 12 becomes
                        // "12".
                        mProducts.put(storeId, map.optString(storeId));
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "bad product map: " + response);
                    return;
                }
                // The queue starts only once the map is loaded, so receipts can get aMember
                // product ids.
                checkPurchaseReciepts(true);
            }

            @Override
            public void cancelled() {
                Log.w(TAG, "product map not fetched from " + mConfig.serverUrl);
            }
        });
        // The map is read fresh each time; an old copy must not stand in for it.
        retriever.setUseCache(false);
        retriever.execute();
    }

    /** The aMember product id for a store product id; "" when unmapped. */
    protected String getAmemberProductId(String storeProductId) {
        String id = storeProductId == null ? null : mProducts.get(storeProductId);
        return id == null ? "" : id;
    }

    /**
     * Posts one receipt (its orderId holds the aMember product id); on a 2xx answer calls
     * onReceiptHandlerSuccess. Nothing is posted until logged in with an access token.
     */
    protected void postReceiptId(final PS_PurchaseReceipt receipt) {
        // The receipt is dropped, not requeued. With no success to call
        // checkPurchaseReciepts(false), the queue stops here.
        if (!isLoggedIn || mAccessT == null || mAccessT.isEmpty()) {
            Log.w(TAG, "not logged in: receipt not posted");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("key", mConfig.apiKey);
            body.put("access_token", mAccessT);
            body.put("product_id", receipt.orderId);
            body.put("store_product_id", receipt.productId);
            body.put("token", receipt.token);
            body.put("package_name", receipt.packageName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // An array, so the callback can set the code from inside an anonymous class.
        final int[] code = {0};
        PS_HttpPoster poster = new PS_HttpPoster(mConfig.serverUrl + "/receipts", body, new PS_HttpPoster.HttpPosterListener() {
            @Override
            public void finished(String response) {
                // A code that never arrived stays 0 and counts as refused, so the queue stops.
                if (code[0] >= 200 && code[0] < 300) {
                    onReceiptHandlerSuccess(receipt, new SimpleResponse(code[0], response));
                } else {
                    Log.w(TAG, "receipt refused (" + code[0] + "): " + response);
                }
            }

            @Override
            public void cancelled() {
                Log.w(TAG, "receipt not posted to " + mConfig.serverUrl);
            }
        });
        // Called in the background before finished, which runs on the main thread.
        poster.setResponseCodeListener(c -> code[0] = c);
        poster.execute();
    }

    /** Posts the next queued receipt; subclasses fill the queue when start is true. */
    protected void checkPurchaseReciepts(boolean start) {
        // start=true posts nothing here. It is a later onReceiptHandlerSuccess that pops the next
        // receipt. Stack order means the last receipt pushed is posted first.
        if (!start && toProcess != null && !toProcess.empty()) {
            postReceiptId(toProcess.pop());
        }
    }

    /** A receipt was registered: goes on with the queue. */
    protected void onReceiptHandlerSuccess(PS_PurchaseReceipt receipt, SimpleResponse response) {
        // One receipt at a time: the next is posted only after this one succeeded.
        checkPurchaseReciepts(false);
    }
}
