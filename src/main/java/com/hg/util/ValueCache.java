/*
 * Key-value cache that checks a pinned list first, then an ordered entries list, and on a miss
 * calls load and stores the result when loadOnMiss is set. Subclasses can override isExpired, load
 * and init. Entries that reach the hit limit move to the front, and put evicts from the tail once
 * maxSize is reached.
 */
package com.hg.util;

import java.util.ArrayList;

public class ValueCache {
    public boolean loadOnMiss = true;
    public int hitLimit = 10;
    public int maxSize = 0;
    public ArrayList pinned = new ArrayList();
    public ArrayList entries = new ArrayList();

    public Object lookup(String key) throws HgException {
        Object value = null;
        CacheEntry x = null;
        int i;

        // Pinned entries are never expired or counted, and the last match in the list wins.
        for (i = 0; i < pinned.size(); i++) {
            if (((CacheEntry) pinned.get(i)).key.equals(key))
                x = (CacheEntry) pinned.get(i);
        }

        if (x == null) {
            for (i = 0; i < entries.size(); i++) {
                if (((CacheEntry) entries.get(i)).key.equals(key)) {
                    x = (CacheEntry) entries.get(i);
                    if (!isExpired(key, x.value)) {
                        // an entry that reached the hit limit moves to the front
                        if (x.hits == hitLimit && i != 0) {
                            // Entries start at 1 hit, so with hitLimit 10 an entry moves on its
                            // tenth lookup and its count restarts at 0.
                            entries.remove(i);
                            x.hits = 0;
                            entries.add(0, x);
                        } else {
                            x.hits++;
                        }
                    } else {
                        entries.remove(i);
                        x = null;
                    }
                    break;
                }
            }
            if (x == null) {
                if (loadOnMiss) {
                    value = load(key);
                    // A null load result is returned but not cached, so it is loaded again next
                    // time.
                    if (value != null)
                        put(key, value);
                } else
                    return null;
            } else
                value = x.value;
        }
        if (x != null)
            value = x.value;
        return value;
    }

    protected boolean isExpired(String key, Object value) {
        return false;
    }

    /**
     * Removes only the first match in entries; pinned entries are left alone.
     */
    public void remove(String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (((CacheEntry) entries.get(i)).key.equals(key)) {
                entries.remove(i);
                return;
            }
        }
    }

    public void clear() {
        entries.clear();
    }

    public void put(String key, Object value) {
        // A maxSize of 0 or below means unbounded; otherwise the tail entry is dropped first.
        if (maxSize > 0 && entries.size() >= maxSize) {
            entries.remove(entries.size() - 1);
        }
        entries.add(new CacheEntry(key, value));
    }

    protected Object load(String key) throws HgException {
        return new Object();
    }

    public ValueCache() {
        init();
    }

    public ValueCache(boolean x) {
        this();
        this.loadOnMiss = x;
    }

    protected void init() {
    }

}
