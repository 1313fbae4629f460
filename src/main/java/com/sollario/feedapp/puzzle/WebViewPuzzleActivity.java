/*
 * Hosts a pager of puzzle pages built from a PuzzleModel passed as the "data" intent extra,
 * coloured from the toolbar and bottom-bar colours in the model. Swipes and the previous/next
 * buttons update a "Puzzle n of m" counter, hide the arrows at either end, and refresh the
 * bookmark icon. Bookmark checks, bookmark changes and sharing go through
 * PuzzlerSDKLauncher.channel with the current item serialized by Gson. Print posts a PrintEvent
 * with the current position, which the fragment at that position handles.
 */
package com.sollario.feedapp.puzzle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.sollario.feedapp.PuzzlerSDKLauncher;
import com.sollario.feedapp.R;
import com.sollario.feedapp.event.PrintEvent;
import com.sollario.feedapp.model.Item;
import com.sollario.feedapp.model.PuzzleModel;
import com.sollario.reader_sdk.widget.PSViewPager;

import io.flutter.plugin.common.MethodChannel;

import org.greenrobot.eventbus.EventBus;

public class WebViewPuzzleActivity extends AppCompatActivity {

    private boolean isBookmark = false;
    private PuzzleModel puzzleModel;
    private PuzzlePagerAdapter adapter;
    private String storageUrl;
    /**
     * Index of the item shown; bookmark, share and print read it, and setTvCount keeps it in step
     * with the pager.
     */
    private int currentPosition = 0;

    private Context mContext;
    private PSViewPager viewPager;
    private TabLayout tabLayout;
    private TextView tvNext, tvPrev, tvCount;
    private LinearLayout linearNext, linearPrev;
    private ImageView imgBack, imgPrint, imgShare, imgBookmark, imgPrev, imgNext;
    private RelativeLayout relativeLayout;
    private Toolbar mTopToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_puzzle);
        mContext = this;
        initUI();
        // Must run before the steps after it, which all read puzzleModel; without a "data" extra
        // it stays null.
        getDataFromIntent();
        setToolbar();
        // Runs before the pager exists, using the position read from the intent.
        setBookmarkImage();
        initialiseViewPager();
        setTvCount();
        addListener();
    }

    void initUI() {
        // The toolbar id comes from the reader SDK's resources, not this app's.
        mTopToolbar = findViewById(com.sollario.psreadersdk.R.id.toolbar);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);

        tvNext = findViewById(R.id.tvNext);
        tvPrev = findViewById(R.id.tvPrev);
        tvCount = findViewById(R.id.tvCount);
        linearNext = findViewById(R.id.linearNext);
        linearPrev = findViewById(R.id.linearPrev);
        imgBack = findViewById(R.id.imgBack);
        imgPrint = findViewById(R.id.imgPrint);
        imgBookmark = findViewById(R.id.imgBookmark);
        imgShare = findViewById(R.id.imgShare);
        relativeLayout = findViewById(R.id.relativeLayout);
        imgPrev = findViewById(R.id.imgPrev);
        imgNext = findViewById(R.id.imgNext);
    }

    void getDataFromIntent() {
        if (getIntent().hasExtra("data")) {
            puzzleModel = (PuzzleModel) getIntent().getSerializableExtra("data");
            currentPosition = puzzleModel.getPosition();
        }
    }

    void setToolbar() {
        // Colours are hex strings without '#', e.g. "1A2B3C" becomes "#1A2B3C"; Color.parseColor
        // throws IllegalArgumentException for an unparseable value.
        String toolbarIconColor = puzzleModel.getToolbarIconColor();
        String toolbarColor = puzzleModel.getToolbarColor();

        String bottombarIconColor = puzzleModel.getBottombarIconColor();
        String bottombarColor = puzzleModel.getBottombarColor();

        setDrawableTint(toolbarIconColor, imgBack);
        setDrawableTint(toolbarIconColor, imgShare);
        setDrawableTint(toolbarIconColor, imgBookmark);
        setDrawableTint(toolbarIconColor, imgPrint);

        setDrawableTint(bottombarIconColor, imgPrev);
        setDrawableTint(bottombarIconColor, imgNext);
        LayerDrawable toolbarDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.puzzle_toolbar);
        if (toolbarDrawable != null) {
            // Only the gradient layer is recoloured and set as the background, not the whole layer
            // list.
            GradientDrawable gradientDrawable = (GradientDrawable) toolbarDrawable.findDrawableByLayerId(R.id.toolbarGradientDrawable);
            gradientDrawable.setColor(Color.parseColor("#" + toolbarColor));
            mTopToolbar.setBackground(gradientDrawable);
        }
        LayerDrawable bottomBarDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.bottom_menu);
        if (bottomBarDrawable != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) bottomBarDrawable.findDrawableByLayerId(R.id.bottomGradientDrawable);
            gradientDrawable.setColor(Color.parseColor("#" + bottombarColor));
            relativeLayout.setBackground(gradientDrawable);
        }
    }

    void initialiseViewPager() {
        adapter = new PuzzlePagerAdapter(getSupportFragmentManager(), this, puzzleModel.getPuzzle().getItems(), puzzleModel.getFontName(), puzzleModel.getPaletteName());
        viewPager.setAdapter(adapter);
        // Opens the pager at the item the caller chose.
        viewPager.setCurrentItem(puzzleModel.getPosition(), true);
        currentPosition = puzzleModel.getPosition();
    }

    void setDrawableTint(String color, ImageView view) {
        // Tints each icon with a single colour for every state.
        final ColorStateList iconsColorStates = ColorStateList.valueOf(Color.parseColor("#" + color));
        ImageViewCompat.setImageTintList(view, iconsColorStates);
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Reads the pager's page, e.g. page 0 of 5 shows "Puzzle 1 of 5" and hides previous, page 4
     * hides next; with one item both are hidden.
     */
    void setTvCount() {
        int size = puzzleModel.getPuzzle().getItems().size();
        int currentPosition = viewPager.getCurrentItem();
        this.currentPosition = currentPosition;
        tvCount.setText("Puzzle " + (currentPosition + 1) + " of " + size);
        if (currentPosition == 0) {
            linearPrev.setVisibility(View.GONE);
        } else {
            linearPrev.setVisibility(View.VISIBLE);
        }
        if (currentPosition == (size - 1)) {
            linearNext.setVisibility(View.GONE);
        } else {
            linearNext.setVisibility(View.VISIBLE);
        }
    }

    void setBookmarkImage() {
        Item item = puzzleModel.getPuzzle().getItems().get(currentPosition);
        String myJson = new Gson().toJson(item);
        // Until Dart answers, this puzzle counts as not bookmarked, as the first one does at start.
        isBookmark = false;
        imgBookmark.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bookmarkinactive));
        // Only a Boolean result changes the flag and icon; error and notImplemented leave the
        // inactive state set above.
        PuzzlerSDKLauncher.channel.invokeMethod("isBookmark", myJson, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {
                if (result instanceof Boolean) {
                    isBookmark = (Boolean) result;
                    if (isBookmark) {
                        imgBookmark.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bookmarkactive));
                    } else {
                        imgBookmark.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bookmarkinactive));
                    }
                }
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });

    }

    void addListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTvCount();
                setBookmarkImage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Stops at the first page; the counter and arrows are refreshed right away as well as by
        // onPageSelected.
        linearPrev.setOnClickListener(view -> {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem > 0) {
                viewPager.setCurrentItem(currentItem - 1, true);
            }
            setTvCount();
            adapter.notifyDataSetChanged();
        });

        // On the last page this button is already hidden by setTvCount.
        linearNext.setOnClickListener(view -> {
            int size = puzzleModel.getPuzzle().getItems().size();
            int currentItem = viewPager.getCurrentItem();
            if (size > currentItem) {
                viewPager.setCurrentItem(currentItem + 1, true);
            }
            setTvCount();
            adapter.notifyDataSetChanged();
        });

        imgBack.setOnClickListener(view -> {
            finish();
        });


        // The icon and flag switch immediately, without waiting for a reply on the channel.
        imgBookmark.setOnClickListener(view -> {
            Item item = puzzleModel.getPuzzle().getItems().get(currentPosition);
            String myJson = new Gson().toJson(item);
            if (!isBookmark) {
                PuzzlerSDKLauncher.channel.invokeMethod("bookmarkPuzzle", myJson);
                imgBookmark.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bookmarkactive));
                isBookmark = true;
            } else {
                PuzzlerSDKLauncher.channel.invokeMethod("removeBookmark", myJson);
                imgBookmark.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bookmarkinactive));
                isBookmark = false;
            }
        });
        imgShare.setOnClickListener(view -> {
            Item item = puzzleModel.getPuzzle().getItems().get(currentPosition);
            String myJson = new Gson().toJson(item);
            PuzzlerSDKLauncher.channel.invokeMethod("share", myJson);
            imgShare.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.share));
        });
        imgPrint.setOnClickListener(view -> {
            // The event goes to every started PuzzleFragment; only the one at currentPosition
            // prints.
            EventBus.getDefault().post(new PrintEvent(currentPosition));
        });
    }
}
