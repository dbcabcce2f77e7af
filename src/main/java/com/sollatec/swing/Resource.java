package com.sollatec.swing;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * Icons of the Swing screens by name. An icon "key" is read from key.gif or key.png beside this
 * class; a key "a&b" is icon a with icon b drawn small over its lower right corner. Art that is
 * not shipped is a blank (transparent) 16x16 placeholder, so every screen can open.
 */
public class Resource {
	public static final int ICON_SIZE = 16;

	/**
	 * Caches every icon asked for, placeholders included. Access is guarded by the class lock of
	 * the synchronized methods.
	 */
	private static HashMap icons = new HashMap();

	public static synchronized ImageIcon getIcon(String key) {
		ImageIcon icon = (ImageIcon) icons.get(key);
		if (icon == null) {
			// A leading '&' (amp 0) is not a composition; the whole key is loaded as one name.
			int amp = key.indexOf('&');
			// Splits at the first '&', and both parts go through getIcon, so they are cached too.
			// For example, "a&b&c" is a with "b&c" drawn over it.
			if (amp > 0)
				icon = compose(getIcon(key.substring(0, amp)), getIcon(key.substring(amp + 1)));
			else
				icon = load(key);
			icons.put(key, icon);
		}
		return icon;
	}

	/**
	 * Replaces the icon of a name, e.g. the application logo; composed icons are built again.
	 */
	public static synchronized void setIcon(String key, ImageIcon icon) {
		// Composed icons may hold the old image, so every one is dropped and rebuilt on its next
		// getIcon.
		for (Iterator it = icons.keySet().iterator(); it.hasNext();) {
			if (((String) it.next()).indexOf('&') >= 0)
				it.remove();
		}
		icons.put(key, icon);
	}

	private static ImageIcon load(String key) {
		URL url = Resource.class.getResource(key + ".gif");
		if (url == null)
			url = Resource.class.getResource(key + ".png");
		if (url != null)
			return new ImageIcon(url);
		// The placeholder is cached like real art, so a missing key is looked up only once.
		return new ImageIcon(new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * The overlay is scaled to half the base size and drawn in its lower right corner.
	 */
	private static ImageIcon compose(ImageIcon base, ImageIcon overlay) {
		// The size is at least 1 px, since BufferedImage rejects zero or negative sizes, such as
		// the -1 of an image that has not loaded.
		int w = Math.max(base.getIconWidth(), 1);
		int h = Math.max(base.getIconHeight(), 1);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(base.getImage(), 0, 0, null);
		Image small = overlay.getImage();
		// The last two arguments are width and height. A 16 px base gets an 8 px overlay at 8. A
		// 15 px base gets an 8 px overlay at 7, so the overlay still reaches the edge.
		g.drawImage(small, w / 2, h / 2, w - w / 2, h - h / 2, null);
		g.dispose();
		return new ImageIcon(img);
	}
}
