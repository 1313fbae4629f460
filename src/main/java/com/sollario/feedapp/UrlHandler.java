package com.sollario.feedapp;

/**
 * Receives link taps from article web views; index is the position of the page the link is on.
 */
public interface UrlHandler {
    /**
     * index tells the handler which page of the pager the tapped link came from.
     */
    void loadUrl(String url, int index);
}
