// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the SDK's entry point.
// A plain e-edition viewer: content comes as JSON (and page images) over HTTP from the addresses
// the app's endpoint manager and the publication's config give. Requests run on the calling
// thread, so listeners hear back before a call returns.
package com.sollario.reader_sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.PSContentManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.manager.ClassManager;
import com.sollario.reader_sdk.component.manager.ConfigManager;
import com.sollario.reader_sdk.component.manager.ParserManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton; getInstance() is null until the SDK is initialised.
 */
public class ReaderManager {

    /** Intent extra naming the edition a reader or popup activity shows. */
    public static final String EXTRA_EDITION_GUID = "editionGuid";

    private static ReaderManager instance;

    private final Context mContext;
    private final String mApiKey;
    private final ClassManager mClassManager = new ClassManager();
    private final ParserManager mParserManager = new ParserManager();
    private final ConfigManager mConfigManager = new ConfigManager();
    private final PSContentManager mContentManager = new PSContentManager(this);
    private final Map<String, ReaderEdition> mEditions = new HashMap<>();
    private PSEndpointManager mEndpointManager = new PSEndpointManager();

    private ReaderManager(Context context, String apiKey) {
        mContext = context.getApplicationContext();
        mApiKey = apiKey;
    }

    public static ReaderManager getInstance() {
        return instance;
    }

    /** Initialises the SDK with the application and the API key; an empty key is refused. */
    public static synchronized ReaderManager initialise(Application application, String apiKey) {
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("The reader SDK needs an API key");
        }
        instance = new ReaderManager(application, apiKey);
        return instance;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    /** The key sent with every content request. */
    public String getApiKey() {
        return mApiKey;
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

    public PSEndpointManager getEndpointManager() {
        return mEndpointManager;
    }

    /** The app's endpoint manager, asked for each publication's config address. */
    public void setEndpointManager(PSEndpointManager endpointManager) {
        mEndpointManager = endpointManager;
    }

    /**
     * Fetches the edition's pages (or takes its downloaded copy) with the config set on the config
     * manager, then starts the class manager's reader activity for it; options are extras for
     * that activity. The listener hears loaded once the activity is started, or failed.
     */
    public void loadReader(Context context, Bundle options, ReaderEdition edition, ReaderLoadListener listener) {
        try {
            ReaderEdition full = openEdition(mConfigManager.getConfig(), edition, new File(mContext.getCacheDir(), "reader"));
            Intent intent = new Intent(context, mClassManager.getReaderActivity());
            intent.putExtra(EXTRA_EDITION_GUID, full.getEditionGuid());
            if (options != null) {
                intent.putExtras(options);
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            listener.loaded();
        } catch (ContentException e) {
            listener.failed(e);
        }
    }

    /** An edition opened by loadReader, by its guid; null if none. */
    public ReaderEdition getLoadedEdition(String editionGuid) {
        return mEditions.get(editionGuid);
    }

    /** Closes the reader shown by the activity. */
    public void killReader(Activity activity) {
        activity.finish();
    }

    /**
     * Downloads one edition of a publication (its JSON and page images) into the app's files, where
     * later loadReader calls find it. The listener gets the downloaded edition, or the failure.
     */
    public void downloadEdition(String publicationGuid, String editionGuid, IContentManager.IContentListener<ReaderEdition> listener) {
        try {
            PSConfig config = mContentManager.fetchConfig(publicationGuid);
            ReaderEdition found = mContentManager.findEdition(config, editionGuid);
            listener.deliverContent(mContentManager.fetchEdition(config, found, getDownloadDir(editionGuid)));
        } catch (ContentException e) {
            listener.failed(e);
        }
    }

    /** Where a downloaded edition is kept. */
    public File getDownloadDir(String editionGuid) {
        return new File(new File(mContext.getFilesDir(), "reader"), editionGuid);
    }

    private ReaderEdition openEdition(PSConfig config, ReaderEdition edition, File cache) throws ContentException {
        File downloaded = getDownloadDir(edition.getEditionGuid());
        ReaderEdition full = new File(downloaded, PSContentManager.EDITION_FILE).isFile()
                ? mContentManager.readEdition(downloaded)
                : mContentManager.fetchEdition(config, edition, new File(cache, edition.getEditionGuid()));
        mEditions.put(full.getEditionGuid(), full);
        return full;
    }
}
