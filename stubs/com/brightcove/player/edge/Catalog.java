// Stand-in for the Brightcove player SDK's Catalog (the SDK is not served here): looks videos up in
// an account's catalogue with its policy key.
package com.brightcove.player.edge;

import com.brightcove.player.event.EventEmitter;

public class Catalog {
    private final EventEmitter eventEmitter;
    private final String accountId;
    private final String policyKey;

    public Catalog(EventEmitter eventEmitter, String accountId, String policyKey) {
        this.eventEmitter = eventEmitter;
        this.accountId = accountId;
        this.policyKey = policyKey;
    }

    /** Fetches the video and answers listener.onVideo, or onError with a message. */
    public void findVideoByID(String videoId, VideoListener listener) {
        throw new UnsupportedOperationException("pending: services");
    }
}
