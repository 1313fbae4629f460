// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the reader's page view.
package com.sollario.reader_sdk.fragment;

public class PSReaderFragment {

    private PSPageGroups mPageGroups;

    public PSPageGroups getPageGroups() {
        return mPageGroups;
    }

    /** Printed page label of the page group at the index, e.g. "2 & 3" for a spread. */
    public String getPageNumberString(int index) {
        throw new UnsupportedOperationException("pending: reader");
    }
}
