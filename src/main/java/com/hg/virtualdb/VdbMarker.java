/*
 * Declares an empty public class with no fields or methods.
 */
package com.hg.virtualdb;

public class VdbMarker {
}
