/*
 * Holds request parameters in a HashMap; getStringOrEmpty reads them through MapUtil and gives ""
 * for a missing name.
 */
package com.hg.util;

import java.util.HashMap;

/**
 * Request parameters by name, as XDataRequestHandler collects them.
 */
public class PropertyMap {
    private HashMap map = new HashMap();

    public void put(String name, String value) {
        map.put(name, value);
    }

    public String getStringOrEmpty(String name) {
        return MapUtil.getString(map, name, "");
    }

    public HashMap getMap() {
        return map;
    }
}
