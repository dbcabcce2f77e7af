package com.hg.util;

/**
 * How the program runs: standalone (its own process) or hosted in a page as an applet.
 */
public class RuntimeFlags {
	/**
	 * Starts true; only setStandalone changes it.
	 */
	private static boolean standalone = true;

	public static void setStandalone(boolean value) {
		standalone = value;
	}

	public static boolean isStandalone() {
		return standalone;
	}
}
