package com.hg.jpdprint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * Utilities for string resources and icon resources.
 */
public class Resource {

	private static HashMap icons = new HashMap();
	private static HashMap strings;

	/**
	 * Read strings file depending on locale. If the file for the locale
	 * can not be read, reads the file for English.
	 */
	static {
		String lang = Locale.getDefault().toString();
		try {
			// Locale names such as "en_US" are used directly as resource names next to this class.
			// If that resource is missing, the next try is "en", not "en" for the language part of
			// the name.
			Resource.loadStrings(lang);
		} catch (Exception e) {
			try {
				Resource.loadStrings("en");
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Return icon loaded from a ".gif" resource next to this class.
	 * Icons are cached by name.
	 * @param key the file name without the ".gif"
	 * @return the icon
	 */
	public static ImageIcon getIcon(String key) {
		ImageIcon icon = (ImageIcon) icons.get(key);
		if (icon == null) {
			Class clazz = Resource.class;
			icon = new ImageIcon(clazz.getResource(key + ".gif"));
			icons.put(key, icon);
		}
		return icon;
	}

	/**
	 * Return resource string by key. If the key is not found, return the key.
	 * If text contains {0} and arguments is not null,
	 * then replace {0} with the first item of arguments, {1} with second item, etc.
	 */
	public static String getString(String key, String[] arguments) {
		String value = (String) (strings.containsKey(key) ? strings.get(key) : key);
		if (arguments != null) {
			// MessageFormat treats single quotes as quoting. Values used with arguments need
			// apostrophes doubled, for example "it''s {0}".
			value = MessageFormat.format(value, arguments);
		}
		return value;
	}

	/**
	 * Return resource string by key. If the key is not found, return the key.
	 */
	public static String getString(String key) {
		return getString(key, (String[]) null);
	}

	/**
	 * Return resource string, replacing {0} with text1.
	 */
	public static String getString(String key, String text1) {
		return getString(key, new String[]{text1});
	}

	/**
	 * Load resource strings from file.
	 * @param lang locale name used as the resource file name
	 */
	private static void loadStrings(String lang)
		throws Exception
	{
		strings = new HashMap();

		Class clazz = Resource.class;

		BufferedReader rd =
			new BufferedReader(
			new InputStreamReader(
				clazz.getResourceAsStream(lang),
				"UTF-8"
			));
		String line;
		while ((line = rd.readLine()) != null) {
			// A line is split at its first '=', so the value may contain '='. Lines without '=' or
			// starting with '=' are skipped. Nothing is trimmed, and a repeated key keeps its last
			// value.
			if (line.indexOf("=") > 0) {
				strings.put(
					line.substring(0, line.indexOf("=")),
					line.substring(line.indexOf("=") + 1)
				);
			}
		}
		rd.close();
	}
}
