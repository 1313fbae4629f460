// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the activity that shows an edition.
package com.sollario.reader_sdk.activity.reader;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.PSReaderFragment;

public class PSReaderContainerActivity extends AppCompatActivity {

    protected ReaderEdition mCurrentEdition;
    protected PSReaderFragment mReaderFragment;

    public ReaderEdition getCurrentEdition() {
        return mCurrentEdition;
    }

    /** Does the SDK's part of an action; subclasses add theirs and call super. */
    public boolean handleAction(Action action) {
        throw new UnsupportedOperationException("pending: reader");
    }
}
