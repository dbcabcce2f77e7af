package com.hg.util;

import java.util.HashMap;

/**
 * Values kept by key for a fixed time; an entry read after its timeout is dropped and get returns
 * null.
 */
public class TimedCache {
    private HashMap entries = new HashMap();
    private long timeout;

    public TimedCache(long timeout) {
        this.timeout = timeout;
    }

    /**
     * An ExpiringValue is stored as given with this cache's timeout; any other value is wrapped.
     */
    public synchronized void put(Object key, Object value) {
        ExpiringValue v = value instanceof ExpiringValue ? (ExpiringValue) value : new ExpiringValue(value);
        // A passed ExpiringValue is changed in place. Its timeout is overwritten and touch is
        // called, so one object put into two caches keeps the last cache's timeout.
        v.timeout = timeout;
        v.touch();
        entries.put(key, v);
    }

    public synchronized Object get(Object key) {
        ExpiringValue v = (ExpiringValue) entries.get(key);
        if (v == null) {
            return null;
        }
        // Expired entries are removed only when read. An entry never read again stays in the map
        // until clear.
        if (v.isExpired()) {
            entries.remove(key);
            return null;
        }
        return v.value;
    }

    public synchronized void clear() {
        entries.clear();
    }
}
