/*
 * Loads key=value message templates for a locale from a class-path resource and formats them with
 * MessageFormat. The static initializer takes the locale from the "sys.locale" property,
 * defaulting to "zh_CN", and loads it. Every lookup overload ends in formatMessage, which uses the
 * key itself as the template when the key is absent.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Simple versions of the messages loader.
 *
 */
public class Messages {
	private static String locale = "zh_CN";
	static {
		loadLocale();
	}

	private static HashMap messages;

	public static String getLocale() {
		return locale;
	}

	public static String formatMessage(String key, String[] args) {
		String template = key;
		// With args, the template goes through MessageFormat, so "{0}" is filled and single quotes
		// follow MessageFormat quoting. Without args, the template is returned raw and keeps
		// "{0}".
		if (messages.containsKey(key)) {
			template = (String) messages.get(key);
		}
		if (args != null) {
			return MessageFormat.format(template, args);
		}
		return template;
	}

	public static String format(String key, String[] args) {
		return formatMessage(key, args);
	}

	public static String format(String key, String arg) {
		return formatArg(key, arg);
	}

	public static String getMessage(String key) {
		return formatMessage(key, null);
	}

	public static String getMessage(String key, String[] args) {
		return formatMessage(key, args);
	}

	public static String get(String key) {
		return getMessage(key);
	}

	public static String get(String key, String[] args) {
		return formatMessage(key, args);
	}

	public static String get(String key, String arg) {
		return formatArg(key, arg);
	}

	public static String getString(String key) {
		return getMessage(key);
	}

	public static String formatArg(String key, String arg) {
		return formatMessage(key, new String[] { arg });
	}

	public static void loadLocale() {
		setLocale(SysMgr.getProperty("sys.locale", locale));
	}

	private static String unescape(String buffer) {
		if (buffer.indexOf('\\') >= 0) {
			StringBuffer result = new StringBuffer();

			for (int i = 0; i < buffer.length(); i++) {
				char ch = buffer.charAt(i);
				if (ch == '\\' && (i + 1) < buffer.length()) {
					char e = buffer.charAt(i + 1);

					if (e == 'n') {
						result.append('\n');
					} else if (e == 'r') {
						result.append('\r');
					} else if (e == 't') {
						result.append('\t');
					} else if (e == 'u') {
						if ((i + 6) <= buffer.length()) {
							try {
								int code = Integer.decode(new StringBuffer("0x").append(buffer.substring(i + 2, i + 6)).toString()).intValue();
								result.append((char) code);
							} catch (Exception ex) {
								result.append(buffer.substring(i + 2, i + 6));
							}

							i = i + 4;
						}
					} else {
						result.append(e);
					}

					i++;
				} else {
					result.append(ch);
				}
			}

			return result.toString();
		} else {
			return buffer;
		}
	}

	static Class configClass;

	private static void loadBundle(String fileName) throws Exception {
		messages = new HashMap();

		if (configClass == null) {
			try {
				configClass = Class.forName("com.hg.util.HgConfig");
			} catch (java.lang.ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}

		// The locale name is the resource name, resolved against HgConfig's package and read as
		// UTF-8. A line is kept only when "=" appears after its first char, and it is split at the
		// first "=".
		BufferedReader reader = new BufferedReader(new InputStreamReader(configClass.getResourceAsStream(fileName), "UTF-8"));

		String line;

		while ((line = reader.readLine()) != null) {
			if (line.indexOf("=") > 0) {
				messages.put(line.substring(0, line.indexOf("=")), unescape(line.substring(line.indexOf("=") + 1)));
			}
		}

		reader.close();
	}

	/**
	 * Messages.locale changes only when the bundle loads without an exception, and any exception
	 * is ignored.
	 */
	public static void setLocale(String locale) {
		try {
			loadBundle(locale);

			Messages.locale = locale;
		} catch (Exception ex) {
		}
	}

}
