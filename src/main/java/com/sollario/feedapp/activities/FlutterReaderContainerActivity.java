/*
 * Bridges the main page reader activity to Flutter. handleAction maps reader actions to events
 * sent through ReaderPluginLauncher.sendEvent, and most payloads come from onPageChanged. That
 * method builds page data, may add a web link for the page, and enforces metering via static
 * UserMetering fields, finishing the activity when the limit is passed. A "puzzleWebBrowser"
 * custom view opens the webview activity; other custom views and popups are reported as article
 * clicks with a headline looked up by id. onDestroy reports closeReader with the metering flag and
 * clears it.
 */
package com.sollario.feedapp.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.metering.MeteringSingleton;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.feedapp.webview;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlutterReaderContainerActivity extends PSReaderContainerActivity {

    @Override
    public boolean handleAction(Action action) {
        // The action always reaches super.handleAction; exceptions while building a payload are
        // printed, and that action's event is dropped.
        if (action != null) {
            try {
                ActionName actionName = action.getName();
                HashMap<ActionParam, Object> params = action.getParams();
                if (params != null) {
                    HashMap<String, Object> data = new HashMap<>();
                    switch (actionName) {
                        case PAGE_CHANGED:
                            ReaderPluginLauncher.sendEvent("pageChanged", onPageChanged(params));
                            break;
                        case OPEN_NEXT_PAGE:
                            ReaderPluginLauncher.sendEvent("nextPageClicked", onPageChanged(params));
                            break;
                        case OPEN_PREVIOUS_PAGE:
                            ReaderPluginLauncher.sendEvent("previousPageClicked", onPageChanged(params));
                            break;
                        case ADD_BOOKMARK:
                            data.putAll(onPageChanged(params));
                            data.put("navigationName", "save");
                            data.put("bookmarkState", "true");
                            ReaderPluginLauncher.sendEvent("save", data);
                            break;
                        case REMOVE_BOOKMARK:
                            data.putAll(onPageChanged(params));
                            data.put("navigationName", "save");
                            data.put("bookmarkState", "false");
                            ReaderPluginLauncher.sendEvent("save", data);
                            break;
                        // The visibility value is parsed from its string form; a non-integer value
                        // throws and is caught below.
                        case PAGEBROWSER_VISBILITY_CHANGED:
                            Object vsObj = params.get(ActionParam.VISIBILITY);


                            // Hiding the page browser sends no event.
                            if (vsObj != null && Integer.parseInt(vsObj.toString()) == View.VISIBLE) {
                                ReaderPluginLauncher.sendEvent("pageBrowserOpen", data);
                            }
                            break;
                        case SHARE_PAGE:
                            onActionClicked("share", params);
                            break;
                        case OPEN_URI:
                            Object uriObj = params.get(ActionParam.URI);

                            data.putAll(onPageChanged(params));

                            // Put after the page data, whose own url would overwrite the opened one.
                            if (uriObj instanceof String) {
                                data.put("url", uriObj);
                            }

                            ReaderPluginLauncher.sendEvent("urlOpened", data);
                            break;
                        case PRINT_PAGE:
                            onActionClicked("print", params);
                            break;
                        // onPageChanged runs twice here, once per event, so the metering check can
                        // also run twice for one load.
                        case EDITION_LOADED:

                            data.putAll(onPageChanged(params));
                            data.put("editionName", mCurrentEdition.getName());

                            ReaderPluginLauncher.sendEvent("editionLoaded", data);

                            ReaderPluginLauncher.sendEvent("pageChanged", onPageChanged(params));
                            break;
                        case OPEN_CUSTOM_VIEW:
                            Object paramObj = params.get(ActionParam.CUSTOM_VIEW);

                            Object urlObj = params.get(ActionParam.URI);
                            // A matching "puzzleWebBrowser" view with a missing or empty URL also
                            // falls through to the article-click case.
                            if (paramObj instanceof String && "puzzleWebBrowser".equalsIgnoreCase((String) paramObj)) {

                                if (urlObj instanceof String && !TextUtils.isEmpty((String) urlObj)) {
                                    String url = (String) urlObj;

                                    // The webview activity reads the url extra, and the two flags
                                    // request its custom navigation bar and browser mode.
                                    Intent intent = new Intent(FlutterReaderContainerActivity.this, webview.class);
                                    intent.putExtra("url", url);

                                    intent.putExtra("customNavBar", true);
                                    intent.putExtra("webBrowser", true);
                                    FlutterReaderContainerActivity.this.startActivity(intent);
                                    // This break leaves the switch, so the puzzle browser does not
                                    // also send articleClicked.
                                    break;
                                }
                            }
                            // any other custom view is reported as an article click
                        case OPEN_POPUP:

                            // The headline is set before the page data, which never contains a
                            // headline key in this class, so it is not overwritten.
                            Object articleIdObj = params.get(ActionParam.POPUP_ID);

                            if (articleIdObj instanceof String) {
                                data.put("headline", getPopupHeadlineByPopupId((String) articleIdObj));
                            }

                            data.putAll(onPageChanged(params));

                            ReaderPluginLauncher.sendEvent("articleClicked", data);
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return super.handleAction(action);
    }

    @Override
    protected void onDestroy() {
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

    void onActionClicked(String navName, HashMap<ActionParam, Object> params) {
        HashMap<String, Object> data = new HashMap<>();

        // ADDING CURRENT PAGE
        data.putAll(onPageChanged(params));
        data.put("navigationName", navName);
        ReaderPluginLauncher.sendEvent(navName, data);

    }

    /**
     * Unlike the popup activity, PAGE_NUM is used directly as the reader page number for the group
     * lookup, the section and the link, and totalPageCount comes from the edition's page count.
     * The method returns an empty map when PAGE_NUM is not an Integer or the fragment or its
     * groups are null.
     */
    HashMap<String, String> onPageChanged(HashMap<ActionParam, Object> params) {

        Object obj = params.get(ActionParam.PAGE_NUM);
        HashMap<String, String> data = new HashMap<>();

        if (obj instanceof Integer && mReaderFragment != null && mReaderFragment.getPageGroups() != null) {
            JSONObject pViewed = new JSONObject();
            int pageNum = (Integer) obj;

            int pGroupIdx = mReaderFragment.getPageGroups().getIndexForPnum(pageNum);
            String pageNumberString = mReaderFragment.getPageNumberString(pGroupIdx);

            data.put("editionDate", mCurrentEdition.getName());
            data.put("pageNumber", pageNum + "");
            data.put("totalPageCount", mCurrentEdition.getPageCount() + "");
            data.put("pageSection", getSectionByPageNumber(pageNum));
            data.put("editionguid", mCurrentEdition.getEditionGuid());
            // The link is built only when urlmask is set: urlmask is the host, the edition id
            // becomes edid and the page number becomes pnum.
            if (ReaderPluginLauncher.urlmask != null) {
                data.put("url", "http://" + ReaderPluginLauncher.urlmask + "/html5/reader/production/default.aspx?edid=" + mCurrentEdition.getId() + "&pnum=" + pageNum);
            }
            // NumberFormatException from parsing is outside both try blocks here, so it reaches
            // handleAction's catch and no event is sent.
            if (!TextUtils.isEmpty(pageNumberString)) {

                JSONArray pArray = new JSONArray();
                if (pageNumberString.contains("&")) {
                    pageNumberString = pageNumberString.replace(" ", "");
                    String[] arry = pageNumberString.split("&");

                    for (String idx : arry) {
                        pArray.put(Integer.parseInt(idx));
                    }
                } else {
                    pArray.put(Integer.parseInt(pageNumberString));
                }


                try {
                    pViewed.put("editionguid", mCurrentEdition.getEditionGuid());
                    pViewed.put("pagesViewed", pArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Metering failures are caught here, so the page data is still returned. A non-zero
            // maxPageCount selects the simple limit, and checkAccess then does not run.
            try {
                Log.d("MyActivity", String.valueOf(UserMetering.hasMetering));
                Log.d("MyActivity", String.valueOf(MeteringSingleton.getInstance().getMapLength()));

                if (UserMetering.maxPageCount != 0 && !UserMetering.meteringEnabled) {
                    if (UserMetering.exceedsMaxPageCount(UserMetering.maxPageCount, pageNum)) {
                        UserMetering.hasExceded = true;
                        finish();
                    }
                } else if (UserMetering.hasMetering && !UserMetering.meteringEnabled) {
                    UserMetering.checkAccess(pViewed, this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Sections are scanned in list order, and a page belongs to section i when it falls in
     * [start(i), start(i+1)); with starts 1, 5, 9, page 7 is in the second section. A page before
     * the first start gets "".
     */
    String getSectionByPageNumber(int pageNumber) {
        List<ReaderSection> sections = mCurrentEdition.getSections();
        if (sections == null || sections.isEmpty()) {
            return "";
        } else {
            for (int i = 0; i < sections.size(); i++) {
                int startPage = sections.get(i).startPage;
                // The last section ends after the edition's last page.
                int endPage = (i < sections.size() - 1 ? sections.get(i + 1).startPage : mCurrentEdition.getPageCount() + 1);
                if (pageNumber >= startPage && pageNumber < endPage) {
                    return sections.get(i).name;
                }
            }
        }

        return "";
    }

    /**
     * Scans the current edition's articles linearly and returns the display name of the first page
     * whose id equals popupId, or "" when there are no articles or no match.
     */
    String getPopupHeadlineByPopupId(String popupId) {
        List<ReaderPage> pages = getCurrentEdition().getArticles();
        if (pages != null && !pages.isEmpty()) {
            for (ReaderPage page : pages) {
                if (page.getId().equals(popupId)) {
                    return page.getDisplayName();
                }
            }
        }

        return "";
    }
}
