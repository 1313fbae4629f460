// Stand-in for the PhotoView library (zoomable ImageView; not served here): a plain image view
// that keeps the minimum scale and the scale-change listener it is given, with no zoom gestures.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private float minimumScale = 1f;
    private OnScaleChangedListener onScaleChangedListener;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        // Never called here; PhotoView calls it whenever zoom changes.
        this.onScaleChangedListener = listener;
    }
}
