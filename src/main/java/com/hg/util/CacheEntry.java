/*
 * Key-value pair with a hit counter that ValueCache uses for reordering.
 */
package com.hg.util;

public class CacheEntry {
    public String key;
    public Object value;
    public int hits = 1;
    public CacheEntry(String key,Object value) {
        this.key = key;
        this.value = value;
    }
}
