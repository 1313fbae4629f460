// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): says which activities show
// an edition and an article; an app sets its own subclasses.
package com.sollario.reader_sdk.component.manager;

import com.sollario.reader_sdk.activity.popups.PSPopupContainerActivity;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;

public class ClassManager {

    private Class<? extends PSReaderContainerActivity> mReaderActivity = PSReaderContainerActivity.class;
    private Class<? extends PSPopupContainerActivity> mPopupActivity = PSPopupContainerActivity.class;

    public Class<? extends PSReaderContainerActivity> getReaderActivity() {
        return mReaderActivity;
    }

    public void setReaderActivity(Class<? extends PSReaderContainerActivity> readerActivity) {
        mReaderActivity = readerActivity;
    }

    public Class<? extends PSPopupContainerActivity> getPopupActivity() {
        return mPopupActivity;
    }

    public void setPopupActivity(Class<? extends PSPopupContainerActivity> popupActivity) {
        mPopupActivity = popupActivity;
    }
}
