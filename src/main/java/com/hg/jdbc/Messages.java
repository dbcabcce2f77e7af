/*
 * Holds the shared "not implemented" text used by the drivers' getParentLogger.
 */
package com.hg.jdbc;

public class Messages {
	public static final String message = "方法未实现";
}
