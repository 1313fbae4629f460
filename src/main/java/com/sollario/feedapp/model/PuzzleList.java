/*
 * Holds the puzzle entries Gson reads from the "items" JSON array, in array order.
 */
package com.sollario.feedapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped list of puzzles inside PuzzleModel.
 */
public class PuzzleList implements Serializable {
    /**
     * Stays empty, not null, when the JSON has no "items" key.
     */
    @SerializedName("items")
    @Expose
    private ArrayList<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items;
    }
}
