/*
 * Bridges a popup reader activity to Flutter. handleAction turns reader actions into named events
 * sent through ReaderPluginLauncher.sendEvent, and builds page payloads with onPageChanged. That
 * same method also enforces the page metering kept in static UserMetering fields, finishing the
 * activity when the limit is passed. onDestroy then reports closeReader with whether metering
 * caused the close, and clears that flag. Text-to-speech events are built inside tasks submitted
 * to PSThreadManager's UI thread.
 */
package com.sollario.feedapp.activities;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.metering.MeteringSingleton;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.reader_sdk.activity.popups.PSPopupContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.text_to_speech.TTSData;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlutterPopupsReaderContainerActivity extends PSPopupContainerActivity {

    private Object thisArticle;

    /**
     * Whatever happens here, including a null action or an exception while building a payload, the
     * action still reaches super.handleAction; exceptions are only printed, and the event for that
     * action is dropped.
     */
    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            try {
                ActionName actionName = action.getName();
                HashMap<ActionParam, Object> params = action.getParams();
                // Actions without a params map send no event.
                if (params != null) {
                    HashMap<String, Object> data = new HashMap<>();
                    switch (actionName) {
                        // A bookmark event carries the page data plus navigationName and
                        // bookmarkState, both as strings.
                        case ADD_BOOKMARK:
                            data.putAll(onPageChanged(params));
                            data.put("navigationName", "savePopover");
                            data.put("bookmarkState", "true");
                            ReaderPluginLauncher.sendEvent("savePopover", data);
                            break;
                        case REMOVE_BOOKMARK:
                            data.putAll(onPageChanged(params));
                            data.put("navigationName", "savePopover");
                            data.put("bookmarkState", "false");
                            ReaderPluginLauncher.sendEvent("savePopover", data);
                            break;
                        // Edition load and page change send the same event with the same payload.
                        case EDITION_LOADED:
                        case PAGE_CHANGED:
                            ReaderPluginLauncher.sendEvent("editionArticlePageChanged", onPageChanged(params));
                            break;
                        case SHARE_PAGE:
                            onActionClicked("sharePopover", params);
                            break;
                        case PRINT_PAGE:
                            onActionClicked("printPopover", params);
                            break;
                        case TTS_SAVED:
                            // The TTS payload is the TTSData object serialised to a JSON string by
                            // Gson; any other parameter type sends nothing.
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object paramObj = params.get(ActionParam.TTS_DATA);
                                if (paramObj instanceof TTSData) {
                                    TTSData ttsData = (TTSData) paramObj;
                                    String articleData = new Gson().toJson(ttsData);
                                    HashMap<String, Object> ttsActionData = new HashMap<>();
                                    ttsActionData.put("ttsData", articleData);
                                    ReaderPluginLauncher.sendEvent("saveTTS", ttsActionData);
                                }
                            });
                            break;
                        case TTS_REMOVED:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object paramObj = params.get(ActionParam.TTS_DATA);
                                if (paramObj instanceof TTSData) {
                                    TTSData ttsData = (TTSData) paramObj;
                                    String articleData = new Gson().toJson(ttsData);
                                    HashMap<String, Object> ttsActionData = new HashMap<>();
                                    ttsActionData.put("ttsData", articleData);
                                    ReaderPluginLauncher.sendEvent("removeTTS", ttsActionData);
                                }
                            });
                            break;
                        case TTS_PLAY_COMPLETES:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                // These TTS cases read the flag through action.getParam rather
                                // than the params map captured above.
                                Object paramObj = action.getParam(ActionParam.FLAG);
                                if (paramObj instanceof Boolean) {
                                    Boolean ttsData = (Boolean) paramObj;
                                    HashMap<String, Object> ttsActionData = new HashMap<>();
                                    ttsActionData.put("isCompleted", ttsData);
                                    ReaderPluginLauncher.sendEvent("ttsPlayCompleted", ttsActionData);
                                }
                            });
                            break;
                        case TTS_TOGGLE_PLAY:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object paramObj = action.getParam(ActionParam.FLAG);
                                if (paramObj instanceof Boolean) {
                                    Boolean ttsData = (Boolean) paramObj;
                                    HashMap<String, Object> ttsActionData = new HashMap<>();
                                    ttsActionData.put("isPlaying", ttsData);
                                    ReaderPluginLauncher.sendEvent("ttsTogglePlay", ttsActionData);
                                }
                            });
                            break;
                        case TTS_TOGGLE_VISIBILITY:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object paramObj = action.getParam(ActionParam.VISIBILITY);
                                if (paramObj instanceof Integer) {
                                    int ttsData = (Integer) paramObj;

                                    HashMap<String, Object> ttsActionData = new HashMap<>();
                                    // Any visibility other than VISIBLE is reported as false.
                                    ttsActionData.put("isVisible", ttsData == View.VISIBLE);
                                    ReaderPluginLauncher.sendEvent("toggleTTSDialog", ttsActionData);
                                }
                            });
                            break;
                        case TTS_SEEKBAR_CHANGED:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object paramObj = action.getParam(ActionParam.TTS_SEEK_VALUE);
                                if (paramObj instanceof Integer) {
                                    int ttsData = (Integer) paramObj;
                                    HashMap<String, Object> ttsActionData = new HashMap<>();
                                    ttsActionData.put("seekBarIndex", ttsData);
                                    ReaderPluginLauncher.sendEvent("ttsReaderSeekBarChanged", ttsActionData);
                                }
                            });
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return super.handleAction(action);
    }

    /**
     * UserMetering.hasExceded is set by onPageChanged just before it finishes the activity.
     * Reading and clearing it here tells Flutter whether metering closed the reader, and means the
     * next reader starts unflagged. Failures are caught, so super.onDestroy always runs, but
     * closeReader is then not sent.
     */
    @Override
    public void onDestroy() {
        try {
            HashMap<String, Object> cancelData = new HashMap<>();
            if (UserMetering.hasExceded) {
                cancelData.put("isMetering", true);
                UserMetering.hasExceded = false;
            } else {
                cancelData.put("isMetering", false);
            }
            cancelData.put("editionguid", mCurrentEdition.getEditionGuid());
            ReaderPluginLauncher.channel.invokeMethod("closeReader", cancelData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The event name and the navigationName field are the same value.
     */
    void onActionClicked(String navName, HashMap<ActionParam, Object> params) {
        HashMap<String, Object> data = new HashMap<>();

        // ADDING CURRENT PAGE
        data.putAll(onPageChanged(params));
        data.put("navigationName", navName);
        ReaderPluginLauncher.sendEvent(navName, data);

    }

    /**
     * PAGE_NUM is a 1-based index into the edition's article list. The article's parent page is
     * mapped to a page-group index, and index + 1 is used for the section lookup. The method
     * returns an empty map when PAGE_NUM is not an Integer or the fragment or its page groups are
     * null. An out-of-range number throws, and handleAction catches that.
     */
    HashMap<String, String> onPageChanged(HashMap<ActionParam, Object> params) {

        Object obj = params.get(ActionParam.PAGE_NUM);
        HashMap<String, String> data = new HashMap<>();

        List<ReaderPage> pages = mCurrentEdition.getArticles();
        if (obj instanceof Integer && mReaderFragment != null) {
            int pageNumber = (Integer) obj;

            if (mReaderFragment.getPageGroups() != null) {

                // Example: pageNumber 3 reads pages.get(2).
                ReaderPage curPage = pages.get(pageNumber - 1);
                int index = mReaderFragment.getPageGroups().getIndexForPnum(curPage.getParentPage());
                String pageNumberString = mReaderFragment.getPageNumberString(index);

                data.put("editionDate", mCurrentEdition.getName());
                data.put("pageNumber", pageNumber + "");
                data.put("totalPageCount", pages.size() + "");
                data.put("pageSection", getSectionByPageNumber(index + 1));
                data.put("editionguid", mCurrentEdition.getEditionGuid());
                data.put("headline", curPage.getName());
                data.put("url", curPage.getUrl());

                JSONObject pViewed = new JSONObject();

                try {
                    pViewed.put("editionguid", mCurrentEdition.getEditionGuid());
                    if (!TextUtils.isEmpty(pageNumberString)) {

                        JSONArray pArray = new JSONArray();
                        // Example: "4 & 5" becomes "4&5", then [4, 5]; "7" gives [7]. A
                        // non-numeric part throws NumberFormatException, which this JSONException
                        // catch does not handle, so it reaches handleAction's catch and no event
                        // is sent.
                        if (pageNumberString.contains("&")) {
                            pageNumberString = pageNumberString.replace(" ", "");
                            String[] arry = pageNumberString.split("&");

                            for (String idx : arry) {
                                pArray.put(Integer.parseInt(idx));
                            }
                        } else {
                            pArray.put(Integer.parseInt(pageNumberString));
                        }

                        pViewed.put("pagesViewed", pArray);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("MyActivity", String.valueOf(UserMetering.hasMetering));
                Log.d("MyActivity", String.valueOf(MeteringSingleton.getInstance().getMapLength()));

                // A non-zero maxPageCount selects the simple page-count limit, and in that case
                // checkAccess is not called even when the limit is not reached. The per-edition
                // check with pViewed runs only when maxPageCount is 0 and hasMetering is set.
                // Either path is skipped while meteringEnabled is true. After finish() the data is
                // still returned and sent.
                if (UserMetering.maxPageCount != 0 && !UserMetering.meteringEnabled) {
                    if (UserMetering.exceedsMaxPageCount(UserMetering.maxPageCount, pageNumber)) {
                        UserMetering.hasExceded = true;
                        finish();
                    }
                } else if (UserMetering.hasMetering && !UserMetering.meteringEnabled) {
                    UserMetering.checkAccess(pViewed, this);
                }
            }
        }

        return data;
    }


    /**
     * Sections are assumed to be in order by startPage, and a page belongs to section i when it
     * falls in [start(i), start(i+1)). The last section ends after the edition's last page.
     */
    String getSectionByPageNumber(int pageNumber){
        List<ReaderSection> sections = mCurrentEdition.getSections();
        if(sections==null || sections.isEmpty()){
            return "";
        }else{
            for(int i=0;i<sections.size();i++) {
                int startPage=sections.get(i).startPage;
                // Example: sections starting at 1, 5 and 9 in a 12-page edition; page 5 falls in
                // the second section, page 12 in the third (its end is 13), and page 0 matches
                // none and gets "".
                int endPage=(i<sections.size()-1?sections.get(i+1).startPage:mCurrentEdition.getPageCount()+1);
                if(pageNumber>=startPage&&pageNumber<endPage){
                    return sections.get(i).name;
                }
            }
        }

        return "";
    }
}
