// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): small helpers.
package com.sollario.reader_sdk.util;

import com.sollario.reader_sdk.component.content.ContentOptions;

public class PSUtils {

    private static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    /** Options asking for the publication's editions, downloaded or not. */
    public static ContentOptions createDefaultPublicationContentOptions(String uniqueId) {
        ContentOptions options = new ContentOptions();
        options.uniqueId = uniqueId;
        options.downloaded = false;
        options.count = 100;
        return options;
    }
}
