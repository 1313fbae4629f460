package com.sollario.feedapp.metering;

import java.util.HashMap;

/**
 * Process-wide metering store: "edition+page" keys mapped to their edition, plus the
 * "meteringBool" and "lastPage" entries. Starts empty.
 */
public class MeteringSingleton {

    /**
     * Built when the class loads, so getInstance never returns null and every caller shares this
     * one map.
     */
    private static final MeteringSingleton instance = new MeteringSingleton();

    private HashMap<String, String> meteringMap = new HashMap<>();

    public static MeteringSingleton getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        meteringMap.put(key, value);
    }

    /**
     * Returns the live map, not a copy: writes through it change the store.
     */
    public HashMap<String, String> getMeteringHashMap() {
        return meteringMap;
    }

    /**
     * Replaces the whole map and returns it.
     */
    public HashMap<String, String> setMeteringMap(HashMap<String, String> map) {
        // Keeps the given map itself, so later puts write into the caller's map.
        meteringMap = map;
        return meteringMap;
    }

    public int getMapLength() {
        return meteringMap.size();
    }
}
