// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): a failed content request.
package com.sollario.reader_sdk.component.object.content;

public class ContentException extends Exception {
    public ContentException(String message) {
        super(message);
    }
}
