// Stand-in for the consent SDK's OneTrustDataDownloadListenerSetter (the vendor SDK is not served
// here): the one place FileDownloadWorker reports a finished download to.
package com.lansano.otpublisherssdk;

public class OneTrustDataDownloadListenerSetter {
    private static final OneTrustDataDownloadListenerSetter INSTANCE = new OneTrustDataDownloadListenerSetter();

    public static OneTrustDataDownloadListenerSetter getInstance() {
        return INSTANCE;
    }

    /** Passes a finished download's outcome on. */
    public void sendCallback(DownloadCompleteStatus status) {
        throw new UnsupportedOperationException("pending: services");
    }
}
