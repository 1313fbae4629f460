// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): hears how loading a reader ended.
package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;

public interface ReaderLoadListener {
    void loaded();

    void failed(ContentException exception);
}
