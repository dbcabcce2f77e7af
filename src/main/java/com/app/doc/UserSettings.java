package com.app.doc;

/**
 * The user's own settings (look and feel...): the designer's AppSettings store
 * (settings.properties in the user's .xdoc folder); a missing file or key gives the default.
 */
public class UserSettings {
	public static String get(String key, String defaultValue) {
		// Passes straight through, so defaults and missing files behave as AppSettings handles
		// them.
		return AppSettings.get(key, defaultValue);
	}
}
