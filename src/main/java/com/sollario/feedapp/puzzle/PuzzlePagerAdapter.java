/*
 * Builds a PuzzleFragment for each Item when the pager asks for that page. It passes the shared
 * font and palette plus the item's id and position. The base class saves the state of pages it
 * drops and rebuilds them through getItem.
 */
package com.sollario.feedapp.puzzle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sollario.feedapp.model.Item;

import java.util.List;

/**
 * One PuzzleFragment per puzzle; each fragment gets its pager position, which PrintEvent matches.
 */
public class PuzzlePagerAdapter extends FragmentStatePagerAdapter {

    private final AppCompatActivity activity;
    private final List<Item> items;
    private final String fontName;
    private final String paletteName;

    public PuzzlePagerAdapter(FragmentManager fragmentManager, AppCompatActivity activity, List<Item> items,
                              String fontName, String paletteName) {
        // Only the visible fragment reaches RESUMED, and the rest stop at STARTED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.items = items;
        this.fontName = fontName;
        this.paletteName = paletteName;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is read live, so the pager sees a change to it only after notifyDataSetChanged.
        Item item = items.get(position);
        // getId falls back to the URL's file name when the item's JSON has no id.
        return new PuzzleFragment(activity, item, position, fontName, item.getId(), paletteName);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
