/*
 * Holds the version string that XDoc writes as the version attribute of each new document.
 */
package com.hg.xdoc;

public class Version {
    public static final String VERSION = "9.2.9";
}
