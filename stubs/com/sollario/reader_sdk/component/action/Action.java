// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): an action the reader raises, with its parameters.
package com.sollario.reader_sdk.component.action;

import java.util.HashMap;

public class Action {

    public enum ActionName {
        PAGE_CHANGED, OPEN_NEXT_PAGE, OPEN_PREVIOUS_PAGE, ADD_BOOKMARK, REMOVE_BOOKMARK,
        PAGEBROWSER_VISBILITY_CHANGED, SHARE_PAGE, OPEN_URI, PRINT_PAGE, EDITION_LOADED,
        OPEN_CUSTOM_VIEW, OPEN_POPUP, TTS_SAVED, TTS_REMOVED, TTS_PLAY_COMPLETES, TTS_TOGGLE_PLAY,
        TTS_TOGGLE_VISIBILITY, TTS_SEEKBAR_CHANGED
    }

    public enum ActionParam {
        PAGE_NUM, VISIBILITY, URI, CUSTOM_VIEW, POPUP_ID, TTS_DATA, FLAG, TTS_SEEK_VALUE
    }

    private final ActionName mName;
    private final HashMap<ActionParam, Object> mParams;

    public Action(ActionName name, HashMap<ActionParam, Object> params) {
        mName = name;
        mParams = params;
    }

    public ActionName getName() {
        return mName;
    }

    public HashMap<ActionParam, Object> getParams() {
        return mParams;
    }

    public Object getParam(ActionParam param) {
        return mParams == null ? null : mParams.get(param);
    }
}
