/*
 * Connects the subscription layer to Google Play billing: construction starts a licence check, and
 * every outcome of that check leads to completeCheck, which records any reported user in memory
 * and in shared preferences and then sets up the billing helper. When the helper's init completes,
 * the ready listener hears either that billing is ready for the current user or that it is not
 * supported; a failed init also reports not supported. Purchases go through purchaseItem, which
 * uses cached SKU details when present and otherwise queries the product first and then retries.
 * mHelper stays null until the licence check has called back, so callers should wait for
 * onBillingReady before querying products or purchasing.
 */
package com.sollario.subscriptionsdk.google;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.googlebilling.PurchaseListeners;
import com.sollario.googlelicensing.Listeners;
import com.sollario.googlelicensing.SimpleChecker;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.R;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.utilities.Consts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class PS_GoogleBillingManager extends PS_BillingManager
{
    private SimpleChecker mSimpleChecker;
    private int RC_REQUEST = 10001;
    private GoogleBillingManager mHelper;
    private PurchaseListeners.OnIabPurchaseFinishedListener mPurchaseListener;
    private String publicKey;
    /**
     * Placeholder user held in mCurrentUser until the licence check reports a non-empty user.
     */
    private static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";
    /**
     * Used both as the preferences file name and as the key under which the user string is stored.
     */
    private String SHARED_PREFS_FILE = "currentUser";
    private boolean mCheckPSDatabase;
    private static String TAG = "PS_GoogleBillingManager";


    private SharedPreferences sharedPrefs;
    /**
     * Billing setup does not start here directly; it starts only from completeCheck once the
     * licence checker calls back.
     */
    public PS_GoogleBillingManager(Context mContext, final PS_Misc.BillingReadyListener billingReadyListener,final String publicKey,PurchaseListeners.OnIabPurchaseFinishedListener mOnIAPurchaseFinishListener)
    {
        super(mContext,billingReadyListener,null);
        try
        {
            this.publicKey = publicKey;
            mCurrentUser = DEFAULT_USER;
            mPurchaseListener = mOnIAPurchaseFinishListener;
            mCheckPSDatabase = mContext.getResources().getBoolean(R.bool.checkpsdatabase);
            sharedPrefs = mContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);


            // The checker is kept in a field so completeCheck can release it after the result
            // arrives.
            mSimpleChecker = new SimpleChecker(mContext,publicKey);
            // Success, failure and developer error are all handled the same way, so billing setup
            // proceeds whatever the licence result is.
            mSimpleChecker.doCheck(new Listeners.LicenceListener()
            {
                @Override
                public void success(int i, String user)
                {
                    completeCheck(i,user);
                }

                @Override
                public void failed(int i, String user)
                {
                    completeCheck(i,user);
                }

                @Override
                public void developerError(int i, String user)
                {
                    completeCheck(i,user);
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void completeCheck(int iResponse,String mUser)
    {
        try
        {
            // The checker is released before setup because it is not used again after its single
            // result.
            mSimpleChecker.onDestroy();
            // An empty user leaves mCurrentUser unchanged (DEFAULT_USER unless it was changed
            // elsewhere) and nothing is saved.
            if(!TextUtils.isEmpty(mUser))
            {
                mCurrentUser = mUser;
                saveUser(mUser);
            }
            initializeSetup();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously and its boolean result is not checked.
     */
    private void saveUser(String mUser)
    {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(SHARED_PREFS_FILE,mUser);
        editor.commit();
    }


    /**
     * Each call creates a fresh helper and replaces any earlier one in mHelper.
     */
    private void initializeSetup()
    {
        try
        {
            if(Consts.isDebug)
                Log.d(this.getClass().getSimpleName(), "Current user " + mCurrentUser);
            mHelper = new GoogleBillingManager();
            mHelper.init(mContext,new com.sollario.utilities.Listeners.CompleteFailedListener()
            {
                @Override
                public void complete()
                {
                    try
                    {
                        if(!TextUtils.isEmpty(mCurrentUser))
                        {
                            // Without subscription support, code 0 is reported and neither
                            // onBillingReady nor onProductsReady runs.
                            if (!mHelper.subscriptionsSupported())
                            {
                                if(mBillingReadyListener != null)
                                    mBillingReadyListener.onBillingNotSupported(0);
                                return;
                            }
                            else
                            {
                                if(mBillingReadyListener != null)
                                {
                                    // onProductsReady runs only when a listener is set, right
                                    // after the ready callback.
                                    mBillingReadyListener.onBillingReady(mCurrentUser);
                                    onProductsReady();
                                }
                            }
                        }
                        else
                        {
                            //Got here due to denying permission
                            Log.w("Robin","mCurrentUser is null, most likely from denied accounts permission");
                            if(mBillingReadyListener != null)
                            {
                                // This branch skips the subscription-support check and reports
                                // ready with the empty user.
                                mBillingReadyListener.onBillingReady(mCurrentUser);
                                onProductsReady();
                            }
                        }

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed()
                {
                    try
                    {
                        // Init failure reports the same code 0 as the unsupported-subscriptions
                        // case.
                        if(mBillingReadyListener != null)
                            mBillingReadyListener.onBillingNotSupported(0);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onTransactionsRestored()
    {
    }

    /**
     * Builds one product per key of the helper's purchase map, setting only product_id. It never
     * returns an empty list: no helper, a null map, an empty map or an exception all give null.
     * For example, keys "a" and "b" give two products with those IDs.
     */
    @Override
    public ArrayList<PS_SubscriptionProduct> obtainProducts()
    {
        try
        {
            if(mHelper != null)
            {
                HashMap<String,HashMap<String,Purchase>> mPurchaseMap = mHelper.getPurchases();
                if(mPurchaseMap != null)
                {
                    Set<String> mKeySet = mPurchaseMap.keySet();
                    ArrayList<PS_SubscriptionProduct> purchases = new ArrayList<PS_SubscriptionProduct>();
                    for(String guid: mKeySet)
                    {
                        PS_SubscriptionProduct mProduct = new PS_SubscriptionProduct();
                        mProduct.product_id = guid;
                        purchases.add(mProduct);
                    }
                    if(purchases.size() > 0)
                        return purchases;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only SKU details already cached by the helper are returned; IDs with no cached details are
     * skipped. A null list or null helper throws inside the try, so the result is whatever was
     * collected so far, possibly empty.
     */
    public ArrayList<SkuDetails> getSkuProductList(ArrayList<String> productStringList)
    {
        ArrayList<SkuDetails> mAllProducts = new ArrayList<SkuDetails>();
        SkuDetails product;
        try
        {
            for (String product_id : productStringList)
            {
                product = mHelper.getSkuDetails(product_id);
                if(product != null)
                    mAllProducts.add(product);
            }
            mAllProducts.trimToSize();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mAllProducts;
    }

    /**
     * Subscriptions and edition purchases take the same path; the two request methods differ only
     * in name.
     */
    @Override
    public void requestSubscriptionPurchase(final Activity mActivity, final String product_id, final String token)
    {
        purchaseItem(mActivity,product_id,token);
    }

    @Override
    public void requestEditionPurchase(final Activity mActivity, final String product_id, final String token)
    {
        purchaseItem(mActivity,product_id,token);
    }

    /**
     * Result 0 from the query counts as success and re-enters this method, which then finds the
     * details cached; any other result ends with no purchase and no callback.
     */
    private void purchaseItem(final Activity mActivity, final String product_id, final String token)
    {
        try
        {
            SkuDetails mProduct = mHelper.getSkuDetails(product_id);
            //Check to see if cached first
            if(mProduct == null)
            {
                mHelper.queryProducts(new ArrayList<String>(Collections.singleton(product_id)), new PurchaseListeners.QueryInventoryFinishedListener()
                {
                    @Override
                    public void onQueryInventoryFinished(int result, Collection<SkuDetails> inv)
                    {
                        if(result == 0)
                            purchaseItem(mActivity,product_id,token);
                    }
                });
            }
            else
                mHelper.purchaseItem(mActivity,mProduct, mPurchaseListener, token);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public GoogleBillingManager getGooglePurchaseHelper()
    {
        return mHelper;
    }

    @Override
    public void restoreTransactions(PS_Misc.TransactionRestoreListener restoreListener)
    {

    }
}
