/*
 * Downloads a list of files as a WorkManager job, copies them into the app's internal files
 * directory, records the outcome in shared preferences and publishes a download status. doWork
 * reads a base URL and a JSON array of URL paths from its input data. It downloads each path
 * through RetrofitClient into a map of URL to downloaded file path, then hands each map entry to
 * copyFiles. On full success it stores the download time and banner flags; otherwise it picks an
 * interrupted status by whether an earlier download was recorded. notifyDownloadStatus then stores
 * that status in DownloadStatusManager and fires the listener callback.
 */
package com.lansano.otpublisherssdk.Connection;

import a.b.a.DownloadStatusManager;
import a.b.a.a.ApiService;
import a.b.a.a.RetrofitClient;
import a.b.a.c.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.DownloadStatus;
import com.lansano.otpublisherssdk.Logger.OTLogger;
import com.lansano.otpublisherssdk.OneTrustDataDownloadListenerSetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FileDownloadWorker extends Worker {

    /**
     * Used for the Retrofit client, the shared preferences file and getFilesDir in copyFiles.
     */
    public Context context;

    public FileDownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }


    /**
     * The new status is stored as the manager's currentStatus before the listener callback fires,
     * so the stored status is already updated when sendCallback runs.
     */
    public final void notifyDownloadStatus(DownloadCompleteStatus downloadCompleteStatus, int downloadStatus) {
        DownloadStatusManager statusManager = DownloadStatusManager.getInstance();
        DownloadStatus newDownloadStatus = new DownloadStatus(downloadCompleteStatus, downloadStatus);
        statusManager.logStatus("setDownloadStatus :  ", newDownloadStatus);

        // Update the status with which we have to return.
        statusManager.currentStatus = newDownloadStatus;

        OneTrustDataDownloadListenerSetter.getInstance().sendCallback(downloadCompleteStatus);
    }

    @Override
    public ListenableWorker.Result doWork() {
        OTLogger.e("FDWorker", "do file download work");
        // Both keys must match the ones used when the work was enqueued; a malformed endpoint
        // array makes the JSONArray constructor throw, which the catch below treats as a failed
        // download.
        String baseDownloadURL = getInputData().getString("ot_work_manager_base_url");
        String fileEndPoints = getInputData().getString("ot_work_manager_file_end_point");
        RetrofitClient retrofitClient = new RetrofitClient(context);
        // fileMapResult is for key = { download url } value = { path to downloaded file }
        Map<String, String> fileMapResult = new HashMap<>();
        // One ApiService instance is reused for every URL in the array.
        ApiService apiService = retrofitClient.getRetrofit(baseDownloadURL).create(ApiService.class);

        try {
            JSONArray urlArray = new JSONArray(fileEndPoints);

            for (int i = 0; i < urlArray.length(); i++) {
                // Elements are turned into text with toString, so non-string entries are still
                // requested as paths.
                String urlPath = urlArray.get(i).toString();

                OTLogger.a("NetworkCall", "DownloadURl = " + urlPath);

                boolean isImageFile = false;

                // Decide by the file extension whether this is an image file.
                if ((urlPath != null) && !StringUtils.isNullOrEmpty(urlPath)) {
                    // The extension test is case-insensitive, so "img/Logo.PNG" goes to
                    // downloadImage and "data.json" goes to downloadFile; a path with a query
                    // string such as "a.png?v=2" does not end with an image extension and is
                    // treated as a non-image file.
                    if (urlPath.toLowerCase().endsWith(".png") ||
                            urlPath.toLowerCase().endsWith(".jpeg") ||
                            urlPath.toLowerCase().endsWith(".jpg") ||
                            urlPath.toLowerCase().endsWith(".gif")
                    ) {
                        isImageFile = true;
                    } else {
                        isImageFile = false;
                    }
                }
                // The download calls return true when the download failed.
                boolean isDownloadFailed;
                if (isImageFile) {
                    OTLogger.a("NetworkCall", "Download image, Url = " + urlPath);
                    isDownloadFailed = retrofitClient.downloadImage(fileMapResult, apiService, urlPath);
                } else {
                    OTLogger.a("NetworkCall", "Download non image file, Url = " + urlPath);
                    isDownloadFailed = retrofitClient.downloadFile(fileMapResult, apiService, urlPath);
                }
                // The first failure abandons the remaining URLs and discards the whole map, so
                // nothing is copied, even files that were already downloaded.
                if (isDownloadFailed) {
                    fileMapResult = null;
                    break;
                }


            }
        } catch (Exception e) {
            // Any exception, including one thrown inside a download call, also discards the map
            // and leads to the interrupted branch below.
            OTLogger.c("NetworkCall", "error while evaluating URLArray" +  e.getMessage());
            fileMapResult = null;
        }


        // Stays false whenever the map was discarded, which selects the interrupted status.
        boolean isAllFilesDownloadSuccess = false;
        if (fileMapResult != null) {

            OTLogger.e("FDWorker", "Download fiels success, file copies started.");

            //copy files to internal storage
            isAllFilesDownloadSuccess = true;
            // Copies run in HashMap iteration order; a failed copy stops the loop, but files
            // copied before it stay in internal storage. An empty endpoint array gives an empty
            // map, so the loop never runs and the batch counts as a success.
            for (Map.Entry<String, String> entry : fileMapResult.entrySet()) {
                OTLogger.a("FDWorker", "Copy file - " +  entry.getKey());
                if (!copyFiles(entry.getKey(), entry.getValue())) {
                    isAllFilesDownloadSuccess = false;
                    break;
                }
            }

            // update last download parameters.
            SharedPreferences sp = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();
            // The timestamp and the downloaded flag are written only when every copy succeeded;
            // each apply call saves the editor's pending changes so far.
            if (isAllFilesDownloadSuccess) {
                long currentTimeStamp = System.currentTimeMillis();
                OTLogger.e("FDWorker", "Resetting last downloaded timestamp. timestamp = " + currentTimeStamp);
                spEditor.putLong("LAST_DOWNLOADED_TIMESTAMP", currentTimeStamp).apply();

                // Also, mark in shared preferences that files have been downloaded.
                spEditor.putLong("OT_FILE_DOWNLOADED_STATUS", 1).apply();
            }
        }

        // Get if should show banner from shared perferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        if (isAllFilesDownloadSuccess) {

            // SHOULD_SHOW_BANNER is only read here; it is turned into the int flag
            // APP_SHOULD_SHOW_BANNER as 1 or 0.
            boolean shouldShowBanner = sharedPreferences.getBoolean("SHOULD_SHOW_BANNER", false);
            OTLogger.e("FDWorker", "Evaluated show banner value - " + shouldShowBanner);
            if (shouldShowBanner) {
                OTLogger.e("FDWorker", "Set App should show banner true.");
                sharedPreferences.edit().putInt("APP_SHOULD_SHOW_BANNER", 1).apply();
            } else {
                OTLogger.e("FDWorker", "Set App should show banner false.");
                sharedPreferences.edit().putInt("APP_SHOULD_SHOW_BANNER", 0).apply();
                // Set is banner shown to false if it was never set.
                if (sharedPreferences.getInt("OT_BANNER_SHOWN_TO_USER", -1) == -1)
                {
                    OTLogger.e("FDWorker", "Set is banner shown to false.");
                    sharedPreferences.edit().putInt("OT_BANNER_SHOWN_TO_USER", 0).apply();
                }
            }
            OTLogger.e("FDWorker", "Download Status: Download Successful.");
            // The success path passes 1 and 4. Both interrupted paths pass 3 and differ only in
            // the first value, 1 or -1, which depends on the cached-download flag.
            notifyDownloadStatus(new DownloadCompleteStatus(1, "Download Status: Download Successful."), 4);
        } else {
            // Check whether files have been downloaded before.
            long fileDownloadedStatus = sharedPreferences.getLong("OT_FILE_DOWNLOADED_STATUS", -1);
            OTLogger.a("FDWorker", "File download status = " + fileDownloadedStatus);
            // The flag is set to 1 only by an earlier fully successful run; the default of -1
            // means no run has succeeded yet.
            if (fileDownloadedStatus > 0) {
                OTLogger.e("FDWorker", "Download Status: Download Interrupted. Cache Exists.");
                notifyDownloadStatus(new DownloadCompleteStatus(1, "Download Status: Download Interrupted. Cache Exists."), 3);
            } else {
                OTLogger.e("FDWorker", "Download Status: Download Interrupted. Cache doesn't Exist");
                notifyDownloadStatus(new DownloadCompleteStatus(-1, "Download Status: Download Interrupted. Cache doesn't Exist"), 3);
            }
        }

        // Success is returned on both the successful and the interrupted paths, because the
        // outcome is reported through notifyDownloadStatus rather than through the work result.
        return Result.success();
    }


    private boolean copyFiles(String downloadUrl, String downloadedFilePath) {
        boolean isDone = false;
        context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);

        // format the url path according to path specified.
        URI uri = null;
        String relativePath = "";
        String fileName = "";
        File internalFilesPath = null;
        File destFile = null;
        try {
            uri = new URI(downloadUrl);
            relativePath = uri.getPath();
            File file = new File(relativePath);
            fileName = file.getName();
            relativePath = relativePath.replace("/" + fileName, "");
            relativePath = relativePath.replace("/", "//");
            internalFilesPath = new File(context.getFilesDir() + relativePath);
            // Fails if the directory could not be created or already exists.
            internalFilesPath.mkdirs();
            // replace changes every ".json" in the name, so "c.json" becomes "c.js".
            if (fileName.endsWith(".json")) {
                fileName = fileName.replace(".json", ".js");
            }

            // Extensionless names ending in "location", such as the last segment of
            // "/geo/location", get ".js" appended and become "location.js".
            if (fileName.endsWith("location")) {
                fileName = fileName + ".js";
                OTLogger.a("offlineDPath", "location url: " + downloadUrl);
            }

            destFile = new File(internalFilesPath + "//" + fileName);

        } catch (URISyntaxException e) {
            // destFile stays null here, so the copy below is skipped and the method returns false.
            OTLogger.c("offlineDPath", "Getting dest file pathe failed = " + e.getMessage());
        }

        File downloadedFile = new File(downloadedFilePath);
        try {
            // A missing downloaded file also returns false without raising an exception, and that
            // still stops the copy loop in doWork.
            if ((destFile != null) && downloadedFile.exists()) {


                OTLogger.a("offlineDPath", "Copy file to- " + destFile);
                // try-with-resources closes both channels even if the transfer throws; opening the
                // FileOutputStream truncates any earlier copy at the destination.
                try (FileChannel src = new FileInputStream(downloadedFile).getChannel();
                     FileChannel dst = new FileOutputStream(destFile).getChannel()) {
                    if ((dst != null) && (src != null)) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }
                isDone = true;
            }
        } catch (IOException e) {
            OTLogger.c("FDWorker", "Error on copy files. url - " + downloadUrl);
            // A copy error fails the batch: the copy loop stops and no success is reported.
            isDone = false;
        }
        return isDone;
    }


}
