// Stand-in for the Brightcove player SDK's Event (the SDK is not served here): one player event
// and its properties, e.g. the playhead position in milliseconds as an Integer.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {
    public static final String PLAYHEAD_POSITION = "playheadPosition";

    public final Map<String, Object> properties = new HashMap<>();
}
