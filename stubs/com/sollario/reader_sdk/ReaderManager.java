// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the SDK's entry point.
package com.sollario.reader_sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.manager.ClassManager;
import com.sollario.reader_sdk.component.manager.ConfigManager;
import com.sollario.reader_sdk.component.manager.ParserManager;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

/**
 * Singleton; getInstance() is null until the SDK is initialised.
 */
public class ReaderManager {

    private static ReaderManager instance;

    private final Context mContext;
    private final ClassManager mClassManager = new ClassManager();
    private final ParserManager mParserManager = new ParserManager();
    private final ConfigManager mConfigManager = new ConfigManager();
    private IContentManager mContentManager;

    private ReaderManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ReaderManager getInstance() {
        return instance;
    }

    /** Initialises the SDK with the application and the API key. */
    public static ReaderManager initialise(Application application, String apiKey) {
        throw new UnsupportedOperationException("pending: reader");
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public ClassManager getClassManager() {
        return mClassManager;
    }

    public ParserManager getParserManager() {
        return mParserManager;
    }

    public ConfigManager getConfigManager() {
        return mConfigManager;
    }

    public IContentManager getContentManager() {
        return mContentManager;
    }

    /** Opens the edition in the reader activity; the listener hears loaded or failed. */
    public void loadReader(Context context, Bundle options, ReaderEdition edition, ReaderLoadListener listener) {
        throw new UnsupportedOperationException("pending: reader");
    }

    /** Closes the reader shown by the activity. */
    public void killReader(Activity activity) {
        throw new UnsupportedOperationException("pending: reader");
    }
}
