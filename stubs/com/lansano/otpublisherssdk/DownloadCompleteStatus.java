// Stand-in for the consent SDK's DownloadCompleteStatus (the vendor SDK is not served here): the
// outcome of one consent-data download, a code (1 done or cached, -1 failed) and its message.
package com.lansano.otpublisherssdk;

public class DownloadCompleteStatus {
    public final int status;
    public final String message;

    public DownloadCompleteStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
