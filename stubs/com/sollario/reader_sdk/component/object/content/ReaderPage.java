// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): a page or an article of an edition.
package com.sollario.reader_sdk.component.object.content;

public class ReaderPage {

    private String id;
    private String name;
    private String displayName;
    private String url;
    private int parentPage;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }

    /** Number of the page the article sits on. */
    public int getParentPage() {
        return parentPage;
    }
}
