/*
 * Bottom sheet that shows pages as a horizontal strip of cards, grouped into named sections that
 * get tabs when there is more than one. getInstance stores the sections, starting index, width
 * mode, title and callback in fields, and onCreateView builds the header, the list and the tabs in
 * that order. The sections are flattened into one adapter list. A tap on a card closes the sheet
 * and reports the item to the caller, while a tab tap smooth-scrolls to the first item of its
 * section.
 */
package com.sollario.feedapp.pageBrowser;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.sollario.feedapp.R;
import com.sollario.feedapp.models.Size;

import java.util.ArrayList;
import java.util.List;

public class PageBrowserFragment extends BottomSheetDialogFragment {

    private Context context;
    private View rootView;

    private String title;
    private int selectedIndex;
    private List<PagePickerSection> pages;
    private PageBrowserCallback pageBrowserCallback;

    private boolean useVariableItemWidth = false;

    private RecyclerView.SmoothScroller smoothScroller;
    private LinearLayoutManager layoutManager;

    /**
     * Uses a fixed item width.
     */
    public static PageBrowserFragment getInstance(String title, List<PagePickerSection> pages, int selectedIndex, PageBrowserCallback callback){
        return getInstance(title, pages, selectedIndex, false, callback);
    }

    public static PageBrowserFragment getInstance(String title, List<PagePickerSection> pages, int selectedIndex, boolean useVariableItemWidth, PageBrowserCallback callback){
        PageBrowserFragment fragment = new PageBrowserFragment();
        fragment.setPages(pages);
        // A negative index is treated as the first item, so -1 becomes 0.
        fragment.setSelectedIndex(Math.max(selectedIndex, 0));
        fragment.setPageBrowserCallback(callback);
        fragment.setUseVariableItemWidth(useVariableItemWidth);
        fragment.setTitle(title);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        // Pages and callback are only given through getInstance, so a sheet the system recreates
        // (after rotation or process death) has neither and closes instead of showing.
        if (pages == null) {
            dismiss();
        }
    }

    @Override
    public int getTheme(){
        return R.style.RoundedBottomSheetTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.page_browser_fragment, container);
        setupHeader();
        // The list must be set up before the tabs, since the tab listener scrolls with
        // smoothScroller and layoutManager, which are created here.
        setupRecyclerView();
        setupTabs();
        return rootView;
    }

    private void setupHeader(){
        TextView titleTextView = rootView.findViewById(R.id.page_browser_title);
        titleTextView.setText(title);

        TextView closeView = rootView.findViewById(R.id.page_browser_close);
        closeView.setOnClickListener(view -> dismiss());
    }

    private void setupTabs() {
        TabLayout tabLayout = rootView.findViewById(R.id.page_browser_tabs);
        View divider1 = rootView.findViewById(R.id.page_browser_divider1);
        View divider2 = rootView.findViewById(R.id.page_browser_divider2);
        // Tabs and both dividers show only for two or more sections; otherwise GONE removes their
        // space.
        boolean showTabs = pages.size() > 1;
        int visibility = showTabs ? View.VISIBLE : View.GONE;
        tabLayout.setVisibility(visibility);
        divider1.setVisibility(visibility);
        divider2.setVisibility(visibility);
        if(!showTabs) {
            return;
        }

        // Manually loop through the sections & build the tabs
        for(PagePickerSection section : pages) {
            // The tag holds the section name, which the selection listener uses to find the
            // section.
            tabLayout.addTab(tabLayout.newTab().setText(section.section).setTag(section.section));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String tabTitle = (String) tab.getTag();
                // Get the first item that is in this section
                int index = getFirstIndexOfSection(tabTitle);
                if(index >= 0) {
                    // The same scroller is reused and retargeted on each selection.
                    smoothScroller.setTargetPosition(index);
                    layoutManager.startSmoothScroll(smoothScroller);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupRecyclerView(){
        RecyclerView recyclerView = rootView.findViewById(R.id.page_browser_recycler_view);
        smoothScroller = new LinearSmoothScroller(context) {
            @Override protected int getHorizontalSnapPreference() {
                // Aligns the target card with the start edge of the strip instead of just bringing
                // it into view.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        // Flatten our pages to an item list ready for the adapter
        List<PagePickerData> items = new ArrayList<>();
        // Sections are appended in order, so sections of 3 and 2 items fill positions 0 to 2 and 3
        // to 4.
        for (PagePickerSection section : pages){
            items.addAll(section.items);
        }

        PageBrowserRecyclerAdapter adapter = new PageBrowserRecyclerAdapter(items, useVariableItemWidth, ((index, data) -> {
            // The sheet closes before the caller's callback runs; the index passed on is the
            // adapter position.
            dismiss();
            pageBrowserCallback.onItemClicked(index, data);
        }));
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Jumps without animation so the current item is in view when the sheet opens.
        recyclerView.scrollToPosition(selectedIndex);
    }

    public void setPages(List<PagePickerSection> pages) {
        this.pages = pages;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setPageBrowserCallback(PageBrowserCallback pageBrowserCallback) {
        this.pageBrowserCallback = pageBrowserCallback;
    }

    private int getFirstIndexOfSection(String sectionTitle) {
        for(PagePickerSection section : pages) {
            if(section.section.equals(sectionTitle)) {
                // Uses the first item's index field as a list position, so index fields must equal
                // positions in the flattened list; a section with no items makes get(0) throw, and
                // with duplicate names the first section wins.
                return section.items.get(0).index;
            }
        }

        // -1 means no section matched, and the tab listener then does not scroll.
        return -1;
    }

    public void setUseVariableItemWidth(boolean useVariableItemWidth) {
        this.useVariableItemWidth = useVariableItemWidth;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A named group of items; the name is both the tab label and its lookup key.
     */
    public static class PagePickerSection {
        public String section;
        public List<PagePickerData> items;

        public PagePickerSection(String section, List<PagePickerData> items) {
            this.section = section;
            this.items = items;
        }
    }

    public static class PagePickerData {
        public int index;
        public String imageUrl;
        public String title;
        public String description;
        /**
         * Optional and set after construction; consulted only when variable item width is on.
         */
        public Size size;

        public PagePickerData(int index, String imageUrl, String title, String description) {
            this.index = index;
            this.imageUrl = imageUrl;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Receives the adapter position and the tapped item.
     */
    public interface PageBrowserCallback {
        void onItemClicked(int clickedIndex, PagePickerData data);
    }

}
