// Stand-in for Play Billing's BillingClient (Play Billing Library 2.x-3.0 API shape; the library
// is not served here). Only the nested constant holders the code reads.
package com.android.billingclient.api;

public abstract class BillingClient
{
    /** Response codes; OK is the only one the code compares against. */
    public @interface BillingResponseCode
    {
        int OK = 0;
    }

    /** Product types as Play Billing names them. */
    public @interface SkuType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
