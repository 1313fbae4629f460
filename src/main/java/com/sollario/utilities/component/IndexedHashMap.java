package com.sollario.utilities.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A map that keeps insertion order and can also be read by position.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    /**
     * The value at the given insertion position; throws IndexOutOfBoundsException outside 0..size-1.
     */
    public V getByIndex(int index) {
        // Copies every value on each call, so reading all n positions this way costs n² steps.
        return new ArrayList<>(values()).get(index);
    }
}
