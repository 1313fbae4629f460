// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): gives the addresses the SDK fetches from.
package com.sollario.reader_sdk.component.downloads2;

import android.net.Uri;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;

public class PSEndpointManager {

    /**
     * Address of the config for the edition's publication. The SDK has no content server of its
     * own here, so the base gives none (null); an app's endpoint manager gives the address.
     */
    public Uri getConfigEndpoint(ReaderEdition edition) {
        return null;
    }
}
