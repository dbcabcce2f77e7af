package com.sollatec.swing;

/**
 * A file filter for one extension with its own description, e.g. ("jar", "jar程序包") shows as
 * "jar程序包(*.jar)". toString() gives the suffix with its dot (".jar"), which a save dialog appends
 * to a name typed without one.
 */
public class ExtensionFileFilter extends ExtensionFileFilter2 {
	private String description;

	public ExtensionFileFilter(String extension, String description) {
		super(new String[] { extension });
		// The superclass description is appended, e.g. "jar程序包" becomes "jar程序包(*.jar)".
		this.description = description + super.getDescription();
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		// Only the first extension is used.
		return "." + getExtensions()[0];
	}
}
