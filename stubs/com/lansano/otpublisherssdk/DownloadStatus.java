// Stand-in for the consent SDK's DownloadStatus (the vendor SDK is not served here): a download's
// outcome with the worker's stage number (3 interrupted, 4 successful).
package com.lansano.otpublisherssdk;

public class DownloadStatus {
    public final DownloadCompleteStatus completeStatus;
    public final int status;

    public DownloadStatus(DownloadCompleteStatus completeStatus, int status) {
        this.completeStatus = completeStatus;
        this.status = status;
    }
}
