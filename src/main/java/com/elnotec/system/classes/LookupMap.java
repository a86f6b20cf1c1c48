/*
 * Wraps a HashMap and answers lookups with a caller-given fallback when a key is absent.
 */
package com.elnotec.system.classes;

import java.util.HashMap;

public final class LookupMap {
    private HashMap map;

    public LookupMap(HashMap map) {
        this.map = map;
    }

    public final Object getOrDefault(Object key, Object fallbackValue) {
        // A key present with a null value returns null, not the fallback.
        return this.map.containsKey(key) ? this.map.get(key) : fallbackValue;
    }
}
