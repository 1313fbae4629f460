package com.sollario.feedapp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * The text-size slider of the article screens; step p stands for a multiplier of 0.25 + 0.25 * p,
 * and its maximum comes from the layout.
 */
public class CustomSeekBar extends AppCompatSeekBar {

    /**
     * This class adds no behaviour to the seek bar. For example, step 3 gives 0.25 + 0.25 * 3 =
     * 1.0, the unscaled text size.
     */
    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
