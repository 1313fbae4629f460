// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): parses a PSConfigItemState from JSON.
package com.sollario.reader_sdk.component.parser.config;

import com.google.gson.Gson;
import com.sollario.reader_sdk.component.manager.ParserManager;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;

public class ConfigItemStateParser implements ParserManager.Parser<PSConfigItemState> {

    /** Null for empty text. */
    @Override
    public PSConfigItemState parse(String data) {
        return new Gson().fromJson(data, PSConfigItemState.class);
    }
}
