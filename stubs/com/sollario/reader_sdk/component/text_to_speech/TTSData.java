// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the text-to-speech data of an article (Gson-serialisable).
package com.sollario.reader_sdk.component.text_to_speech;

public class TTSData {

    private final String editionGuid;
    private final String articleId;
    private final String headline;
    private final String text;

    public TTSData(String editionGuid, String articleId, String headline, String text) {
        this.editionGuid = editionGuid;
        this.articleId = articleId;
        this.headline = headline;
        this.text = text;
    }
}
