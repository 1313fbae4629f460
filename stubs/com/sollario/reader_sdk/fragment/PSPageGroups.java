// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the pages grouped as they
// are shown. The plain viewer shows single pages, so group i holds page number i + 1.
package com.sollario.reader_sdk.fragment;

import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

public class PSPageGroups {

    private final List<ReaderPage> mPages;

    public PSPageGroups(List<ReaderPage> pages) {
        mPages = pages;
    }

    /** Index of the group that holds the page number; -1 if no group does. */
    public int getIndexForPnum(int pnum) {
        return pnum >= 1 && pnum <= mPages.size() ? pnum - 1 : -1;
    }

    /** Printed page label of the group, "" for no group. */
    public String getLabel(int index) {
        return index >= 0 && index < mPages.size() ? mPages.get(index).getName() : "";
    }
}
