/*
 * Plain public fields with no methods: Gson writes them and callers read them directly.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped settings shared by every article page; the initial values are kept when a JSON key
 * is missing. Colours are hex without "#".
 */
public class WebViewProperties implements Serializable {
    @SerializedName("userToken")
    @Expose
    public String userToken = "";
    @SerializedName("fontsData")
    @Expose
    public ContentFontStyles fontsData;
    /**
     * Stays 1 when Dart sends no multiplier.
     */
    @SerializedName("textSizeMultiplier")
    @Expose
    public float textSizeMultiplier = 1f;
    /**
     * With both keys missing, meteringStartCount stays 0 and meteringMaxCount stays 10.
     */
    @SerializedName("meteringStartCount")
    @Expose
    public int meteringStartCount;
    @SerializedName("meteringMaxCount")
    @Expose
    public int meteringMaxCount = 10;
    @SerializedName("loginState")
    @Expose
    public String loginState = "";
    @SerializedName("iconFolder")
    @Expose
    public String iconFolder = "";
    /**
     * Stays 0 when absent, as does every int or boolean field here without an initializer.
     */
    @SerializedName("startIndex")
    @Expose
    public int startIndex;
    /**
     * Stays null when absent, like fontsData, unlike the string fields that start as "".
     */
    @SerializedName("toolbarColor")
    @Expose
    public String toolbarColor;
    @SerializedName("toolbarIconColor")
    @Expose
    public String toolbarIconColor;
    @SerializedName("meterFreeArticles")
    @Expose
    public boolean meterFreeArticles;
    @SerializedName("jumpToLoginOnMeteringExceded")
    @Expose
    public boolean jumpToLoginOnMeteringExceded;
    @SerializedName("entitlements")
    @Expose
    public String entitlements = "";
    @SerializedName("hasPageBrowser")
    @Expose
    public boolean hasPageBrowser;
    @SerializedName("pageBrowserTitleString")
    @Expose
    public String pageBrowserTitleString = "";
}
