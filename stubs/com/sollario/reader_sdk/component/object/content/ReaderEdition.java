// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): one edition: its pages, sections and articles.
package com.sollario.reader_sdk.component.object.content;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReaderEdition {

    private String id;
    private String publicationId;
    private String editionGuid;
    private String name;
    private int pageCount;
    private List<ReaderSection> sections = new ArrayList<>();
    private List<ReaderPage> pages = new ArrayList<>();
    private List<ReaderPage> articles = new ArrayList<>();
    /** Links on the pages; a link with a custom view opens that view. */
    private List<ReaderPage> links = new ArrayList<>();
    /** Folder holding the fetched JSON and page images. */
    private transient File localDir;

    public ReaderEdition() {
    }

    /** An edition known only by its publication, e.g. to ask for that publication's config. */
    public ReaderEdition(String publicationId) {
        this.publicationId = publicationId;
    }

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

    public List<ReaderPage> getPages() {
        return pages;
    }

    public List<ReaderPage> getArticles() {
        return articles;
    }

    public List<ReaderPage> getLinks() {
        return links;
    }

    public File getLocalDir() {
        return localDir;
    }

    public void setLocalDir(File localDir) {
        this.localDir = localDir;
    }
}
