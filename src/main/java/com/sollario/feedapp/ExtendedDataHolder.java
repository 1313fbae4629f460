package com.sollario.feedapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder for payloads too large for an intent: stored before an activity starts and
 * read in its onCreate. Reading does not remove an entry, so a recreated activity reads it again.
 */
public class ExtendedDataHolder {

    private static final ExtendedDataHolder instance = new ExtendedDataHolder();

    /**
     * This class never removes an entry, so entries stay until the process ends. Putting a name
     * again replaces its value.
     */
    private final Map<String, Object> extras = new HashMap<>();

    public static ExtendedDataHolder getInstance() {
        return instance;
    }

    public void putExtra(String name, Object value) {
        extras.put(name, value);
    }

    /**
     * This tells a stored null apart from an absent name, which getExtra cannot do.
     */
    public boolean hasExtra(String name) {
        return extras.containsKey(name);
    }

    public Object getExtra(String name) {
        return extras.get(name);
    }
}
