// Stand-in for the consent SDK's internal download status holder (a.b.a, the vendor SDK is not
// served here): keeps the latest status FileDownloadWorker set.
package a.b.a;

import android.util.Log;

import com.lansano.otpublisherssdk.DownloadStatus;

public class DownloadStatusManager {
    private static final DownloadStatusManager INSTANCE = new DownloadStatusManager();

    /** The status of the latest download; null until one finished. */
    public DownloadStatus currentStatus;

    public static DownloadStatusManager getInstance() {
        return INSTANCE;
    }

    public void logStatus(String label, DownloadStatus status) {
        Log.d("DownloadStatusManager", label + status.status + " " + status.completeStatus.message);
    }
}
