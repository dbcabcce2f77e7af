/*
 * Holds fixed application constants: a version string, a website, a contact address and an
 * empty-string value.
 */
package com.hg.util;

public class AppInfo
{

public final static String version="9.2.9";

public final static String website="http://www.vendor.example";

public final static String contactEmail="contact@vendor.example";

public final static String emptyValue="";

}
