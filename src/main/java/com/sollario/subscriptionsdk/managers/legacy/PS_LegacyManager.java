/*
 * Asks the server once whether the app's bundle has a legacy subscription and keeps any returned
 * purchase as a map entry keyed by publication GUID, so callers can test ownership with plain map
 * lookups. A boolean in the Activity's private preferences gates the check: when the server
 * returns no purchase the flag is written false, and later calls skip the request. doLegacyCheck
 * always ends by calling the verified listener, either at once when the check is skipped or from
 * the server callback; after destroy that callback does nothing.
 */
package com.sollario.subscriptionsdk.managers.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.LinkedHashMap;

public class PS_LegacyManager extends LinkedHashMap<String, PS_SubscriptionPurchase>
{
    private static final long serialVersionUID = 1L;
    /**
     * Preference key; a missing value reads as true, so a fresh install always runs the check.
     */
    private static String LEGACY_FLAG = "legacy_flag";
    private Context mContext;
    private String mBundle_id;
    private boolean isDestroyed = false;

    public PS_LegacyManager(Context context, String bundle_id)
    {
        this.mContext = context;
        this.mBundle_id = bundle_id;
    }

    //Public methods
    public void doLegacyCheck(final PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener)
    {
        //Only check while the legacy flag hasn't been cleared
        if (legacyCheckRequired())
        {
            API_Helper.checkLegacySubscription(mBundle_id, mContext, new API_Helper.VerifySubscriptionListener()
            {
                @Override
                public void onVerified(PS_SubscriptionPurchase purchase, boolean successfullyVerified)
                {
                    // Once destroy has run, the answer is dropped and the listener is not called.
                    if (!isDestroyed)
                    {
                        if (purchase != null)
                        {
                            put(purchase.publication_guid, purchase);
                        } else
                        {
                            //No legacy subscription, so clear the flag to skip the check next time
                            SharedPreferences sharedPrefs = ((Activity) mContext).getPreferences(Context.MODE_PRIVATE);
                            sharedPrefs.edit().putBoolean(LEGACY_FLAG, false).apply();
                        }
                        //Let the caller know verification is done
                        subscriptionsVerifiedListener.onSubscriptionsVerified();
                    }
                }
            });
        }
        else
        {
            //Don't do a legacy check, simply callback to say we've done it.
            subscriptionsVerifiedListener.onSubscriptionsVerified();
        }
    }

    /**
     * Returns false once destroy has nulled the context, so a destroyed manager reports verified
     * without sending a request.
     */
    private Boolean legacyCheckRequired()
    {
        if (mContext != null)
        {
            SharedPreferences sharedPrefs = ((Activity) mContext).getPreferences(Context.MODE_PRIVATE);
            Boolean doLegacyCheck = sharedPrefs.getBoolean(LEGACY_FLAG, true);
            return doLegacyCheck;
        }

        return false;
    }

    public void destroy()
    {
        isDestroyed = true;
        mContext = null;
    }
}
