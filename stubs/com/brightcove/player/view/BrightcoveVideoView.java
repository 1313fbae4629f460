// Stand-in for the Brightcove player SDK's BrightcoveVideoView (the SDK is not served here): the
// view, inflated from a layout, that plays the added videos and sends its events on its emitter.
// It decodes nothing: playback is a clock on the main thread whose every tick moves the playhead
// one second on, posted at once, so a video plays through as fast as the main thread runs.
package com.brightcove.player.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrightcoveVideoView extends FrameLayout {
    private static final int TICK_MS = 1000;

    private final EventEmitter eventEmitter = new EventEmitter();
    private final List<Video> videos = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView screen;
    private Video playing;
    private int playhead;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (playhead < playing.getDuration()) {
                eventEmitter.emit(EventType.PROGRESS, Collections.singletonMap(Event.PLAYHEAD_POSITION, playhead));
                playhead += TICK_MS;
                handler.post(this);
            } else {
                eventEmitter.emit(EventType.COMPLETED, Collections.emptyMap());
            }
        }
    };

    public BrightcoveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screen = new TextView(context);
        screen.setTextColor(Color.WHITE);
        screen.setPadding(48, 48, 48, 48);
        addView(screen);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /** Queues a video to play. */
    public void add(Video video) {
        videos.add(video);
    }

    /** Plays the first queued video from its start: PLAY, then PROGRESS each tick, then COMPLETED. */
    public void start() {
        playing = videos.get(0);
        playhead = 0;
        screen.setText(playing.getName() + " (" + playing.getId() + ", " + playing.getDuration() / 1000 + " s)");
        handler.removeCallbacks(tick);
        eventEmitter.emit(EventType.PLAY, Collections.emptyMap());
        handler.post(tick);
    }

    /** Playback stops with the view. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(tick);
    }
}
