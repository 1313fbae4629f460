package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped gallery image: its URL, an optional HTML caption and optional pixel size.
 */
public class Image implements Serializable {
    @SerializedName("image")
    @Expose
    public String image;
    @SerializedName("imageCaption")
    @Expose
    public String imageCaption;
    /**
     * Null when Dart sends no size. Code reading the width must check first.
     */
    @SerializedName("properties")
    @Expose
    public Size properties;
}
