// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): a named section starting at a page.
package com.sollario.reader_sdk.component.object.content;

public class ReaderSection {
    public int startPage;
    public String name;
}
