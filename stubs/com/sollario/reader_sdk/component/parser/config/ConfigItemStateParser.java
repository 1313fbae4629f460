// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): parses a PSConfigItemState from JSON.
package com.sollario.reader_sdk.component.parser.config;

public class ConfigItemStateParser {
}
