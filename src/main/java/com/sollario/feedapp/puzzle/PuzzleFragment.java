/*
 * Shows one puzzle item in a WebView. It maps the item's URL to a file in the activity cache,
 * downloads it with DownloadPuzzle when it is missing and the network is up, then fills the asset
 * template tablet.html with the file path, puzzle id, palette and font and loads it. Between
 * onStart and onStop it is registered with EventBus and prints its WebView for a PrintEvent
 * carrying its own position. Visibility of the progress bar, WebView and empty-state text is
 * switched through displayView, which re-posts to the main thread when called from another thread.
 */
package com.sollario.feedapp.puzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.sollario.feedapp.R;
import com.sollario.feedapp.event.PrintEvent;
import com.sollario.feedapp.model.Item;
import com.sollario.feedapp.utils.Utils;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PuzzleFragment extends Fragment {

    private ProgressBar progressBar;
    WebView mWebview;
    private AppCompatActivity activity;
    private LayoutInflater mLayoutInflater;
    private String storageUrl;
    private String puzzleId;
    private String paletteName;
    private Item puzzle;
    /**
     * This fragment's index in the pager; onPrintEvent compares it with PrintEvent.getPosition so
     * only the matching page prints.
     */
    private int position = 0;
    private String fontName;
    private AppCompatTextView noContentTv;
    private DownloadPuzzle downloadPuzzleAsync;
    /**
     * Handler on the main looper, created in onCreate; displayView does nothing while it is null,
     * and postDownload uses it to reach the UI thread.
     */
    private Handler mHandler;

    public PuzzleFragment() {
    }

    /**
     * activity and puzzle are read by initPuzzle, setWebSettings and loadPuzzleIfFileExist, so
     * pages must be built with this constructor; with the no-argument one, puzzle is null and
     * initPuzzle skips loading.
     */
    PuzzleFragment(AppCompatActivity activity, Item puzzle, int position, String fontName, String puzzleId,
                   String paletteName) {
        this.activity = activity;
        this.puzzle = puzzle;
        this.position = position;
        this.fontName = fontName;
        this.puzzleId = puzzleId;
        this.paletteName = paletteName;
        mLayoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mHandler = new Handler(Looper.getMainLooper());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so print events only reach
        // fragments that are currently started.
        EventBus.getDefault().register(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.puzzle_pager_adapter, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        mWebview = view.findViewById(R.id.webview);
        noContentTv = view.findViewById(R.id.noContentTv);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (PSUtils.isDebug()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up again from the given view; the order below applies settings and the
        // client before initPuzzle can load any content.
        try {
        progressBar = view.findViewById(R.id.progressBar);
        mWebview = view.findViewById(R.id.webview);
        noContentTv = view.findViewById(R.id.noContentTv);
        if (mWebview != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (PSUtils.isDebug()) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
            setWebSettings();
            setupWebViewClient();
            initPuzzle();

        }
    }catch (Exception e){
        e.printStackTrace();
    }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setWebSettings() {
        try {
            WebSettings mSettings = mWebview.getSettings();
            mSettings.setJavaScriptEnabled(true);
            mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            mSettings.setDatabaseEnabled(true);
            mSettings.setDomStorageEnabled(true);
            mSettings.setLoadsImagesAutomatically(true);
            mSettings.setAppCacheEnabled(true);
            mSettings.setAllowFileAccess(true);
            mSettings.setAllowUniversalAccessFromFileURLs(true);

            mSettings.setUseWideViewPort(true);

            // Enable scripts to open windows automatically
            mSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            mSettings.setLoadsImagesAutomatically(true);

            // Enable scripts to use DOM Storage
            mSettings.setDomStorageEnabled(true);

            // LOAD_NO_CACHE makes the WebView skip its HTTP cache; the puzzle file itself is
            // cached separately by DownloadPuzzle.
            mSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Auto-scale to the web page
            mSettings.setLoadWithOverviewMode(true);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mSettings.setOffscreenPreRaster(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mSettings.setAllowUniversalAccessFromFileURLs(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mSettings.setOffscreenPreRaster(true);
            }


            // Save cache to internal storage
            mSettings.setAppCachePath(activity.getCacheDir().getAbsolutePath());


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets the page load some insecure subresources even when it is
                // itself served securely.
                mSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void setupWebViewClient() {
        try {
            // Both overrides only call super, so navigation and resource loading keep WebView's
            // default handling.
            mWebview.setWebViewClient(new WebViewClient() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return super.shouldInterceptRequest(view, request);
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public void initPuzzle() {
        try {
            // The fragment may be detached by the time this runs; without a puzzle item there is
            // no URL to load.
            if (isAdded() && getActivity() != null && puzzle != null) {
                String fileUrl = puzzle.getUrl();
                Log.e("Niv", "fileUrl  " + fileUrl);

                // The file may already exist from an earlier download or an earlier visit to this
                // page.
                File file = loadPuzzleIfFileExist();
                Log.e("Niv", "file exist " + file.exists());

                if (!file.exists()) {
                    // With no cached file and no network, only the progress bar is hidden and a
                    // toast is shown; the WebView and empty-state text keep their current
                    // visibility.
                    if (Utils.isNetworkConnected(activity)) {

                        // AsyncTask delivers these callbacks on the main thread, each forwarded to
                        // the matching fragment method.
                        downloadPuzzleAsync = new DownloadPuzzle(getContext(), fontName, puzzleId, new DownloadPuzzle.DownloadPuzzleListener() {
                            @Override
                            public void onPreDownload() {
                                preDownload();
                            }

                            @Override
                            public void onProgressUpdate(String... progress) {
                                downloadUpdate(progress);
                            }

                            @Override
                            public void onPostDownloaded(String filePath) {
                                postDownload(filePath);
                            }
                        });
                        downloadPuzzleAsync.execute(fileUrl);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // A cached file skips the download and goes straight to rendering.
                    postDownload(file.getPath());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows only the progress bar while the download runs.
     */
    protected void preDownload() {
        try {
            displayView(progressBar, true);
            displayView(mWebview, false);
            displayView(noContentTv, false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void downloadUpdate(String... progress) {

    }

    /**
     * Builds the page on a PSThreadManager worker so the asset read stays off the main thread, and
     * checks isAdded again because the fragment may have been detached by then. A null or empty
     * path, as DownloadPuzzle returns on failure, shows noContentTv instead of the WebView.
     */
    protected void postDownload(String filePath) {
        try {
            if (isAdded() && getActivity() != null) {
                PSThreadManager.getInstance().submit(() -> {
                    try {
                        if (isAdded() && getActivity() != null) {
                            String webViewContent = "";
                            if (!TextUtils.isEmpty(filePath)) {
                                // Each {NAME} placeholder in the asset is replaced with the given
                                // value, e.g. {PUZZLE_ZIP_URL} with the cache file path; the
                                // keyboard is not forced hidden in this view.
                                webViewContent = FileManipUtils.loadAssetTextAsString(activity, "tablet.html")
                                        .replace("{PUZZLE_ZIP_URL}", filePath)
                                        .replace("{PUZZLE_ID}", puzzleId)
                                        .replace("{PALETTE_NAME}", paletteName)
                                        .replace("{FORCE_KEYBOARD_HIDDEN}", "false")
                                        .replace("{FONT_NAME}",fontName);
                            }
                            displayView(progressBar, false);

                            if (!TextUtils.isEmpty(filePath)) {
                                displayView(mWebview, true);
                                displayView(noContentTv, false);
                                if (mHandler != null) {
                                    // WebView methods must run on the UI thread, so loading is
                                    // posted through mHandler; the content is copied into a final
                                    // local for the anonymous Runnable.
                                    final String webViewContentToLoad = webViewContent;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebview.loadDataWithBaseURL("file:///android_asset/", webViewContentToLoad, "text/html",
                                                    "UTF-8", null);
                                        }
                                    });
                                }
                            } else {
                                displayView(mWebview, false);
                                displayView(noContentTv, true);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Every started fragment receives the event on the main thread; only the one whose position
     * matches prints.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintEvent(PrintEvent printEvent) {
        if (printEvent.getPosition() == position) {
            createWebPrintJob(mWebview);
        }
    }

    private void printWebView() {
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                createWebPrintJob(mWebview);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });

        File file = loadPuzzleIfFileExist();
        if (file.exists()) {
            String webViewContent = FileManipUtils.loadAssetTextAsString(activity, "tablet.html")
                    .replace("{PUZZLE_ZIP_URL}", file.getPath())
                    .replace("{PUZZLE_ID}", puzzleId)
                    .replace("{FORCE_KEYBOARD_HIDDEN}", "true")
                    .replace("{FONT_NAME}",fontName);
            mWebview.loadDataWithBaseURL("file:///android_asset/", webViewContent, "text/html",
                    "UTF-8", null);
        }
    }

    /**
     * Builds the cache File without checking that it exists; the name must stay the URL's last
     * segment in the cache directory, as in DownloadPuzzle, or an existing download is never
     * found.
     */
    private File loadPuzzleIfFileExist() {
        String fileUrl = puzzle.getUrl();
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
        return new File(activity.getCacheDir(), fileName);
    }

    /**
     * Prints the WebView's current content as an A4 job with no margins, named after the app.
     */
    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) this.getContext().getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";

        PrintDocumentAdapter printAdapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter(jobName);
        } else {
            printAdapter = webView.createPrintDocumentAdapter();
        }
        PrintJob printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());

        // The toasts only appear if the job has already completed or failed when print returns.
        if (printJob.isCompleted()) {
            io.flutter.Log.d("Niv", "print job success");
            Toast.makeText(activity, R.string.print_complete, Toast.LENGTH_SHORT).show();
        } else if (printJob.isFailed()) {
            io.flutter.Log.d("Niv", "print job failed");
            Toast.makeText(activity, R.string.print_failed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * When called off the main thread it re-posts itself through mHandler, so the visibility
     * change always happens on the UI thread; e.g. postDownload's worker calls it and the actual
     * setVisibility runs later on the main thread. It does nothing for a null view, a detached
     * fragment or a missing handler.
     */
    public void displayView(View view, boolean display) {
        try {
            if (isAdded() && getActivity() != null && view != null && mHandler != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    view.setVisibility(display ? View.VISIBLE : View.GONE);
                } else {
                    mHandler.post(() -> {
                        displayView(view, display);
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
