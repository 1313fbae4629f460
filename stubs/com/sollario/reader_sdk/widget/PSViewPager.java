// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the SDK's ViewPager.
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class PSViewPager extends ViewPager {

    public PSViewPager(Context context) {
        super(context);
    }

    public PSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
