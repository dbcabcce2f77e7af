/*
 * Reads Java system properties, returning the given default ("" for getProperty) when the key is
 * unset or the lookup throws, e.g. under a security manager.
 */
package com.hg.util;

public class SystemProperties {
    public static String getProperty(String key) {
        return getPropertyOrDefault(key, "");
    }

    public static String getPropertyOrDefault(String key, String defaultValue) {
        try {
            return System.getProperty(key, defaultValue);
        } catch (Throwable ex) {
            return defaultValue;
        }
    }
}
