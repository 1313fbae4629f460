// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): fetches config and publications.
package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;

public interface IContentManager {

    void getConfig(String id, IContentListener<PSConfig> listener);

    void getPublication(ContentOptions options, IContentListener<ReaderPublication> listener);

    /** Receives fetched content, or the failure. */
    interface IContentListener<T> {
        void deliverContent(T content);

        void failed(ContentException exception);
    }
}
