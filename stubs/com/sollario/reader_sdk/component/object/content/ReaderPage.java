// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): a page, an article or a link of an edition.
package com.sollario.reader_sdk.component.object.content;

public class ReaderPage {

    private String id;
    private String name;
    private String displayName;
    /** A page's image (relative to the edition), an article's or a link's address. */
    private String url;
    private int parentPage;
    private String text;
    private String customView;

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

    /** Number of the page the article or link sits on. */
    public int getParentPage() {
        return parentPage;
    }

    /** An article's text. */
    public String getText() {
        return text;
    }

    /** The custom view a link opens, or null for a plain link. */
    public String getCustomView() {
        return customView;
    }
}
