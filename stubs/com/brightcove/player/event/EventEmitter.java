// Stand-in for the Brightcove player SDK's EventEmitter (the SDK is not served here): keeps the
// listeners of each event type and hands each emitted event to them.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventEmitter {
    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public void on(String eventType, EventListener listener) {
        List<EventListener> list = listeners.get(eventType);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(eventType, list);
        }
        list.add(listener);
    }

    /** Sends an event of eventType with these properties to its listeners, in the order they came. */
    public void emit(String eventType, Map<String, ?> properties) {
        Event event = new Event();
        event.properties.putAll(properties);
        List<EventListener> list = listeners.get(eventType);
        if (list != null) {
            for (EventListener listener : new ArrayList<>(list)) {
                listener.processEvent(event);
            }
        }
    }
}
