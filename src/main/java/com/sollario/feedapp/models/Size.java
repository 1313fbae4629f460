package com.sollario.feedapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A width and height, in pixels where the code measures the screen.
 */
public class Size implements Serializable {
    /**
     * Gson fills these fields directly. A missing key leaves 0.
     */
    @SerializedName("width")
    @Expose
    public double width;
    @SerializedName("height")
    @Expose
    public double height;

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
