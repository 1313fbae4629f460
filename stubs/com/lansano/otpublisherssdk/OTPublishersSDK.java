// Stand-in for the consent SDK's OTPublishersSDK (the vendor SDK is not served here): the entry
// point UserConsentPlugin builds to fetch a domain's consent data and open the preference centre.
package com.lansano.otpublisherssdk;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lansano.otpublisherssdk.Connection.FileDownloadWorker;

import org.json.JSONArray;

public class OTPublishersSDK {
    private final Context context;

    public OTPublishersSDK(Context context) {
        this.context = context;
    }

    /**
     * Downloads the consent data of domainId, domainURL/domainId.json, in the background with
     * FileDownloadWorker, which copies it under the app's files and reports through
     * OneTrustDataDownloadListenerSetter.
     */
    public void initializeOneTrustPublishersSDK(String domainURL, String domainId) {
        String base = domainURL.endsWith("/") ? domainURL : domainURL + "/";
        Data input = new Data.Builder()
                .putString("ot_work_manager_base_url", base)
                .putString("ot_work_manager_file_end_point", new JSONArray().put(base + domainId + ".json").toString())
                .build();
        WorkManager.getInstance(context)
                .enqueue(new OneTimeWorkRequest.Builder(FileDownloadWorker.class).setInputData(input).build());
    }

    /**
     * The Intent of the preference-centre screen; the caller starts it for a result.
     * showSettings: opened from the app's privacy settings rather than on first start.
     */
    public Intent loadPreferenceCenter(boolean showSettings) {
        return new Intent(context, PreferenceCenterActivity.class)
                .putExtra(PreferenceCenterActivity.EXTRA_SHOW_SETTINGS, showSettings);
    }
}
