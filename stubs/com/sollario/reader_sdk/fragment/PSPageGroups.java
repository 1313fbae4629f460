// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the pages grouped as they are shown (single pages or spreads).
package com.sollario.reader_sdk.fragment;

public class PSPageGroups {

    /** Index of the group that holds the page number. */
    public int getIndexForPnum(int pnum) {
        throw new UnsupportedOperationException("pending: reader");
    }
}
