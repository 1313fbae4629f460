// Stand-in for the consent SDK's OTPublishersSDK (the vendor SDK is not served here): the entry
// point UserConsentPlugin builds to fetch a domain's consent data and open the preference centre.
package com.lansano.otpublisherssdk;

import android.content.Context;
import android.content.Intent;

public class OTPublishersSDK {
    private final Context context;

    public OTPublishersSDK(Context context) {
        this.context = context;
    }

    /** Downloads the consent data of domainId from domainURL. */
    public void initializeOneTrustPublishersSDK(String domainURL, String domainId) {
        throw new UnsupportedOperationException("pending: services");
    }

    /** The Intent of the preference-centre screen; the caller starts it for a result. */
    public Intent loadPreferenceCenter(boolean showSettings) {
        throw new UnsupportedOperationException("pending: services");
    }
}
