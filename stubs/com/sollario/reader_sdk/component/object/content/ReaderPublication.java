// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): a publication and its editions.
package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;
import java.util.List;

public class ReaderPublication {

    private List<ReaderEdition> editions = new ArrayList<>();

    public List<ReaderEdition> getEditions() {
        return editions;
    }
}
