// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the reader config.
package com.sollario.reader_sdk.component.object.config;

public class PSConfig {

    public Reader reader;

    /** The config's reader part. */
    public static class Reader {
        private Settings settings;

        public Settings getSettings() {
            return settings;
        }
    }

    /** The reader's settings. */
    public static class Settings {
        public String uniqueId;
    }
}
