package com.sollario.feedapp;

/**
 * Fired once the per-edition metering limit is reached.
 */
public interface PageEventListener {
    /**
     * No data is passed, so an implementation must already know which edition it belongs to.
     */
    void onEvent();
}
