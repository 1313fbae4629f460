/*
 * Shows a swipeable gallery of the images passed in the launching intent. A bottom bar steps to
 * the previous or next image, and its label opens a thumbnail sheet. onCreate reads the list
 * first, then finds the views, attaches the pager adapter and click handlers, and finally sets the
 * arrows for the first page. The pager adapter, the arrow logic and the sheet all use the same
 * gallery list. Every path that changes the page ends in setCurrentItem, whose page-selected
 * callback refreshes the arrows.
 */
package com.sollario.feedapp.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.R;
import com.sollario.feedapp.models.Image;
import com.sollario.feedapp.models.Size;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Starts empty so the activity still works when the intent carries no images; the adapter
     * takes whatever list is here when setupViewPager runs.
     */
    private List<Image> gallery = new ArrayList<>();

    private ViewPager galleryViewPager;
    private TextView bottomBarTextView;
    private View previousButton;
    private View nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // Must run before setupViewPager so the adapter gets the intent's images rather than the
        // empty default; initViews must precede the later steps, which use the view fields.
        handleIntent(getIntent());
        initViews();
        setupViewPager();
        setupGalleryPageBrowser();
        updatePageControl();
    }

    private void handleIntent(Intent intent) {
        if(intent.hasExtra("galleryItems")){
            gallery = ((List<Image>) intent.getSerializableExtra("galleryItems"));
        }
    }

    private void initViews(){
        galleryViewPager = findViewById(R.id.gallery_viewpager);

        View bottomBar = findViewById(R.id.page_control);
        previousButton = bottomBar.findViewById(R.id.previous_button);
        nextButton = bottomBar.findViewById(R.id.next_button);
        bottomBarTextView = bottomBar.findViewById(R.id.bottombar_text);

        ImageView closeButton = findViewById(R.id.back_button);
        closeButton.setOnClickListener(v -> GalleryActivity.this.finish());
    }

    private void setupViewPager(){
        GalleryAdapter pagerAdapter = new GalleryAdapter(getSupportFragmentManager(), gallery);
        galleryViewPager.setAdapter(pagerAdapter);
        galleryViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageControl();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupGalleryPageBrowser() {
        bottomBarTextView.setOnClickListener(view -> showGalleryPageBrowser());
        // No bounds check here: updatePageControl hides the previous arrow on the first page and
        // the next arrow on the last.
        previousButton.setOnClickListener(view -> setViewPagerIndex(galleryViewPager.getCurrentItem() - 1));
        nextButton.setOnClickListener(view -> setViewPagerIndex(galleryViewPager.getCurrentItem() + 1));
    }

    private void updatePageControl(){
        // For three images at index 0, canGoNext is 0 < 2, true, and canGoPrevious is false; with
        // no images both are false and both arrows are hidden.
        boolean canGoNext = galleryViewPager.getCurrentItem() < (gallery.size()-1);
        boolean canGoPrevious = galleryViewPager.getCurrentItem() > 0;

        int previousViewVisibility = canGoPrevious ? View.VISIBLE : View.INVISIBLE;
        int nextViewVisibility = canGoNext ? View.VISIBLE : View.INVISIBLE;

        bottomBarTextView.setText("View all Images");
        nextButton.setVisibility(nextViewVisibility);
        previousButton.setVisibility(previousViewVisibility);
    }

    private void showGalleryPageBrowser(){
        // With no images there is nothing to browse, so the sheet is not opened.
        if(gallery.isEmpty()){return;}
        List<PageBrowserFragment.PagePickerData> list = new ArrayList<>();
        for (int i = 0; i < gallery.size(); i++) {
            Image image = gallery.get(i);
            // Each item's index is its position in gallery, which the pick callback hands back to
            // the pager; no title or description is given, so only thumbnails show.
            PageBrowserFragment.PagePickerData item = new PageBrowserFragment.PagePickerData(i, image.image, null, null);
            if(image.properties != null){
                // The image's own size lets the sheet give wider cards to wider images, since
                // variable item width is turned on below.
                item.size = new Size(image.properties.width, image.properties.height);
            }
            list.add(item);
        }
        PageBrowserFragment.PagePickerSection overviewSection = new PageBrowserFragment.PagePickerSection("All", list);
        List<PageBrowserFragment.PagePickerSection> pages = new ArrayList<>();
        pages.add(overviewSection);

        // The title is one-based: at pager index 2 of 5 images it reads "Image 3 of 5". The
        // current index is also the item the sheet first scrolls to.
        PageBrowserFragment fragment = PageBrowserFragment.getInstance(
                String.format(Locale.getDefault(),"Image %d of %d", galleryViewPager.getCurrentItem()+1, gallery.size()),
                pages,
                galleryViewPager.getCurrentItem(),
                true,
                (index, data) -> {
                    if(data != null){
                        setViewPagerIndex(data.index);
                    }
                });
        fragment.show(GalleryActivity.this.getSupportFragmentManager(), "GALLERYBROWSER");
    }

    private void setViewPagerIndex(int index) {
        galleryViewPager.setCurrentItem(index, true);
    }

}
