package com.sollario.utilities;

/**
 * Callback interfaces shared by the maker's libraries.
 */
public class Listeners {

    /** Outcome of a one-off asynchronous step. */
    public interface CompleteFailedListener {
        /**
         * complete() reports success and failed() reports failure. Neither carries any data.
         */
        void complete();

        void failed();
    }
}
