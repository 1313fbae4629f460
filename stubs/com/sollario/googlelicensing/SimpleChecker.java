// Stand-in for the licence checker library (com.sollario.googlelicensing, not served here): one
// asynchronous licence check for the app's public key. This stand-in always refuses the licence:
// the listener hears failed(NOT_LICENSED, "") on the main thread, with no licensed user.
package com.sollario.googlelicensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SimpleChecker
{
    /** The reason a refused check reports. */
    public static final int NOT_LICENSED = 1;

    private Context mContext;
    private final String mPublicKey;

    public SimpleChecker(Context context, String publicKey)
    {
        mContext = context;
        mPublicKey = publicKey;
    }

    public void doCheck(final Listeners.LicenceListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> listener.failed(NOT_LICENSED, ""));
    }

    /** Releases the checker after its one check. */
    public void onDestroy()
    {
        mContext = null;
    }
}
