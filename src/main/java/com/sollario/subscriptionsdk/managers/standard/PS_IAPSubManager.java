/*
 * Works out which subscriptions the current user holds and keeps them as map entries keyed by
 * publication GUID, or under APP_SUBSCRIPTION for an app-wide subscription, which makes
 * containsKey true for every key. verifyProducts clears the map, records the listener and user,
 * then branches on the platform. The Google path queries the billing manager for the product ids
 * and handles the answer in inventoryQueryListener. The Amazon path re-checks each locally stored
 * purchase with the server and syncs the local database. Each started path finishes through the
 * listener's verified or failed method, and destroy silences the callbacks that test isDestroyed.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.googlebilling.PurchaseListeners;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.R;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;
import com.sollario.utilities.NetworkUtils;
import com.sollario.utilities.component.IndexedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PS_IAPSubManager extends LinkedHashMap<String, PS_SubscriptionPurchase>
{
    // New subscription way (one subscription to access everything shebang)
    public static String APP_SUBSCRIPTION = "00000000-0000-0000-0000-000000000000";
    protected static String TAG = "PS_SubscriptionManager";
    private static final long serialVersionUID = 1L;
    protected Context mContext;
    protected PS_SubsDataSource mDataSource;
    /**
     * Set by verifyProducts and read later from asynchronous callbacks, so whichever call set it
     * last receives the result.
     */
    protected PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener;
    protected String mCurrentUser;
    protected int mPlatform;
    protected GoogleBillingManager iabHelper;
    public ArrayList<String> consumableProducts;
    protected boolean isDestroyed = false;
    protected ArrayList<PS_SubscriptionProduct> googleProducts;
    /**
     * Chooses how the Google path finds purchases: true walks the products passed in, in their
     * given order, while false walks every purchase the billing manager holds. The default comes
     * from the checkpsdatabase resource.
     */
    protected boolean mCheckPSDatabase;

    public PS_IAPSubManager(PS_SubsDataSource dataSource, Context context, int platform, GoogleBillingManager helper)
    {
        this.mDataSource = dataSource;
        this.mContext = context;
        this.mPlatform = platform;
        this.iabHelper = helper;

        // Default value for the checking of the psSubscriptionDatabase
        this.mCheckPSDatabase = mContext.getResources().getBoolean(R.bool.checkpsdatabase);
    }


    /**
     * Example: once an APP_SUBSCRIPTION entry exists, containsKey of any publication GUID returns
     * true.
     */
    @Override
    public boolean containsKey(Object key)
    {
        // Any parent class overrides must pick up the PS UNIVERSAL SUB key
        if (super.containsKey(APP_SUBSCRIPTION))
            return true;
        else
            return super.containsKey(key);
    }

    // Public Methods
    public void destroy()
    {
        isDestroyed = true;
        mContext = null;
        mDataSource = null;
    }

    /**
     * Only platform values 0 and 1 start a check; any other value clears the map and never calls
     * the listener.
     */
    public void verifyProducts(PS_Misc.SubscriptionsVerifiedListener listener, String currentUser, final ArrayList<PS_SubscriptionProduct> products)
    {
        this.subscriptionsVerifiedListener = listener;
        this.mCurrentUser = currentUser;

        //Reset the verified subscriptions
        clear();

        // 0 = Google, 1 = Amazon
        switch (mPlatform)
        {
            case 0:
                verifyGoogleProduct(products);
                break;
            case 1:
                verifyAmazonProduct();
                break;
        }
    }

    /**
     * Null products skip the billing query and report verified at once. Otherwise the product ids
     * go to queryProducts, and the answer arrives in the listener from getInventoryListener, which
     * subclasses can replace.
     */
    protected void verifyGoogleProduct(final ArrayList<PS_SubscriptionProduct> products)
    {
        try
        {
            googleProducts = products;
            if (products != null)
            {
                ArrayList<String> emproducts = new ArrayList<String>();
                //Add all the subscriptions to our inventory list
                for (PS_SubscriptionProduct product : products)
                    emproducts.add(product.product_id);

                //Lets do a check for these products
                iabHelper.queryProducts(emproducts, getInventoryListener());
            } else
            {
                if (!isDestroyed)
                    subscriptionsVerifiedListener.onSubscriptionsVerified();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Result 0 is the OK billing response. Any other code, or OK with null details, goes to
     * onSubcriptionsFailed, and the verified call is skipped.
     */
    protected PurchaseListeners.QueryInventoryFinishedListener inventoryQueryListener = new PurchaseListeners.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(int result, Collection<SkuDetails> skuDetails)
        {
            // 0 = billing response OK
            if (result != 0)
            {
                if (!isDestroyed)
                    subscriptionsVerifiedListener.onSubcriptionsFailed(result);
                return;
            } else
            {
                if (skuDetails != null)
                {

                    // Indexes the returned details by SKU so each purchase can be matched to its
                    // product type; only purchases whose type is subs are stored.
                    HashMap<String, SkuDetails> productDetailsMap = new HashMap<String, SkuDetails>();
                    for (SkuDetails detail : skuDetails)
                    {
                        productDetailsMap.put(detail.getSku(), detail);
                    }

                    //Lets loop over all our purchases, find any that we own
                    if (mCheckPSDatabase)
                    {
                        // Stops at the first subs product that has purchases, so this path stores
                        // at most one entry. Example: for products A (no purchase) and B (subs,
                        // purchased), A logs no purchase and B is stored.
                        for (PS_SubscriptionProduct product : googleProducts)
                        {
                            String skuCheck = product.product_id;
                            //Get the purchases for this sku
                            HashMap<String, Purchase> purchaseDetailsMap = iabHelper.getPurchases(skuCheck);
                            if (purchaseDetailsMap != null)
                            {
                                SkuDetails detail = productDetailsMap.get(skuCheck);
                                if (detail != null && "subs".equalsIgnoreCase(detail.getType()))
                                {
                                    // Only the first purchase in this SKU's map is used.
                                    Map.Entry<String, Purchase> entry = purchaseDetailsMap.entrySet().iterator().next();
                                    Purchase entitlement = entry.getValue();
                                    Log.d(TAG, "Checking SUBS Manager: Has sub " + entitlement.getOriginalJson());
                                    // The developer payload carries the publication GUID. An empty
                                    // payload means an app-wide purchase, which is stored under
                                    // APP_SUBSCRIPTION.
                                    if (entitlement.getDeveloperPayload().isEmpty())
                                    {
                                        //We don't have a publication guid, so store it as the app-wide subscription
                                        put(APP_SUBSCRIPTION, createSubPurchaseObject(entitlement));
                                        TXLogger.recordActivity(mContext, "retrieveGoogleV3Subscription:upgrade:finished, purchase:" + entitlement.getOriginalJson());
                                    } else
                                    {
                                        //We have a publication guid, map it back to our subscription object
                                        put(entitlement.getDeveloperPayload(), createSubPurchaseObject(entitlement));
                                        TXLogger.recordActivity(mContext, "retrieveGoogleV3Subscription:finished, purchase:" + entitlement.getOriginalJson());
                                    }
                                    break;
                                }
                            } else
                            {
                                Log.d(TAG, "Checking SUBS Manager: NO Purchase");
                            }
                        }
                    } else
                    {
                        // Walks every SKU that has purchases, skipping any SKU with no details
                        // from this query or with a type other than subs; the break keeps only the
                        // first match.
                        HashMap<String, HashMap<String, Purchase>> mPurchases = iabHelper.getPurchases();
                        if (mPurchases != null && mPurchases.size() > 0)
                        {
                            for (String skuCheck : mPurchases.keySet())
                            {
                                SkuDetails detail = productDetailsMap.get(skuCheck);
                                if (detail != null)
                                {
                                    if ("subs".equalsIgnoreCase(detail.getType()))
                                    {
                                        HashMap<String, Purchase> purchase = mPurchases.get(skuCheck);
                                        Map.Entry<String, Purchase> entry = purchase.entrySet().iterator().next();
                                        Purchase entitlement = entry.getValue();
                                        Log.d(TAG, "Checking SUBS Manager: Has sub " + entitlement.getOriginalJson());
                                        if (entitlement.getDeveloperPayload().isEmpty())
                                        {
                                            //We don't have a publication guid, so store it as the app-wide subscription
                                            put(APP_SUBSCRIPTION, createSubPurchaseObject(entitlement));
                                            TXLogger.recordActivity(mContext, "retrieveGoogleV3Subscription:upgrade:finished, purchase:" + entitlement.getOriginalJson());
                                        } else
                                        {
                                            //We have a publication guid, map it back to our subscription object
                                            put(entitlement.getDeveloperPayload(), createSubPurchaseObject(entitlement));
                                            TXLogger.recordActivity(mContext, "retrieveGoogleV3Subscription:finished, purchase:" + entitlement.getOriginalJson());
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }

                } else
                {
                    subscriptionsVerifiedListener.onSubcriptionsFailed(result);
                    return;
                }
            }
            // Reached after either branch with an OK result, even when nothing was stored, so an
            // empty map plus a verified call means no subscription was found.
            if (!isDestroyed)
                subscriptionsVerifiedListener.onSubscriptionsVerified();
        }
    };

    /**
     * Subclasses can override this to supply their own inventory handling.
     */
    protected PurchaseListeners.QueryInventoryFinishedListener getInventoryListener()
    {
        return inventoryQueryListener;
    }

    /**
     * Without a network connection, or once destroyed, reports verified straight away without
     * touching the database.
     */
    protected void verifyAmazonProduct()
    {
        try
        {
            if (NetworkUtils.isConnected(mContext) && !isDestroyed)
            {
                //We check the local storage database against an external server
                IndexedHashMap<String, PS_SubscriptionPurchase> mDatabaseSubs = mDataSource.getSubscriptions();

                //Store the count in a local var
                final int subsCount = mDatabaseSubs.size();
                // The counter starts at the number of stored rows, and each row decrements it
                // once, either immediately or when its server answer arrives; at zero the verified
                // listener fires. Example: with three rows, one for another user, the count drops
                // from 3 to 2 at once, and the two server answers bring it to 0. With no rows it
                // fires inside the constructor.
                final Semaphore semaphore = new Semaphore(subsCount, new SemaphoreListener()
                {
                    @Override
                    public void onFinished()
                    {
                        try
                        {
                            if (!isDestroyed)
                                subscriptionsVerifiedListener.onSubscriptionsVerified();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                //Run over existing subscriptions from database and re-verify with Amazon
                for (int i = 0; i < subsCount; i++)
                {
                    final PS_SubscriptionPurchase unverifiedSubscription = mDatabaseSubs.getByIndex(i);

                    // Rows for the current user are re-verified; when the platform is 0, every row
                    // is re-verified regardless of user.
                    if (unverifiedSubscription.user_id.equals(mCurrentUser) || mPlatform == 0)
                    {

                        //Verify their subscriptions against the Amazon server
                        API_Helper.verifyAmazonSubscription(unverifiedSubscription.product_id, unverifiedSubscription.user_id, unverifiedSubscription.google_token, mContext.getPackageName(), mContext, new
                                API_Helper.VerifySubscriptionListener()
                                {

                                    @Override
                                    public void onVerified(PS_SubscriptionPurchase purchase, boolean successfullyVerified)
                                    {
                                        try
                                        {
                                            // Once destroyed, the answer is ignored and the
                                            // counter is not decremented, so the verified listener
                                            // does not fire.
                                            if (!isDestroyed)
                                            {
                                                // A returned purchase is stored under its
                                                // publication GUID. If its token differs from the
                                                // stored one, the old row is replaced so the next
                                                // run checks the new token. A null purchase deletes
                                                // the row.
                                                if (purchase != null)
                                                {
                                                    //Add to our subscriptions
                                                    put(purchase.publication_guid, purchase);

                                                    // Google Token has changed - resync with the database
                                                    if (!purchase.google_token.equals(unverifiedSubscription.google_token))
                                                    {
                                                        // Lets delete the local token
                                                        mDataSource.deleteSubscription(unverifiedSubscription.id);
                                                        // Save the new one
                                                        mDataSource.createSubscription(purchase);
                                                    }
                                                } else
                                                {
                                                    mDataSource.deleteSubscription(unverifiedSubscription.id);
                                                }

                                                //Let the other threads know we're done with this one!
                                                semaphore.count();

                                            }
                                        } catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    } else
                    {
                        // For subscriptions that do not match the current user and we are not a google device, lets go on our merry way...
                        semaphore.count();
                    }
                }
            } else
            {
                if (!isDestroyed)
                    subscriptionsVerifiedListener.onSubscriptionsVerified();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null entitlement yields an empty purchase object. Otherwise the user id comes from
     * verifyProducts and the edition GUID from the developer payload; no publication GUID or end
     * date is set here.
     */
    protected PS_SubscriptionPurchase createSubPurchaseObject(Purchase entitlement)
    {
        PS_SubscriptionPurchase subscriptionPurchase = new PS_SubscriptionPurchase();
        if (entitlement != null)
        {
            try
            {
                subscriptionPurchase.user_id = this.mCurrentUser;
                subscriptionPurchase.edition_guid = entitlement.getDeveloperPayload();
                subscriptionPurchase.google_token = entitlement.getPurchaseToken();
                subscriptionPurchase.product_id = entitlement.getSku();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return subscriptionPurchase;
    }

    protected interface SemaphoreListener
    {
        public void onFinished();
    }

    /**
     * Counts finished asynchronous checks on a plain int and calls its listener whenever a
     * decrement leaves the count at or below zero.
     */
    protected class Semaphore
    {
        private int count;
        private SemaphoreListener listener;

        public Semaphore(int count, SemaphoreListener listener)
        {
            this.count = count;
            this.listener = listener;

            // A starting count of zero or less finishes immediately, since no count call would
            // ever arrive to trigger it.
            if (count <= 0)
            {
                listener.onFinished();
            }
        }

        public void count()
        {
            count--;
            if (count <= 0 && listener != null)
            {
                listener.onFinished();
            }
        }
    }

}
