/*
 * Downloads one file from a URL into the app's cache directory on a background thread and reports
 * start, percentage progress and the resulting local path to an optional listener, whose callbacks
 * AsyncTask runs on the UI thread. The cached file is named after the URL's last path segment, so
 * a URL whose file is already cached returns the existing path without copying anything. The
 * result is null when an exception ends the download.
 */
package com.sollario.feedapp.puzzle;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Params is the file URL (only the first element is read), Progress is a percentage as text, and
 * Result is the local file path or null.
 */
public class DownloadPuzzle extends AsyncTask<String, String, String> {


    private Context mContext;
    private String puzzleId;
    private String fontName;
    private DownloadPuzzleListener downloadPuzzleListener;

    public DownloadPuzzle(Context mContext, String fontName, String puzzleId, DownloadPuzzleListener downloadPuzzleListener) {
        this.mContext = mContext;
        this.fontName = fontName;
        this.puzzleId = puzzleId;
        this.downloadPuzzleListener = downloadPuzzleListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(downloadPuzzleListener != null) {
            downloadPuzzleListener.onPreDownload();
        }
    }

    @Override
    protected String doInBackground(String... f_url) {
        File file = null;
        try {
            String fileUrl = f_url[0];
            URL url = new URL(f_url[0]);
            String fileName = fileUrl.substring(fileUrl.lastIndexOf('/')+1, fileUrl.length());
            Log.e("Niv", "fileName " +fileName);
            URLConnection connection = url.openConnection();
            connection.connect();
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            // Output stream
             file = new File(mContext.getCacheDir(), fileName);
            // A cached copy counts as a finished download: its path is returned and onPostExecute
            // still reports it to the listener.
            if (file.exists()) {
                Log.e("Niv","file.exists() " + file.exists());
                return file.getPath();
            }

            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            long total = 0;

            int count;
            while ((count = input.read(data)) != -1) {
                total += count;

                // total is a long so total * 100 cannot overflow for large files; e.g. 512 bytes
                // read of 2048 gives "25".
                publishProgress("" + (int) ((total * 100) / fileLength));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
            // A download cut off midway is not kept: the caller gets null, and a later run fetches
            // the file again.
            if (file != null) {
                file.delete();
                file = null;
            }
        }
        // file is only null here when the catch block ran, so the listener sees null exactly for a
        // failed download.
        String path = null;
        if(file!= null){
            path = file.getPath();
        }
        return path;
    }

    protected void onProgressUpdate(String... progress) {
        if(downloadPuzzleListener != null) {
            downloadPuzzleListener.onProgressUpdate(progress);
        }
    }

    @Override

    protected void onPostExecute(String result) {
        Log.e("Niv", "result " +result);
        if(downloadPuzzleListener != null) {
            downloadPuzzleListener.onPostDownloaded(result);
        }
    }

    /**
     * Callbacks arrive in order: onPreDownload, any number of onProgressUpdate, then one
     * onPostDownloaded.
     */
    public interface DownloadPuzzleListener {
        void onPreDownload();

        void onProgressUpdate(String... progress);

        void onPostDownloaded(String filePath);
    }
}
