package com.app.doc;

import com.hg.util.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The designer's settings (window layout, options, look and feel, mail and client fields) and the
 * recent files, templates and fonts, kept in settings.properties in the user's .xdoc folder. Read
 * once on first use; save() writes them back. A missing file or key gives the default.
 */
public class AppSettings {
	/** Most entries a recent list keeps. */
	public static final int MAX_RECENT = 10;

	/**
	 * Declared before the static block, so these lists exist when load fills them during class
	 * initialization.
	 */
	public static ArrayList recentFiles = new ArrayList();
	public static ArrayList recentTemplates = new ArrayList();
	public static ArrayList recentFonts = new ArrayList();

	private static Properties settings;

	static {
		// Runs once when the class loads; later load calls return at once because settings is
		// already set.
		load();
	}

	/**
	 * The file is .xdoc/settings.properties under user.home.
	 */
	private static File getFile() {
		return new File(SystemProperties.getProperty("user.home"), ".xdoc" + File.separator
				+ "settings.properties");
	}

	private static synchronized Properties load() {
		if (settings == null) {
			settings = new Properties();
			File f = getFile();
			if (f.isFile()) {
				// A file that cannot be read is ignored; the keys it lacks then give their
				// defaults.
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
			readList("recentFile", recentFiles);
			readList("recentTemplate", recentTemplates);
			readList("recentFont", recentFonts);
		}
		return settings;
	}

	private static void readList(String key, ArrayList list) {
		list.clear();
		// The keys are recentFile0 to recentFile9. Absent or empty ones are skipped, so gaps close
		// up: entries 0 and 2 give a list of two.
		for (int i = 0; i < MAX_RECENT; i++) {
			String s = settings.getProperty(key + i);
			if (s != null && s.length() > 0)
				list.add(s);
		}
	}

	private static void writeList(String key, ArrayList list) {
		for (int i = 0; i < MAX_RECENT; i++) {
			// Keys past the list's end are removed, so a list that shrank from 5 to 3 leaves no
			// old entries 3 and 4.
			if (i < list.size())
				settings.setProperty(key + i, (String) list.get(i));
			else
				settings.remove(key + i);
		}
	}

	public static synchronized String get(String key, String defaultValue) {
		return load().getProperty(key, defaultValue);
	}

	/** The value, or "" when not set. */
	public static String getString(String key) {
		return get(key, "");
	}

	public static String getString(String key, String defaultValue) {
		return get(key, defaultValue);
	}

	/** The value, or null when not set. */
	public static String getValue(String key) {
		return get(key, null);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String s = get(key, null);
		// Only "true", in any case, is true; "yes" or "1" give false, and an empty value gives the
		// default.
		return s == null || s.length() == 0 ? defaultValue : s.equalsIgnoreCase("true");
	}

	public static int getInt(String key, int defaultValue) {
		String s = get(key, null);
		if (s == null)
			return defaultValue;
		try {
			// " 12 " gives 12; an empty or non-numeric value gives the default.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Sets a value; null removes the key. */
	public static synchronized void set(String key, String value) {
		if (value == null)
			load().remove(key);
		else
			load().setProperty(key, value);
	}

	public static void setString(String key, String value) {
		set(key, value);
	}

	public static void setInt(String key, int value) {
		set(key, String.valueOf(value));
	}

	/** Moves path to the top of the list, dropping the oldest beyond MAX_RECENT. */
	private static void addRecent(ArrayList list, String path) {
		load();
		// Removed first so a path appears once: reopening the third file moves it to the top.
		list.remove(path);
		list.add(0, path);
		while (list.size() > MAX_RECENT)
			list.remove(list.size() - 1);
	}

	public static void addRecentFile(String path) {
		addRecent(recentFiles, path);
	}

	public static void addRecentTemplate(String path) {
		addRecent(recentTemplates, path);
	}

	public static void addRecentFont(String name) {
		addRecent(recentFonts, name);
	}

	/** True when path was in the list. */
	public static boolean removeRecentFile(String path) {
		load();
		// The change reaches the file only on save().
		return recentFiles.remove(path);
	}

	public static boolean removeRecentTemplate(String path) {
		load();
		return recentTemplates.remove(path);
	}

	/** Writes the settings and the recent lists to the settings file. */
	public static synchronized void save() {
		load();
		writeList("recentFile", recentFiles);
		writeList("recentTemplate", recentTemplates);
		writeList("recentFont", recentFonts);
		File f = getFile();
		try {
			// Creates the .xdoc folder on first save. Any failure while writing is dropped without
			// notice.
			f.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(f);
			try {
				settings.store(os, null);
			} finally {
				os.close();
			}
		} catch (Exception e) {
		}
	}
}
