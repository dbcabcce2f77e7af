package com.app.doc;

import com.hg.util.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user's own settings (look and feel...), read from settings.properties in the user's .xdoc
 * folder; a missing file or key gives the default.
 */
public class UserSettings {
	private static Properties settings;

	public static synchronized String get(String key, String defaultValue) {
		if (settings == null) {
			settings = new Properties();
			File f = new File(SystemProperties.getProperty("user.home"), ".xdoc" + File.separator + "settings.properties");
			if (f.isFile()) {
				try {
					InputStream is = new FileInputStream(f);
					try {
						settings.load(is);
					} finally {
						is.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return settings.getProperty(key, defaultValue);
	}
}
