// Stand-in for the consent SDK's OneTrustDataDownloadListenerSetter (the vendor SDK is not served
// here): the one place FileDownloadWorker reports a finished download to.
package com.lansano.otpublisherssdk;

import com.lansano.otpublisherssdk.Logger.OTLogger;

public class OneTrustDataDownloadListenerSetter {
    private static final OneTrustDataDownloadListenerSetter INSTANCE = new OneTrustDataDownloadListenerSetter();

    public static OneTrustDataDownloadListenerSetter getInstance() {
        return INSTANCE;
    }

    /** Passes a finished download's outcome on; nobody in this app listens, so it is logged. */
    public void sendCallback(DownloadCompleteStatus status) {
        OTLogger.a("OTDataDownload", status.status + " " + status.message);
    }
}
