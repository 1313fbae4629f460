package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped font of one text element: a name such as "OpenSans-Bold" (family, then weight after
 * "-") and a colour as an "r,g,b" triple.
 */
public class FontStyle implements Serializable {
    @SerializedName("name")
    @Expose
    public String name;
    /**
     * Three comma-separated components, for example "255,0,0".
     */
    @SerializedName("color")
    @Expose
    public String color;
}
