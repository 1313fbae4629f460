// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the default state of config items.
package com.sollario.reader_sdk.component.object.config;

public class PSConfigItemState {
}
