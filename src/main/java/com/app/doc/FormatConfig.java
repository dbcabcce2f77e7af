package com.app.doc;

/**
 * Settings of the native format: the version written on the root of a saved document.
 */
public class FormatConfig
{
    public static final String DEFAULT_VERSION = "1.0";

    private static String version = DEFAULT_VERSION;

    public static String getVersion()
    {
        return version;
    }

    public static void setVersion(String v)
    {
        // Null or empty resets to DEFAULT_VERSION, so getVersion never returns null or "".
        version = v == null || v.length() == 0 ? DEFAULT_VERSION : v;
    }
}
