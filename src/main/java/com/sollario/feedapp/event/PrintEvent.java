package com.sollario.feedapp.event;

/**
 * EventBus event asking the puzzle page at the given pager position to print itself.
 */
public class PrintEvent {

    private final int position;

    /**
     * This is a pager position; each puzzle page compares it with its own position to decide
     * whether to print.
     */
    public PrintEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
