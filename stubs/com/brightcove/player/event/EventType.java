// Stand-in for the Brightcove player SDK's EventType (the SDK is not served here): the names of
// the player events BrightcovePlayerActivity listens to.
package com.brightcove.player.event;

public final class EventType {
    private EventType() {}

    public static final String PLAY = "play";
    public static final String PROGRESS = "progress";
    public static final String COMPLETED = "completed";
}
