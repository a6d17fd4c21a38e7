// Stand-in for Google Analytics, which no registry serves here: builders of hits as maps of their fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("type", "event");
        }

        /** Sets the category. */
        public EventBuilder a(String category) {
            hit.put("category", category);
            return this;
        }

        /** Sets the action. */
        public EventBuilder b(String action) {
            hit.put("action", action);
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder {
        /** Builds the hit. */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
