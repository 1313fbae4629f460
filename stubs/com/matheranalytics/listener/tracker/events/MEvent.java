// Stand-in for the Mather analytics listener SDK's event type (not served here): what
// MListener.track sends.
package com.matheranalytics.listener.tracker.events;

public abstract class MEvent {
}
