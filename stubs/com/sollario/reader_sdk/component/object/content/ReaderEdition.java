// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): one edition: its pages, sections and articles.
package com.sollario.reader_sdk.component.object.content;

import java.util.List;

public class ReaderEdition {

    private String id;
    private String publicationId;
    private String editionGuid;
    private String name;
    private int pageCount;
    private List<ReaderSection> sections;
    private List<ReaderPage> articles;

    public String getId() {
        return id;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getEditionGuid() {
        return editionGuid;
    }

    public String getName() {
        return name;
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<ReaderSection> getSections() {
        return sections;
    }

    public List<ReaderPage> getArticles() {
        return articles;
    }
}
