/*
 * Supplies a Metal theme with a fixed blue-grey palette and one font for every text category;
 * JpdFrame installs it through MetalLookAndFeel.setCurrentTheme. Each color getter returns a
 * shared constant, and every font getter returns the static font field, so a call to setFont
 * changes the font that all instances report.
 */
package com.hg.jpdprint;

import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * Metal theme for JPD viewer. Sets the theme colors and uses one font
 * for all text.
 */
public class JpdMetalTheme extends DefaultMetalTheme {

	/**
	 * Colors are given as 0xRRGGBB; ColorUIResource marks them as look-and-feel values that are
	 * replaced when the look and feel changes.
	 */
	private final static ColorUIResource primary1Color =
		new ColorUIResource(0x6382bf);
	private final static ColorUIResource primary2Color =
		new ColorUIResource(0xa3b8cc);
	private final static ColorUIResource primary3Color =
		new ColorUIResource(0xb8cfe5);
	private final static ColorUIResource secondary1Color =
		new ColorUIResource(0x7a8a99);
	/**
	 * Uses the same value as primary3, 0xb8cfe5.
	 */
	private final static ColorUIResource secondary2Color =
		new ColorUIResource(0xb8cfe5);
	private final static ColorUIResource secondary3Color =
		new ColorUIResource(0xeeeeee);

	/**
	 * The font used by the metal theme.
	 */
	public static FontUIResource font =
		new FontUIResource("Dialog", Font.PLAIN, 12);

	protected ColorUIResource getPrimary1() {
		return primary1Color;
	}
	protected ColorUIResource getPrimary2() {
		return primary2Color;
	}
	protected ColorUIResource getPrimary3() {
		return primary3Color;
	}
	protected ColorUIResource getSecondary1() {
		return secondary1Color;
	}
	protected ColorUIResource getSecondary2() {
		return secondary2Color;
	}
	protected ColorUIResource getSecondary3() {
		return secondary3Color;
	}

	public String getName() {
		return "XDOC";
	}
	public FontUIResource getControlTextFont() {
		return font;
	}
	public FontUIResource getSystemTextFont() {
		return font;
	}
	public FontUIResource getUserTextFont() {
		return font;
	}
	public FontUIResource getMenuTextFont() {
		return font;
	}
	public FontUIResource getWindowTitleFont() {
		return font;
	}
	public FontUIResource getSubTextFont() {
		return font;
	}
	
	/**
	 * Sets the font used by the metal theme.
	 */
	public static void setFont(Font newFont) {
		// The font is wrapped in a FontUIResource so it is treated as a look-and-feel default; the
		// field is static, so every theme instance returns the new font.
		font = new FontUIResource(newFont);
	}
}
