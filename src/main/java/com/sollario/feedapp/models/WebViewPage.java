package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped article page: its HTML template, access level ("metered", "free", ...), the toolbar
 * actions it offers and its page browser and gallery data.
 */
public class WebViewPage implements Serializable {
    @SerializedName("htmlContent")
    @Expose
    public String htmlContent;
    /**
     * "" when the key is missing, which matches neither "metered" nor "free".
     */
    @SerializedName("accessLevel")
    @Expose
    public String accessLevel = "";
    @SerializedName("actions")
    @Expose
    public ArrayList<String> actions = new ArrayList<>();
    /**
     * Unlike actions, null when the key is missing.
     */
    @SerializedName("gallery")
    @Expose
    public ArrayList<Image> gallery;
    @SerializedName("section")
    @Expose
    public String section;
    @SerializedName("coverImage")
    @Expose
    public String coverImage;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("subtitle")
    @Expose
    public String subtitle;
}
