/*
 * Stand-in for Google Analytics v3 (an analytics service, not rebuilt here): builds the
 * parameters of an event hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> params = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder b = new MapBuilder();
        b.params.put("&t", "event");
        b.params.put("&ec", category);
        b.params.put("&ea", action);
        b.params.put("&el", label);
        b.params.put("&ev", value == null ? null : value.toString());
        return b;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(params);
    }
}
