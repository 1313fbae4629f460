// Stand-in for the PhotoView library (not served here): the callback PhotoView would call when
// its zoom scale changes.
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
