// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): runs a parser over a text.
package com.sollario.reader_sdk.component.manager;

public class ParserManager {

    /** Parses data with the parser; options may be null. */
    public Object parse(Object parser, String data, Object options) {
        throw new UnsupportedOperationException("pending: reader");
    }
}
