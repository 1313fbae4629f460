/*
 * Animates a view's layout height from zero up to a target height, rewriting its layout params and
 * requesting a layout on each frame.
 */
package com.sollario.feedapp;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that controls the height of a View
 */
public class ResizeAnimation extends Animation {
    View view;
    int mTargetHeight;


    public ResizeAnimation(View view, int targetHeight ) {
        this.view = view;
        this.mTargetHeight = targetHeight ;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Scales from zero, not from the current height: a target of 200 at interpolatedTime 0.5
        // gives 100, and at 1.0 gives 200.
        final int height = (int)(this.mTargetHeight * interpolatedTime);
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
