// Stand-in for the Brightcove player SDK's BrightcoveVideoView (the SDK is not served here): the
// view, inflated from a layout, that plays the added videos and sends its events on its emitter.
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.List;

public class BrightcoveVideoView extends FrameLayout {
    private final EventEmitter eventEmitter = new EventEmitter();
    private final List<Video> videos = new ArrayList<>();

    public BrightcoveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /** Queues a video to play. */
    public void add(Video video) {
        videos.add(video);
    }

    /** Plays the queued video, sending PLAY, PROGRESS and COMPLETED on the emitter. */
    public void start() {
        throw new UnsupportedOperationException("pending: services");
    }
}
