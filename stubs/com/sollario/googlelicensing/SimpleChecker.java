// Stand-in for the licence checker library (com.sollario.googlelicensing, not served here): one
// asynchronous licence check for the app's public key. This stand-in always refuses the licence.
package com.sollario.googlelicensing;

import android.content.Context;

public class SimpleChecker
{
    private Context mContext;
    private final String mPublicKey;

    public SimpleChecker(Context context, String publicKey)
    {
        mContext = context;
        mPublicKey = publicKey;
    }

    public void doCheck(Listeners.LicenceListener listener)
    {
        throw new UnsupportedOperationException("pending: purchases");
    }

    /** Releases the checker after its one check. */
    public void onDestroy()
    {
        throw new UnsupportedOperationException("pending: purchases");
    }
}
