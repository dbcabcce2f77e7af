package com.app.doc;

import com.sollatec.swing.Resource;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The thumbnail picture of a list cell (ThumbRenderer). With xdocIcon set, the small "xdoc" icon
 * is drawn over its bottom-right corner.
 */
class ThumbImage extends JLabel {
	private final boolean xdocIcon;

	public ThumbImage(boolean xdocIcon) {
		this.xdocIcon = xdocIcon;
	}

	protected void paintComponent(Graphics g) {
		// The label paints its picture first, so the icon lands on top of it.
		super.paintComponent(g);
		if (xdocIcon) {
			Icon icon = Resource.getIcon("xdoc");
			// The position is offset by the icon's own size, so its bottom-right corner meets the
			// label's.
			icon.paintIcon(this, g, getWidth() - icon.getIconWidth(), getHeight() - icon.getIconHeight());
		}
	}
}
