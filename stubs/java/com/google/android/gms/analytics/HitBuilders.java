// Stand-in for the analytics SDK's com.google.android.gms.analytics.HitBuilders: builds an event hit's parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<>();

        public EventBuilder() {
            map.put("&t", "event");
        }

        /** The event category. */
        public EventBuilder setCategory(String category) {
            map.put("&ec", category);
            return this;
        }

        /** The event action. */
        public EventBuilder setAction(String action) {
            map.put("&ea", action);
            return this;
        }

        /** The event label. */
        public EventBuilder setLabel(String label) {
            map.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            map.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }
}
