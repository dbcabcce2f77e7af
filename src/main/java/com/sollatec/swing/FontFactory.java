package com.sollatec.swing;

import com.hg.jpdprint.RecordReader;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.Reflect;
import com.hg.util.SysMgr;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/*
 * 字体管理
 * 加载内置字体xdoc.ttf，字体目录下的所有ttf字体以及系统默认的字体
 */
public class FontFactory {
	public static final String FONT_FILE_NAME = "xdoc.ttf";
	public static final String FONT_FAMILY_NAME = "xdoc";
	private static String[] familyNames = null;
	/**
	 * RecordReader holds this same map, so it is cleared in place and never replaced.
	 */
	private static Map loadedFonts = new java.util.HashMap();
	static {
		RecordReader.setFontMap(loadedFonts);
	}
	private static String fontDirectory = "";
	private static Font builtinFont = null;

	public static void setFamilyNames(String[] familyNames) {
		FontFactory.familyNames = familyNames;
		// Also drops the joined name string built from the old names.
		familyNamesString = null;
	}

	/**
	 * Rebuilds the map from files ending in ".ttf" (case-sensitive) in the font directory, keyed
	 * by font name, so a later file with the same name overwrites an earlier one. Failures are
	 * logged and skipped. The built-in font is added back only if it was already loaded.
	 */
	public static void loadFontsFromDirectory() {
		loadedFonts.clear();
		File fontDir = new File(fontDirectory);
		if (fontDir.exists() && fontDir.isDirectory()) {
			File[] files = fontDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().endsWith(".ttf")) {
					try {
						Font ft = Font.createFont(Font.TRUETYPE_FONT,
								files[i]);
						loadedFonts.put(ft.getName(), ft);
					} catch (Exception ex) {
						Log.error(HgException.getStackTraceMsg(ex));
					}

				}
			}
		}
		if (builtinFont != null)
			loadedFonts.put(builtinFont.getName(), builtinFont);
	}

	// add system installed fonts if avaliable,
	// also add all built-in or third-party fonts
	// that can be retreived from the loadedFonts into the names, then return it.
	public static String[] getFamilyNames() {
		// The result stays cached until setFamilyNames or setFontDirectory clears it. A set
		// removes duplicates, the list is sorted, and "xdoc" is always included.
		if (familyNames == null) {
			HashSet names = new HashSet();
			String[] systemFonts = GraphicsEnvironment
					.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for (int i = 0; i < systemFonts.length; i++) {
				names.add(systemFonts[i]);
			}
			names.addAll(loadedFonts.keySet());
			names.add(FontFactory.FONT_FAMILY_NAME);
			ArrayList allFonts = new ArrayList();
			allFonts.addAll(names);
			systemFonts = null;
			Collections.sort(allFonts);
			familyNames = new String[allFonts.size()];
			for (int i = 0; i < allFonts.size(); i++) {
				familyNames[i] = (String) allFonts.get(i);
			}
			familyNamesString = null;
		}
		return familyNames;
	}

	public static void reloadFontDirectory() {
		setFontDirectory(fontDirectory);
	}

	public static void setFontDirectory(String fontDirectory) {
		 // Normalised with File.getPath so the parent comparison in onFontFileChanged matches.
		 FontFactory.fontDirectory = new java.io.File(fontDirectory).getPath();
		loadFontsFromDirectory();
		familyNames = null;
		familyNamesString = null;
	}

	/**
	 * return the font family name. The builtin font is displayed as
	 * FONT_FAMILY_NAME.
	 */
	public static String getFamilyName(Font font) {
		return builtinFont != null && font.getName().equals(builtinFont.getName()) ? FONT_FAMILY_NAME
				: font.getName();
	}

	/**
	 * For the built-in family and for fonts not in the map, the size is truncated, e.g. 10.5
	 * becomes 10. Fonts loaded from the directory keep the fractional size. No family (null or
	 * "") gives the default font.
	 */
	public static Font getFont(String fontFamily, int style, float size) {
		if (fontFamily == null || fontFamily.length() == 0)
			return getDefaultFont(style, (int) size);
		if (FONT_FAMILY_NAME.equals(fontFamily))
			return loadBuiltinFont().deriveFont(style, (int) size);
		Font baseFont = (Font) loadedFonts.get(fontFamily);
		Font result;
		if (baseFont != null) {
			result = baseFont.deriveFont(style, size);
		} else {
			result = new java.awt.Font(fontFamily, style, (int) size);
		}
		return result;
	}

	private static String familyNamesString = null;

	public static String getFamilyNamesString() {
		if (familyNamesString == null) {
			StringBuffer result = new StringBuffer();
			String[] names = getFamilyNames();
			for (int i = 0; i < names.length; i++) {
				if (i > 0)
					result.append(",");
				result.append(names[i]);
			}
			familyNamesString = result.toString();
		}
		return familyNamesString;
	}

	public static String getFontDirectory() {
		return fontDirectory;
	}

	public static void onFontFileChanged(String path) {
		// Only .ttf files directly inside the font directory trigger a reload, judged by exact
		// path string comparison.
		if (path.endsWith(".ttf") && (new File(path)).getParent().equals(fontDirectory)) {
			reloadFontDirectory();
		}
	}

	public static Font createFont(String fontFamily, int style, int size) {
		return getFont(fontFamily, style, size);
	}

	public static Font fontForText(Font font, String text) {
		return getDisplayableFont(font, text);
	}

	/**
	 * Return the font which can display the given text. The fallback font (a
	 * system font, e.g. Dialog, containing CJK characters) will be returned
	 * if necessary.
	 */
	public static Font getDisplayableFont(Font font, String text) {
		if (!canDisplayAll(font, text)) {
			return getFallbackFont(font);
		} else {
			return font;
		}
	}

	/**
	 * Returns a fallback font (a system font, e.g. Dialog, or the built-in
	 * font) with the style and size of the given font.
	 */
	public static Font getFallbackFont(Font font) {
		return getDefaultFont(font.getStyle(), font.getSize());
	}

	public static Font getDefaultFont(int style, int size) {
		Font result = new java.awt.Font(Font.DIALOG, style, size);
		/*
		 * Use the built-in font when Dialog cannot display CJK characters.
		 */
		if (!result.canDisplay('\u6c49')) {
			result = loadBuiltinFont().deriveFont(style, size);
		}
		return result;
	}	

	/**
	 * Tries xdoc.ttf under WEB-INF/lib, then xdoc.ttf at Reflect.baseUrl, then xfont.ttf beside
	 * com.hg.xfont.XFont. If all fail, it falls back to Dialog plain 12, which is cached too, so
	 * callers never get null and loading is not retried.
	 */
	private static Font loadBuiltinFont() {
		if (builtinFont == null) {
			try {
				InputStream in = null;
				try {
					/*
					 * 加载内置字体xdoc.ttf
					 * 找不到字体文件时使用反射从 com.hg.xfont 中加载
					 */
					String fontFilename = SysMgr.getRealPath("${HOME}WEB-INF/lib/xdoc.ttf");
					if (new File(fontFilename).exists()) {
						builtinFont = Font.createFont(Font.TRUETYPE_FONT, new File(fontFilename));
					} else {
						try {
							in = new FileUtils(Reflect.baseUrl + "xdoc.ttf").openInputStream();
						} catch (Exception e2) {
							Reflect.reportFailure("xfont");
							in = Class.forName("com.hg.xfont.XFont").getResourceAsStream("xfont.ttf");
						}
						builtinFont = Font.createFont(Font.TRUETYPE_FONT, in);
					}
					loadedFonts.put(builtinFont.getName(), builtinFont);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException ioex) {
						}
					}
				}
			} catch (Exception e) {
				Log.error("加载内置字体错误：" + e.getMessage());
			}
			if (builtinFont == null) {
				builtinFont = new java.awt.Font(Font.DIALOG, Font.PLAIN, 12);
			}
		}
		return builtinFont;
	}

	/**
	 * Returns true for empty text. Each char is checked separately, so a surrogate pair is tested
	 * as two halves.
	 */
	public static boolean canDisplayAll(Font font, String text) {
		for (int i = 0; i < text.length(); i++) {
			if (!font.canDisplay(text.charAt(i)))
				return false;
		}
		return true;
	}
}
