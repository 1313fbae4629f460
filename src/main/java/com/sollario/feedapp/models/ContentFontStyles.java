/*
 * Gson model holding one FontStyle per kind of article text, each read from the JSON key named in
 * its SerializedName annotation; it is Serializable so it can travel in an Intent or Bundle.
 */
package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContentFontStyles implements Serializable {
    @SerializedName("headline")
    @Expose
    public FontStyle headline;
    @SerializedName("subheadline")
    @Expose
    public FontStyle subheadline;
    @SerializedName("author")
    @Expose
    public FontStyle author;
    @SerializedName("timestamp")
    @Expose
    public FontStyle timestamp;
    @SerializedName("category")
    @Expose
    public FontStyle category;
    @SerializedName("body")
    @Expose
    public FontStyle body;
    @SerializedName("imagecaption")
    @Expose
    public FontStyle imagecaption;
}
