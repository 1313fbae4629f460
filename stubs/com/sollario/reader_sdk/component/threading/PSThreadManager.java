// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): runs work in the background or on the main thread.
package com.sollario.reader_sdk.component.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PSThreadManager {

    private static PSThreadManager instance;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public static synchronized PSThreadManager getInstance() {
        if (instance == null) {
            instance = new PSThreadManager();
        }
        return instance;
    }

    public void submit(Runnable task) {
        mExecutor.submit(task);
    }

    public void submitOnUiThread(Runnable task) {
        mUiHandler.post(task);
    }
}
