// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the default state of the
// reader's toolbar items, read from JSON such as {"hiddenItems": ["print"]}.
package com.sollario.reader_sdk.component.object.config;

import java.util.List;

public class PSConfigItemState {

    private List<String> hiddenItems;

    /** True unless the state hides the item ("bookmark", "pages", "share", "print", "tts"). */
    public boolean isShown(String item) {
        return hiddenItems == null || !hiddenItems.contains(item);
    }
}
