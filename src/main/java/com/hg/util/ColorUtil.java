package com.hg.util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.lowagie.text.html.WebColors;

/**
 * Colors as text: "#rrggbb", "#aarrggbb" (with alpha), "r,g,b[,a]" or a name of java.awt.Color
 * ("red", "lightGray"...).
 */
public class ColorUtil {

	/**
	 * The HTML colour names, name -> "#rrggbb".
	 */
	public static final Map colorNames = new HashMap();

	static {
		// Filled once when the class loads, keyed with the WebColors spelling of each name.
		for (Iterator it = WebColors.NAMES.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			int[] c = (int[]) WebColors.NAMES.get(name);
			// the table keeps r, g, b and a transparency (0 = opaque); "transparent" and any entry
			// out of range are left out
			if (c[3] == 0 && c[0] <= 255 && c[1] <= 255 && c[2] <= 255)
				colorNames.put(name, toHex(new Color(c[0], c[1], c[2])));
		}
	}

	/**
	 * Reads a color; empty or unreadable text gives def.
	 */
	public static Color parseColor(String s, Color def) {
		if (s == null)
			return def;
		s = s.trim();
		if (s.length() == 0)
			return def;
		try {
			// A comma after the first character selects the component form; fewer than three parts
			// or a value outside 0..255 throws and gives def.
			if (s.indexOf(',') > 0) {
				String[] p = s.split(",");
				// Alpha defaults to 255, opaque.
				int a = p.length > 3 ? Integer.parseInt(p[3].trim()) : 255;
				return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
						Integer.parseInt(p[2].trim()), a);
			}
			// The '#' is optional, so "ff0000" also reads as hex.
			String hex = s.startsWith("#") ? s.substring(1) : s;
			// Six digits give an opaque color, e.g. "#ff8000" is r 255, g 128, b 0.
			if (hex.matches("[0-9a-fA-F]{6}"))
				return new Color(Integer.parseInt(hex, 16));
			if (hex.matches("[0-9a-fA-F]{8}"))
				return new Color((int) Long.parseLong(hex, 16), true);
			// Names need Java's spelling ("red", "RED", "lightGray"); a public field that is not a
			// Color falls through to def.
			Field f = Color.class.getField(s);
			if (f.getType() == Color.class)
				return (Color) f.get(null);
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * "#rrggbb", or "#aarrggbb" for a translucent color; "" for null.
	 */
	public static String toHex(Color c) {
		// Alpha is written only when not opaque, so opaque colors give six digits.
		return toHexString(c, c != null && c.getAlpha() != 255);
	}

	/**
	 * "#rrggbb", led by the alpha byte when withAlpha is true; "" for null.
	 */
	public static String toHexString(Color c, boolean withAlpha) {
		if (c == null)
			return "";
		// OR with 0x1000000 forces seven digits so substring(1) keeps leading zeros: blue gives
		// "0000ff".
		String hex = Integer.toHexString(0x1000000 | (c.getRGB() & 0xffffff)).substring(1);
		if (withAlpha)
			hex = Integer.toHexString(0x100 | c.getAlpha()).substring(1) + hex;
		return "#" + hex;
	}

	public static Color invert(Color c) {
		// Alpha is kept and only r, g, b are flipped, e.g. (255,128,0) becomes (0,127,255).
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}
}
