/*
 * Coordinates in-app purchasing for one of two store platforms and decides what content the
 * current user may open. The constructor picks a billing manager by platform and gives it this
 * class's purchase callbacks; when billing reports ready, onBillingIntialized builds the data
 * source and the legacy, login, subscription and single-edition managers. initialize(listener)
 * then loads products and runs a chain of legacy, subscription, single-edition and login checks,
 * each step re-entering initialize() once its flag is set. Purchase requests store one current
 * listener, which the platform callbacks call after recording the purchase, optionally reporting
 * it to the server and consuming it. Access checks query the managers in a fixed order, and
 * destroy() sets isDestroyed, which the verification callbacks and successful-purchase paths check
 * before touching state.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.model.ProductType;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.googlebilling.PurchaseListeners;
import com.sollario.subscriptionsdk.amazon.PS_AmazonBillingManager;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.google.PS_GoogleBillingManager;
import com.sollario.subscriptionsdk.managers.legacy.PS_LegacyManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;
import com.sollario.subscriptionsdk.managers.standard.PS_SingleEditionManager;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class PS_SubscriptionManager {

    public static boolean SANDBOX = false;

    public static String CONSUMBLE = "consumable";
    public static String ENTITLEMENT = "entitlement";
    /**
     * Matched exactly against each downloaded product's item_type in downloadProducts; any other
     * value, including the consumable and entitlement strings, puts the product in singleProducts.
     */
    public static String SUBSCRIPTION = "subscription";
    /**
     * Platform codes taken by the constructor; any other value leaves mBillingManager null, and
     * the methods that check it then do nothing.
     */
    public static final int GOOGLE = 0;
    public static final int AMAZON = 1;
    private static String TAG = PS_SubscriptionManager.class.getSimpleName();

    /**
     * Built in onBillingIntialized for the current billing user, so it is null before billing is
     * ready and after destroy(); hence the null checks around it.
     */
    private PS_SubsDataSource mDataSource;
    /**
     * Instantiated by reflection in onBillingIntialized and replaced in the constructor when a
     * class is given; it must be a PS_LoginManager type with an accessible no-argument
     * constructor, and if newInstance throws one of the caught exceptions mLoginManager stays
     * null.
     */
    protected Class mLoginManagerClass = PS_LoginManager.class;
    private String mBundleID;
    private Context mContext;
    private int mPlatform;
    /**
     * mBillingAvailable is null until the billing manager reports ready or not supported;
     * mCheckPSDatabase comes from a boolean resource and chooses the server-database path in
     * initialize and in the Google purchase callback.
     */
    private Boolean mBillingAvailable, mCheckPSDatabase;
    /**
     * The same list object is assigned to both managers, so ids added later through
     * checkIfConsumeable are seen by them as well as by the local consume check in the Google
     * callback.
     */
    protected ArrayList<String> consumableProducts = new ArrayList<>();

    /**
     * Null means not loaded yet; getProducts uses that to decide between returning this list and
     * calling the server.
     */
    protected ArrayList<PS_SubscriptionProduct> purchaseProducts;
    /**
     * Filled only by downloadProducts, so on the local-products path this list and singleProducts
     * stay empty.
     */
    protected ArrayList<PS_SubscriptionProduct> subscriptionProducts = new ArrayList<>();
    protected ArrayList<PS_SubscriptionProduct> singleProducts = new ArrayList<>();
    private PS_IAPSubManager mIAPSubManager;
    private PS_LegacyManager mLegacyManager;
    private PS_LoginManager mLoginManager;
    private PS_SingleEditionManager mSingleEditionsManager;
    private PS_BillingManager mBillingManager;
    /**
     * Set in onBillingIntialized and refreshed from the billing manager in initialize() and, when
     * still null, in the Amazon purchase callback.
     */
    private String mCurrentUser;
    private PS_Misc.SubscriptionsVerifiedListener mSubscriptionsVerifiedListener;
    private PS_Misc.TransactionRestoreListener mTransactionRestoreListener;
    /**
     * Counts Amazon subscription verifications still in flight; the stored restore listener fires
     * once it drops to zero or below.
     */
    private int mOutstandingRequests = 0;
    private PS_Misc.ItemRevokedListener mItemRevokedListener;
    /**
     * Step flags for the initialize() chain; each is set when its step ends, whether it succeeded
     * or failed, and none is reset here, so each step runs at most once per instance.
     */
    private boolean mLegacyCheck = false, mSubcheck = false, mSingleCheck = false, mLoginCheck = false;
    /**
     * Only one purchase listener is held; a new request replaces it, so the result of an earlier
     * purchase still in progress reaches the newer listener.
     */
    private PS_Misc.PurchaseListener mCurrentPurchaseListener;
    private boolean mSkipLegacy = false;
    /**
     * Notified after an Amazon subscription is verified and after simulatePuchase verifies one.
     */
    private ArrayList<PS_Misc.SubsObserver> mObservers = new ArrayList<>();
    private boolean isDestroyed = false;

    /**
     * Handles a finished Google purchase: a non-OK result reports failure, while an OK result on a
     * live instance builds a receipt and branches on the SKU type into the subscription or
     * single-purchase path.
     */
    private PurchaseListeners.OnIabPurchaseFinishedListener mGooglePurchaseListener = new PurchaseListeners.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(BillingResult result, final Purchase purchase) {

            // Failure is reported without checking isDestroyed, so a listener still set after
            // destroy() receives it.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                if (mCurrentPurchaseListener != null) {
                    mCurrentPurchaseListener.onPurchaseFail();
                }
            } else if (!isDestroyed) {

                String packageName = purchase.getPackageName();
                final String productId = purchase.getSku();
                final String purchaseToken = purchase.getPurchaseToken();
                final String developerPayload = purchase.getDeveloperPayload();
                final String orderId = purchase.getOrderId();
                // The SKU type from these details, not the purchase itself, decides the branch
                // below.
                SkuDetails skuDetails = mBillingManager.getGooglePurchaseHelper().getSkuDetails(purchase.getSku());

                // One receipt is built here and passed to every success path of this purchase.
                final PS_PurchaseReceipt purchaseReceipt = new PS_PurchaseReceipt(purchaseToken, orderId, packageName, productId, developerPayload);
                purchaseReceipt.setProductType(skuDetails.getType());
                // Case-insensitive match on the subscription type; every other type, such as
                // in-app, takes the single-purchase branch.
                if (BillingClient.SkuType.SUBS.equalsIgnoreCase(skuDetails.getType())) {

                    // Keyed by the developer payload, which createSubPurchaseObject also copies
                    // into edition_guid.
                    mIAPSubManager.put(purchase.getDeveloperPayload(), createSubPurchaseObject(purchase));
                    // With the server database on, the purchase is reported as successful whether
                    // the server call finishes or fails; the store result alone decides success.
                    if (mCheckPSDatabase) {
                        API_Helper.addGoogleSubscription(mContext, packageName, mCurrentUser, productId, purchaseToken, orderId, new PS_Misc.APIFinishedListener() {
                            @Override
                            public void finished() {
                                doSuccessfulPurchase(purchaseReceipt);
                            }

                            @Override
                            public void failed() {
                                doSuccessfulPurchase(purchaseReceipt);
                            }
                        });
                    } else {
                        doSuccessfulPurchase(purchaseReceipt);
                    }
                } else {


                    Log.d(TAG, "Purchased: " + purchase.getOriginalJson());
                    // Single purchases are also keyed by developer payload in the single-edition
                    // manager before any server call or consumption.
                    mSingleEditionsManager.put(developerPayload, createSubPurchaseObject(purchase));
                    // On the server path every single purchase is consumed after the server
                    // records it, without checking consumableProducts.
                    if (mCheckPSDatabase) {
                        API_Helper.addGoogleSinglePurchase(mContext, packageName, mCurrentUser, productId, purchaseToken, developerPayload, orderId, new PS_Misc.APIFinishedListener() {
                            @Override
                            public void finished() {
                                // Consumption starts only after the server call finishes, so a
                                // failed server call leaves the purchase unconsumed here.
                                mBillingManager.getGooglePurchaseHelper().consumeAsync(purchase, new PurchaseListeners.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, BillingResult result) {

                                        // Both OK and non-OK consume results end in
                                        // doSuccessfulPurchase; only the logged activity differs.
                                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                                            TXLogger.recordActivity(mContext, "consumeGooglePurchase:failed" + ", purchase:" + purchase.getOriginalJson());

                                            Log.d(TAG, "Failure consuming. Try again on app start");
                                        } else {
                                            TXLogger.recordActivity(mContext, "consumeGooglePurchase:finished" + ", purchase:" + purchase.getOriginalJson());

                                            Log.d(TAG, "Consumed single purchase");
                                        }
                                        doSuccessfulPurchase(purchaseReceipt);
                                    }

                                    // Separate failure callback of the consume listener; it also
                                    // ends in success for the purchase.
                                    @Override
                                    public void failed() {
                                        Log.d(TAG, "Failure consuming. Try again on app start");
                                        TXLogger.recordActivity(mContext, "consumeGooglePurchase:failed");
                                        doSuccessfulPurchase(purchaseReceipt);
                                    }
                                });
                            }

                            @Override
                            public void failed() {
                                // A failed server call skips consumption but still reports the
                                // purchase as successful.
                                Log.d(TAG, "Failure consuming. Try again on app start");
                                TXLogger.recordActivity(mContext, "consumeGooglePurchase:failed");
                                doSuccessfulPurchase(purchaseReceipt);
                            }
                        });
                    } else {


                        // Local path: consume only when the product id is in consumableProducts.
                        // With the list ["coins"], a purchase of "coins" is consumed and then
                        // reported, while "edition1" is reported without consuming and stays
                        // owned.
                        boolean isConsumable = false;
                        for (String sku : consumableProducts) {
                            if (sku.equals(productId)) {
                                isConsumable = true;
                            }
                        }

                        if (isConsumable) {

                            mBillingManager.getGooglePurchaseHelper().consumeAsync(purchase, new PurchaseListeners.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, BillingResult result) {
                                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                                        TXLogger.recordActivity(mContext, "consumeGooglePurchase:failed" + ", purchase:" + purchase.getOriginalJson());

                                        Log.d(TAG, "Failure consuming. Try again on app start");
                                    } else {
                                        TXLogger.recordActivity(mContext, "consumeGooglePurchase:finished" + ", purchase:" + purchase.getOriginalJson());

                                        Log.d(TAG, "Consumed single purchase");
                                    }
                                    // Success is reported after the consume attempt whatever its
                                    // result.
                                    doSuccessfulPurchase(purchaseReceipt);
                                }

                                @Override
                                public void failed() {
                                    doSuccessfulPurchase(purchaseReceipt);
                                }
                            });
                        } else {
                            // Non-consumable purchases are reported at once and stay owned on the
                            // store side.
                            doSuccessfulPurchase(purchaseReceipt);
                        }
                    }
                }
            }


        }
    };


    /**
     * Handles Amazon purchase events: subscriptions are stored, verified by the server and then
     * reported, single purchases are stored and sent to the server, and revocations remove stored
     * rows or notify the revoked-item listener.
     */
    private PS_Misc.ItemPurchaseListener mAmazonItemPurchaseListener = new PS_Misc.ItemPurchaseListener() {
        @Override
        public void onItemPurchased(ProductType productType, String eGuid, final String user_id, final String product_id, final String purchase_token) {
            if (!isDestroyed) {
                // A purchase can arrive before onBillingIntialized has set the user, so it is read
                // from the billing manager.
                if (mCurrentUser == null) {
                    mCurrentUser = mBillingManager.getCurrentUser();
                }
                // This receipt constructor takes the bundle id instead of an order id and package
                // name.
                final PS_PurchaseReceipt purchaseReceipt = new PS_PurchaseReceipt(purchase_token, mBundleID, product_id, eGuid);

                // Anything other than consumable or entitled is treated as a subscription.
                if (productType != ProductType.CONSUMABLE && productType != ProductType.ENTITLED) {
                    //SUBSCRIPTION
                    purchaseReceipt.setProductType(BillingClient.SkuType.SUBS);
                    if (mDataSource != null) {
                        // A provisional row is written before verification; the verification
                        // callback replaces it or deletes it by token.
                        mDataSource.createSubscription(product_id, purchase_token, "00000000-0000-0000-0000-000000000000", "", user_id, "");
                    }

                    // Incremented before the async call and decremented in its callback, so
                    // restoreTransactions' caller hears only after all started verifications
                    // return.
                    mOutstandingRequests++;
                    API_Helper.verifyAmazonSubscription(product_id, user_id, purchase_token, mContext.getPackageName(), mContext, new API_Helper.VerifySubscriptionListener() {
                        @Override
                        public void onVerified(PS_SubscriptionPurchase purchase, boolean isSubscriptionActive) {
                            if (!isDestroyed) {
                                if (purchase != null) {
                                    //Update or store new purchase
                                    if (mDataSource != null) {
                                        // Delete by token then insert keeps at most one row per
                                        // token when a purchase is verified again.
                                        mDataSource.deleteSubscriptionByToken(purchase.google_token);
                                        mDataSource.createSubscription(purchase);
                                    }

                                    // The verified purchase always goes to the data source, but
                                    // into the in-memory subscription manager only when it belongs
                                    // to the current user.
                                    if (mCurrentUser.equals(user_id)) {
                                        mIAPSubManager.put(purchase.publication_guid, purchase);
                                    }

                                    // Observers hear of the update before the purchase listener is
                                    // told of success.
                                    notifyObservers();
                                    doSuccessfulPurchase(purchaseReceipt);
                                } else {
                                    // No purchase came back from verification: the provisional row
                                    // is removed and the purchase reported as failed.
                                    mDataSource.deleteSubscriptionByToken(purchase_token);
                                    if (mCurrentPurchaseListener != null) {
                                        mCurrentPurchaseListener.onPurchaseFail();
                                    }

                                }

                                // Decremented on both outcomes. Example: two subscriptions arrive
                                // during a restore, count 2; the first callback leaves 1, the
                                // second leaves 0 and fires the restore listener, which is then
                                // cleared so it fires only once.
                                mOutstandingRequests--;

                                if (mTransactionRestoreListener != null && mOutstandingRequests <= 0) {
                                    mTransactionRestoreListener.onTransactionsRestored();
                                    mTransactionRestoreListener = null;
                                }
                            }
                        }
                    });

                } else {
                    //SINGLE PURCHASE
                    purchaseReceipt.setProductType(BillingClient.SkuType.INAPP);

                    // Built by hand since no store purchase object exists on this platform; the
                    // edition guid is the key in the single-edition manager.
                    PS_SubscriptionPurchase singlePurchase = new PS_SubscriptionPurchase();
                    singlePurchase.edition_guid = eGuid;
                    singlePurchase.google_token = purchase_token;
                    singlePurchase.product_id = product_id;
                    singlePurchase.user_id = user_id;

                    //Store the purchase
                    mSingleEditionsManager.put(singlePurchase.edition_guid, singlePurchase);

                    // The purchase is reported as successful whether the server call finishes or
                    // fails; only on failure is it also written to the local data source, after
                    // the listener has been told.
                    API_Helper.addAmazonSinglePurchase(mContext, mBundleID, user_id, product_id, purchase_token, eGuid, new PS_Misc.APIFinishedListener() {
                        @Override
                        public void finished() {
                            doSuccessfulPurchase(purchaseReceipt);
                        }

                        @Override
                        public void failed() {
                            doSuccessfulPurchase(purchaseReceipt);
                            if (mDataSource != null) {
                                mDataSource.createSingleEdition(product_id, eGuid, user_id, purchase_token);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onItemRevoked(String editionGuid, String product_id, String purchaseToken) {
            // With a token, only the stored subscription row is deleted and no listener is called;
            // without one, the revoked-item listener gets the product id.
            if (purchaseToken != null) {
                if (mDataSource != null) {
                    mDataSource.deleteSubscriptionByToken(purchaseToken);
                }
            } else {
                if (mItemRevokedListener != null) {
                    mItemRevokedListener.onItemRevoked(product_id);
                }
            }
        }

        @Override
        public void onPurchaseFailed() {
            if (mCurrentPurchaseListener != null) {
                mCurrentPurchaseListener.onPurchaseFail();
            }
        }
    };

    /**
     * Should be the first call in any subscription process
     *
     * @param context            Activity Context
     * @param platform           Platform to create correct billing managers and data
     * @param bundleID           BundleID to be used
     * @param skipLegacyCheck    Skip the check for purchases made in a legacy version of the app
     * @param userLoginManager   If you have login data on users for credits etc
     * @param listener           BillingReadyListener()
     * @param licenseKey         Licence key for the platform
     * @param itemRevokedListener Listener for when an item is revoked
     */
    public PS_SubscriptionManager(Context context, final int platform, final String bundleID, boolean skipLegacyCheck, Class userLoginManager, final PS_Misc.BillingReadyListener listener, String licenseKey, PS_Misc.ItemRevokedListener itemRevokedListener) {

        // The constructor only stores arguments and picks a billing manager; the data source and
        // all access managers exist only after billing reports ready.
        mSkipLegacy = skipLegacyCheck;
        mContext = context;
        mPlatform = platform;
        mBundleID = bundleID;
        // Read from a boolean resource at construction; it fixes for this instance whether
        // products come from the server and whether purchases are reported to it.
        mCheckPSDatabase = context.getResources().getBoolean(R.bool.checkpsdatabase);
        mItemRevokedListener = itemRevokedListener;

        // Wraps the caller's listener so that mBillingAvailable is set and onBillingIntialized has
        // built the managers before the caller's onBillingReady runs, letting the caller start
        // initialize() from there.
        PS_Misc.BillingReadyListener readyListener = new PS_Misc.BillingReadyListener() {
            @Override
            public void onBillingReady(String user_id) {
                mBillingAvailable = true;
                onBillingIntialized(user_id);

                if (listener != null) {
                    listener.onBillingReady(user_id);
                }
            }

            @Override
            public void onBillingNotSupported(int platform) {
                mBillingAvailable = false;
                if (listener != null) {
                    // Reports the platform this manager was built for rather than the value the
                    // billing manager passed in.
                    listener.onBillingNotSupported(mPlatform);
                }
            }
        };


        if (userLoginManager != null) {
            mLoginManagerClass = userLoginManager;
        }

        // An unknown platform code matches neither case and leaves mBillingManager null.
        switch (platform) {
            case AMAZON:
                mBillingManager = new PS_AmazonBillingManager(context, readyListener, mAmazonItemPurchaseListener);
                break;
            case GOOGLE:
                mBillingManager = new PS_GoogleBillingManager(context, readyListener, licenseKey, mGooglePurchaseListener);
                break;
        }

    }

    /**
     * @return mLoginManager
     */
    public PS_LoginManager getLoginManager() {
        // Null until billing is ready, or if the login manager class could not be instantiated.
        return mLoginManager;
    }

    /**
     * Is billing/payments available to this user/device.
     *
     * @return mBillingAvailable
     */
    public Boolean isBillingAvailable() {
        // Null until billing reports back; assigning it to a primitive boolean before then throws
        // a NullPointerException from unboxing.
        return mBillingAvailable;
    }

    /**
     * When billing is available we can intialise all our data objects.
     *
     * @param user_id id of the current billing user
     */
    private void onBillingIntialized(String user_id) {

        // Called once billing is ready; everything built here is scoped to this user id.
        mCurrentUser = user_id;
        mDataSource = new PS_SubsDataSource(mContext, mCurrentUser);

        // newInstance needs an accessible no-argument constructor; the two caught exceptions are
        // printed and leave mLoginManager null.
        try {
            mLoginManager = (PS_LoginManager) mLoginManagerClass.newInstance();
            mLoginManager.initialise(mContext);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The helper is passed to both managers even when it stays null because no billing manager
        // exists.
        GoogleBillingManager googlePurchaseHelper = null;
        if (mBillingManager != null) {
            googlePurchaseHelper = mBillingManager.getGooglePurchaseHelper();
        }

        mLegacyManager = new PS_LegacyManager(mContext, mBundleID);
        mIAPSubManager = new PS_IAPSubManager(mDataSource, mContext, mPlatform, googlePurchaseHelper);
        // Hands both managers the shared consumable list so ids added before or after this point
        // are seen by them.
        if (mIAPSubManager != null) {
            mIAPSubManager.consumableProducts = consumableProducts;
        }
        mSingleEditionsManager = new PS_SingleEditionManager(mDataSource, mContext, mPlatform, googlePurchaseHelper, mBundleID);

        if (mSingleEditionsManager != null) {
            mSingleEditionsManager.consumableProducts = consumableProducts;
        }
    }

    /**
     * 1) Start initialisation routine to restore or verify any active subscriptions.
     *
     * @param listener SubscriptionsVerifiedListener
     * @see PS_Misc.SubscriptionsVerifiedListener
     */
    public void initialize(PS_Misc.SubscriptionsVerifiedListener listener) {

        // The listener is called once at the end of the chain, or early when a server product
        // download fails; call this only after billing is ready, since the chain uses managers
        // built in onBillingIntialized.
        mSubscriptionsVerifiedListener = listener;
        mBillingManager.requestProductVerify(new PS_Misc.ReadyListener() {
            @Override
            public void onReady() {
                if (mCheckPSDatabase) {
                    downloadProducts();
                } else {
                    obtainProducts();
                }
            }
        });
    }

    /**
     * 2) Download products available from the database
     *
     * @see PS_Misc.GetProductsListener
     */
    protected void downloadProducts() {
        // If products are already loaded, getProducts returns them synchronously and this split
        // runs on that list.
        getProducts(new PS_Misc.GetProductsListener() {
            @Override
            public void onSuccess(ArrayList<PS_SubscriptionProduct> products) {
                purchaseProducts = products;

                for (PS_SubscriptionProduct p : products) {
                    // Exact, case-sensitive comparison; any other item_type counts as a single
                    // product.
                    if (p.item_type.equals(PS_SubscriptionManager.SUBSCRIPTION)) {
                        subscriptionProducts.add(p);
                    } else {
                        singleProducts.add(p);
                    }
                }

                initialize();
            }

            @Override
            public void onFail() {

                // A failed download ends the whole chain: it reports verified without running the
                // legacy, subscription, single-edition or login checks.
                Toast.makeText(mContext, "Could not verify subscriptions at this time. Please reload the app to try again", Toast.LENGTH_LONG).show();

                if (!isDestroyed) {
                    mSubscriptionsVerifiedListener.onSubscriptionsVerified();
                }
            }
        });
    }

    /**
     * 2) Get products from the billing manager
     */
    protected void obtainProducts() {

        // Exceptions from the billing manager are swallowed; purchaseProducts keeps its earlier
        // value, possibly null, and the chain runs anyway.
        try {
            if (mBillingManager != null) {
                purchaseProducts = mBillingManager.obtainProducts();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initialize();
    }

    /**
     * 3), 4), 5), 6) Restore or verify any active subscriptions or single purchases.
     * Running through Legacy, Subscriptions, Single Editions
     * and then Login Credits.
     */
    protected void initialize() {

        // Each call runs at most one step and returns; that step's callback sets its flag and
        // calls again. With the server database off: call 1 verifies subscriptions, call 2 single
        // editions, call 3 the login check, and call 4 calls the stored listener.
        if (!isDestroyed) {
            mCurrentUser = mBillingManager.getCurrentUser();

            // The legacy check runs only when the server database is on and the caller did not ask
            // to skip it.
            if (mCheckPSDatabase && !mLegacyCheck && !mSkipLegacy) {
                mLegacyManager.doLegacyCheck(new PS_Misc.SubscriptionsVerifiedListener() {
                    @Override
                    public void onSubscriptionsVerified() {
                        mLegacyCheck = true;
                        initialize();
                    }

                    @Override
                    public void onSubcriptionsFailed(int failLimit) {
                        mLegacyCheck = true;
                        initialize();
                    }
                });

            } else if (!mSubcheck) {
                // A failed subscription check still sets the flag and moves on; the fail limit is
                // ignored.
                mIAPSubManager.verifyProducts(new PS_Misc.SubscriptionsVerifiedListener() {
                    @Override
                    public void onSubscriptionsVerified() {
                        mSubcheck = true;
                        initialize();
                    }

                    @Override
                    public void onSubcriptionsFailed(int failLimit) {
                        mSubcheck = true;
                        initialize();
                    }
                }, mCurrentUser, purchaseProducts);

            } else if (!mSingleCheck) {

                // When the subscription manager holds any entry, single-edition verification is
                // skipped and the step is marked done directly.
                if (!mIAPSubManager.isEmpty()) {
                    mSingleCheck = true;
                    initialize();
                } else {
                    mSingleEditionsManager.verifyProducts(new PS_Misc.SubscriptionsVerifiedListener() {
                        @Override
                        public void onSubscriptionsVerified() {
                            mSingleCheck = true;
                            initialize();
                        }

                        @Override
                        public void onSubcriptionsFailed(int failLimit) {
                            mSingleCheck = true;
                            initialize();
                        }
                    }, mCurrentUser, purchaseProducts);
                }
            } else if (!mLoginCheck) {

                mLoginManager.doLoginCheck(new PS_Misc.SubscriptionsVerifiedListener() {
                    @Override
                    public void onSubscriptionsVerified() {
                        mLoginCheck = true;
                        initialize();

                    }

                    @Override
                    public void onSubcriptionsFailed(int failLimit) {
                        mLoginCheck = true;
                        initialize();
                    }
                });

            } else {
                // Final step; if restoreTransactions has already set mSubcheck, the subscription
                // step was skipped on the way here.
                mSubscriptionsVerifiedListener.onSubscriptionsVerified();
            }
        }
    }

    /**
     * This is used if you want to make sure any single editions you want to be consumable are.
     *
     * @param isConsumable   whether the product should be treated as consumable
     * @param editionPrdouctId the product id number you want to be consumable
     */
    public void checkIfConsumeable(boolean isConsumable, String editionPrdouctId) {

        // Only adds ids; passing false removes nothing. Example: list ["a"]; (true, "b") gives
        // ["a", "b"], (true, "b") again leaves it unchanged, and (false, "a") leaves it unchanged
        // as well.
        try {
            if (isConsumable) {
                if (editionPrdouctId != null && !TextUtils.isEmpty(editionPrdouctId)) {
                    boolean found = false;
                    for (String sku : consumableProducts) {
                        if (sku.equals(editionPrdouctId)) {
                            found = true;
                        }
                    }

                    if (!found) {

                        consumableProducts.add(editionPrdouctId);

                        // Reassigns the same list object, so the managers keep pointing at the
                        // shared list.
                        if (mIAPSubManager != null) {
                            mIAPSubManager.consumableProducts = consumableProducts;
                        }

                        if (mSingleEditionsManager != null) {
                            mSingleEditionsManager.consumableProducts = consumableProducts;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to determine if there any subscriptions
     *
     * @return mIAPSubManager not empty
     */
    public boolean doesAppUseSubscription() {
        // False before billing is ready or after destroy(), since the manager is null then.
        if (mIAPSubManager != null) {
            return !mIAPSubManager.isEmpty();
        }

        return false;
    }

    /**
     * Used to determine if there any single edition purchases
     *
     * @return mSingleEditionsManager not empty
     */
    public boolean doesAppHaveSinglePurchases() {
        if (mSingleEditionsManager != null) {
            return !mSingleEditionsManager.isEmpty();
        }

        return false;
    }

    /**
     * A list of the users purchased editions
     *
     * @return mSingleEditionsManager KeySet
     */
    public Set<String> getPurchasedEditions() {
        // Null, not an empty set, before billing is ready or after destroy().
        if (mSingleEditionsManager != null) {
            return mSingleEditionsManager.keySet();
        }

        return null;
    }

    /**
     * Copies payload, token and SKU into a new purchase object; a null purchase gives an empty
     * object, and any exception is printed and leaves the fields copied so far.
     */
    protected PS_SubscriptionPurchase createSubPurchaseObject(Purchase purchase) {

        PS_SubscriptionPurchase subscription = new PS_SubscriptionPurchase();

        try {

            if (purchase != null) {
                subscription.edition_guid = purchase.getDeveloperPayload();
                subscription.google_token = purchase.getPurchaseToken();
                subscription.product_id = purchase.getSku();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscription;
    }

    /**
     * Without a current listener the receipt is dropped.
     */
    protected void doSuccessfulPurchase(PS_PurchaseReceipt receipt) {
        if (mCurrentPurchaseListener != null) {
            mCurrentPurchaseListener.onPurchaseSuccess(receipt);
        }
    }

    /**
     * Request a subscription purchase.
     *
     * @param sku      product_id for the subscription type
     * @param activity activity context that will be used as a callback in the first transaction step
     * @param tag      used for callback tag to match to purchases
     */
    public void requestSubscriptionPurchase(Activity activity, final String sku, String tag, PS_Misc.PurchaseListener listener) {
        // The listener is stored only when a billing manager exists; otherwise nothing happens and
        // the listener is never called. The result arrives through the platform purchase callbacks
        // above.
        if (mBillingManager != null) {
            mCurrentPurchaseListener = listener;
            mBillingManager.requestSubscriptionPurchase(activity, sku, tag);
        }
    }

    /**
     * Request a single purchase
     *
     * @param sku      product id of single edition
     * @param activity activity context that will be used as a callback in the first transaction step
     * @param tag      used for callback tag to match to purchases
     */
    public void requestSinglePurchase(Activity activity, final String sku, String tag, PS_Misc.PurchaseListener purchaseListener) {
        if (mBillingManager != null) {
            mCurrentPurchaseListener = purchaseListener;
            mBillingManager.requestEditionPurchase(activity, sku, tag);
        }
    }

    /**
     * Will remove the last purchase listener associated with the SM.
     */
    public void clearPurchaseListener() {
        // Results of purchases still in progress are then dropped, as every callback checks for a
        // null listener.
        mCurrentPurchaseListener = null;
    }

    /**
     * Restores previous transactions and notifies the listener once they are restored.
     *
     * @param listener TransactionRestoreListener
     */
    public void restoreTransactions(PS_Misc.TransactionRestoreListener listener) {

        // Without a billing manager the listener is never stored or called.
        if (mBillingManager != null) {
            mTransactionRestoreListener = listener;
            mBillingManager.restoreTransactions(new PS_Misc.TransactionRestoreListener() {
                @Override
                public void onTransactionsRestored() {
                    if (!isDestroyed) {
                        // Marks the subscription step as done so a later initialize() skips it.
                        mSubcheck = true;
                        if (mTransactionRestoreListener != null) {
                            mTransactionRestoreListener.onTransactionsRestored();
                            mTransactionRestoreListener = null;
                        }
                    }
                }

                // On failure nothing happens here; the stored listener stays set and may still
                // fire when an Amazon verification brings mOutstandingRequests to zero.
                @Override
                public void onTransactionsRestoreFailed() {

                }
            });
        }

    }

    /**
     * Requests a permission to see if able to view a product id (could be the article id)
     * or an edition guid.
     *
     * @param productId id of product this could be edition guid or article id
     * @param eGuid     edition guid of product
     * @param listener  GetAccessListener
     */
    public void requestPermission(String productId, String eGuid, PS_Misc.GetAccessListener listener) {

        // Only productId is lowercased, and a null productId throws; eGuid is used as given. The
        // first match grants access in this order: legacy, subscriptions, login keys, login
        // credits, single editions. Example: "ABC" is looked up as "abc" in the first three.
        String pGuid = productId.toLowerCase();

        if (mLegacyManager != null && mLegacyManager.containsKey(pGuid)) {
            listener.onAccessGranted();
        } else if (mIAPSubManager != null && mIAPSubManager.containsKey(pGuid)) {
            listener.onAccessGranted();
        } else if (mLoginManager != null && mLoginManager.containsKey(pGuid)) {
            listener.onAccessGranted();
        } else if (mLoginManager != null && mLoginManager.containsCredit(eGuid)) {
            listener.onAccessGranted();
        } else if (mSingleEditionsManager != null && mSingleEditionsManager.containsKey(eGuid)) {
            listener.onAccessGranted();
        } else {
            listener.onAccessDenied();
        }
    }

    /**
     * Checks permission to view a product id (orticle id) or edition guid
     *
     * @param productId id of product
     * @param eGuid     guid of associated edition
     * @return boolean
     */
    public boolean requestPermission(String productId, String eGuid) {

        // Same lookup order and lowercasing as the callback version, returning the result
        // directly.
        String pGuid = productId.toLowerCase();

        if (mLegacyManager != null && mLegacyManager.containsKey(pGuid)) {
            return true;
        } else if (mIAPSubManager != null && mIAPSubManager.containsKey(pGuid)) {
            return true;
        } else if (mLoginManager != null && mLoginManager.containsKey(pGuid)) {
            return true;
        } else if (mLoginManager != null && mLoginManager.containsCredit(eGuid)) {
            return true;
        } else return mSingleEditionsManager != null && mSingleEditionsManager.containsKey(eGuid);
    }

    /**
     * Checks permission to view an the guid is a single edition purchased.
     *
     * @param eGuid edition guid to check single editions for
     * @return boolean
     */
    public boolean isEditionPurchased(String eGuid) {
        // Looks only at login credits and single editions, so a subscription alone does not make
        // this true.
        if (mLoginManager != null && mLoginManager.containsCredit(eGuid)) {
            return true;
        } else return mSingleEditionsManager != null && mSingleEditionsManager.containsKey(eGuid);
    }

    /**
     * SubsObserver are notified when subscriptions updated.
     *
     * @param observer SubsObserver
     */
    public void addObserver(PS_Misc.SubsObserver observer) {
        // Duplicates are allowed; an observer added twice is notified twice, in the order added.
        mObservers.add(observer);
    }

    /**
     * Loop all listeners associated and notify that one of the subscriptions has been
     * updated.
     */
    private void notifyObservers() {
        for (PS_Misc.SubsObserver s : mObservers) {
            s.onSubsUpdated();
        }
    }

    /**
     * Replay a previous purchase by verifying it as an Amazon subscription for a test user.
     *
     * @param product_id product_id
     * @param purchase_token purchase token
     */
    public void simulatePuchase(String product_id, String purchase_token) {
        // Verifies under the fixed user "testuser" and puts the result into the in-memory
        // subscription manager regardless of the current user; nothing is written to the data
        // source and mOutstandingRequests is not changed.
        API_Helper.verifyAmazonSubscription(product_id, "testuser", purchase_token, mContext.getPackageName(), mContext, new API_Helper.VerifySubscriptionListener() {
            @Override
            public void onVerified(PS_SubscriptionPurchase purchase, boolean isSubscriptionActive) {
                if (purchase != null) {
                    mIAPSubManager.put(purchase.publication_guid, purchase);
                    notifyObservers();
                }
            }
        });
    }

    /**
     * Returns the already loaded products, otherwise downloads the list
     * of products available for this device.
     *
     * @param listener GetProductsListener
     */
    public void getProducts(PS_Misc.GetProductsListener listener) {

        // A loaded list is returned synchronously; otherwise the server result goes straight to
        // the listener and is not stored here, which downloadProducts does itself.
        if (purchaseProducts != null) {
            listener.onSuccess(purchaseProducts);
        } else {
            API_Helper.getProducts(mPlatform, mBundleID, mContext, listener);
        }
    }

    /**
     * Gets a list of the products so you can provide custom dialogs etc.
     *
     * @return purchaseProducts
     */
    public ArrayList<PS_SubscriptionProduct> getProductList() {
        // Null until products are downloaded or obtained from the billing manager.
        if (purchaseProducts != null) {
            return purchaseProducts;
        }

        return null;
    }

    /**
     * Gets a list of the subscription products so you can provide custom dialogs etc.
     *
     * @return subscriptionProducts
     */
    public ArrayList<PS_SubscriptionProduct> getSubscriptionList() {
        // This field starts as an empty list and is only appended to, so callers get an empty list
        // before downloadProducts runs.
        if (subscriptionProducts != null) {
            return subscriptionProducts;
        }

        return null;
    }

    /**
     * Gets a list of the single products so you can provide custom dialogs etc.
     *
     * @return singleProducts
     */
    public ArrayList<PS_SubscriptionProduct> getSingleProductList() {
        // Same as the subscription list: empty until downloadProducts splits the products.
        if (singleProducts != null) {
            return singleProducts;
        }

        return null;
    }

    /**
     * IAPSubMan used internally but can also be used if you need info
     * on the users subscription.
     *
     * @return mIAPSubManager
     */
    public PS_IAPSubManager getSubsManager() {
        // Null before billing is ready and after destroy().
        return mIAPSubManager;
    }


    public PS_SingleEditionManager getSingleEditionManager() {
        return mSingleEditionsManager;
    }

    public PS_BillingManager getBillingManager() {
        // availability is unknown (null) until billing reports back
        if (Boolean.TRUE.equals(isBillingAvailable())) {
            return mBillingManager;
        } else {
            // Null both while availability is still unknown and when billing reported not
            // supported.
            return null;
        }
    }

    /**
     * Tear down all purchase managers.
     */
    public void destroy() {
        // Set first so callbacks that check isDestroyed and arrive during or after teardown do
        // nothing.
        isDestroyed = true;

        mContext = null;
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        mBillingManager = null;
        if (mDataSource != null) {
            mDataSource.destroy();
        }
        mDataSource = null;
        if (mLegacyManager != null) {
            mLegacyManager.destroy();
        }
        mLegacyManager = null;
        if (mLoginManager != null) {
            mLoginManager.destroy();
        }
        mLoginManager = null;
        if (mIAPSubManager != null) {
            mIAPSubManager.destroy();
        }
        mIAPSubManager = null;
        if (mSingleEditionsManager != null) {
            mSingleEditionsManager.destroy();
        }
        mSingleEditionsManager = null;
        mSubscriptionsVerifiedListener = null;
        mTransactionRestoreListener = null;
    }

    /**
     * Determine if there are are any subscriptions that have failed verification.
     *
     * @return true if any stored subscription exists for any user
     */
    public boolean hasUnverifiedSubscription() {
        // Opens its own data source with an empty user id and checks subscriptions stored for any
        // user; it returns true when any row exists, whatever its state, and closes the source on
        // both branches.
        PS_SubsDataSource source = new PS_SubsDataSource(mContext, "");
        Map subs = source.getAllSubscriptionsMapAnyUser();
        if (subs.size() > 0) {
            source.destroy();
            return true;
        } else {
            source.destroy();
            return false;
        }
    }
}
