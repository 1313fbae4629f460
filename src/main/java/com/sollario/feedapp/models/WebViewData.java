package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped article set sent by Dart as the "webViewData" JSON string: shared properties and
 * the pages.
 */
public class WebViewData implements Serializable {
    /**
     * Both start non-null, so a payload without these keys still gives defaults and no pages.
     */
    @SerializedName("webViewProperties")
    @Expose
    public WebViewProperties webViewProperties = new WebViewProperties();
    @SerializedName("webViewPages")
    @Expose
    public ArrayList<WebViewPage> webViewPages = new ArrayList<>();
}
