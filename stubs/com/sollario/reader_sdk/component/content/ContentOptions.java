// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): what a publication request asks for.
package com.sollario.reader_sdk.component.content;

public class ContentOptions {
    public String uniqueId;
    public boolean downloaded;
    public int count;
}
