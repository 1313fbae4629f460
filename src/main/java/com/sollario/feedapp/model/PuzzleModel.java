/*
 * Gson fills every field from the JSON key named in its @SerializedName annotation, and the
 * getters only hand the values back, with no defaults, checks or conversion.
 */
package com.sollario.feedapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped "loadpuzzle" arguments: the puzzles, which one to open first, and the colours (hex
 * without "#"), font and palette of the puzzle screen.
 */
public class PuzzleModel implements Serializable {
    /**
     * Index of the puzzle to open first among the items; it is 0 when the key is missing, since
     * the field is an int.
     */
    @SerializedName("position")
    @Expose
    private int position;
    /**
     * The colour strings and names below are each null when their key is missing.
     */
    @SerializedName("toolbarIconColor")
    @Expose
    private String toolbarIconColor;
    @SerializedName("toolbarColor")
    @Expose
    private String toolbarColor;
    @SerializedName("bottombarIconColor")
    @Expose
    private String bottombarIconColor;
    @SerializedName("bottombarColor")
    @Expose
    private String bottombarColor;
    @SerializedName("fontName")
    @Expose
    private String fontName;
    @SerializedName("paletteName")
    @Expose
    private String paletteName;
    /**
     * Null when the "puzzle" key is missing, so a caller of getPuzzle must check it before calling
     * getItems.
     */
    @SerializedName("puzzle")
    @Expose
    private PuzzleList puzzle;

    public int getPosition() {
        return position;
    }

    public String getToolbarIconColor() {
        return toolbarIconColor;
    }

    public String getToolbarColor() {
        return toolbarColor;
    }

    public String getBottombarIconColor() {
        return bottombarIconColor;
    }

    public String getBottombarColor() {
        return bottombarColor;
    }

    public String getFontName() {
        return fontName;
    }

    public String getPaletteName() {
        return paletteName;
    }

    public PuzzleList getPuzzle() {
        return puzzle;
    }
}
