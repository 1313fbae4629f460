// Stand-in for Google Analytics' HitBuilders (play-services-analytics; its implementation is not
// served here): builders of one hit's parameters, keyed by measurement protocol names ("&t", "&ec").
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** What both builders share; they are not subtypes of each other. */
    public static class HitBuilder {
        private final Map<String, String> params = new HashMap<>();

        HitBuilder(String hitType) {
            params.put("&t", hitType);
        }

        /**
         * Returns nothing in this stub, unlike the real HitBuilder, whose setters return the
         * builder so calls can be chained.
         */
        public void set(String name, String value) {
            params.put(name, value);
        }

        public void setCustomDimension(int index, String dimension) {
            params.put("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public void setCategory(String category) {
            set("&ec", category);
        }

        public void setAction(String action) {
            set("&ea", action);
        }

        public void setLabel(String label) {
            set("&el", label);
        }

        public void setValue(long value) {
            set("&ev", Long.toString(value));
        }
    }
}
