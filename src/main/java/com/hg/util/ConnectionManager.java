package com.hg.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps resources (ExpiringValue) by id. Reading one touches it; on each call the entries that
 * have been idle past their timeout are released and dropped.
 */
public class ConnectionManager {
  private HashMap entries = new HashMap();

  public synchronized void register(String id, ExpiringValue resource) {
    releaseExpired();
    entries.put(id, resource);
  }

  public void put(String id, ExpiringValue resource) {
    register(id, resource);
  }

  /**
   * The value registered under id, or null.
   */
  public synchronized Object get(String id) {
    // Expiry is checked before the lookup, so an entry past its timeout gives null instead of
    // being revived by touch.
    releaseExpired();
    ExpiringValue v = (ExpiringValue) entries.get(id);
    if (v == null) {
      return null;
    }
    // Touching restarts the idle time.
    v.touch();
    return v.value;
  }

  public synchronized void remove(String id) throws Exception {
    // Unlike the sweep, a failing release here reaches the caller, and expired entries are not
    // swept.
    ExpiringValue v = (ExpiringValue) entries.remove(id);
    if (v != null) {
      v.release();
    }
  }

  public synchronized void closeAll() {
    Iterator it = entries.values().iterator();
    while (it.hasNext()) {
      release((ExpiringValue) it.next());
    }
    entries.clear();
  }

  private void releaseExpired() {
    // Keys are collected first; removing while iterating the key set would throw
    // ConcurrentModificationException.
    ArrayList expired = new ArrayList();
    Iterator it = entries.keySet().iterator();
    while (it.hasNext()) {
      Object key = it.next();
      if (((ExpiringValue) entries.get(key)).isExpired()) {
        expired.add(key);
      }
    }
    for (int i = 0; i < expired.size(); i++) {
      release((ExpiringValue) entries.remove(expired.get(i)));
    }
  }

  /**
   * A failing release is logged so the remaining resources are still released.
   */
  private static void release(ExpiringValue v) {
    try {
      v.release();
    } catch (Exception e) {
      Log.error(HgException.getStackTraceMsg(e));
    }
  }
}
