/*
 * Scales the thumbnail to fit the component, keeping its aspect ratio, and centres it.
 */
package com.hg.jpdprint;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Head of the info tab: the document's thumbnail, fitted into the component.
 */
public class InfoHeader extends JComponent {

	public Image thumbnail;

	protected void paintComponent(Graphics g) {
		if (thumbnail == null) return;
		int w = thumbnail.getWidth(null), h = thumbnail.getHeight(null);
		// A width or height of zero or less means there is nothing to draw, and this check also
		// keeps the division below from failing.
		if (w <= 0 || h <= 0) return;
		// A 4-pixel margin is kept on each side. For a 200x100 component and a 400x100 image, f is
		// min(192/400, 92/100) = 0.48, so the image is drawn at 192x48 with its corner at (4, 26).
		double f = Math.min((double) (getWidth() - 8) / w, (double) (getHeight() - 8) / h);
		int dw = (int) (w * f), dh = (int) (h * f);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(thumbnail, (getWidth() - dw) / 2, (getHeight() - dh) / 2, dw, dh, null);
	}
}
