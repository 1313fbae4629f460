// Stand-in for the Mather analytics listener SDK's event type (not served here): what
// MListener.track sends, with its values by name.
package com.matheranalytics.listener.tracker.events;

import java.util.Map;

public abstract class MEvent {
    /** Each value set on the event's builder, under its setter's name. */
    public final Map<String, Object> values;

    MEvent(Map<String, Object> values) {
        this.values = values;
    }
}
