// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): runs a parser over a text.
package com.sollario.reader_sdk.component.manager;

import android.util.Log;

import com.google.gson.JsonParseException;

public class ParserManager {

    /** Turns text into an SDK object. */
    public interface Parser<T> {
        T parse(String data);
    }

    /** Parses data with the parser; options may be null. Null when the text does not parse. */
    public Object parse(Parser<?> parser, String data, Object options) {
        try {
            return parser.parse(data);
        } catch (JsonParseException e) {
            Log.w("ParserManager", "Cannot parse: " + e.getMessage());
            return null;
        }
    }
}
