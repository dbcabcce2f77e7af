package com.app.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The rubber band of a canvas: the rectangle dragged out to select items, to draw a new item or
 * to mark a column or row boundary being moved (a band of zero width or height is a line). It is
 * in the canvas's coordinates and is painted only while active.
 */
public class SelectionHandler extends Rectangle {

	private DocCanvas owner;
	private boolean active;

	public SelectionHandler(DocCanvas owner, boolean active) {
		this.owner = owner;
		this.active = active;
	}

	/** Shows or hides the band; the canvas repaints when it is hidden, so the band disappears. */
	public void setActive(boolean active) {
		boolean was = this.active;
		this.active = active;
		// Only a change from active to inactive repaints; activating does not repaint here.
		if (was && !active && owner != null)
			owner.repaint();
	}

	/** Draws the band as a dashed outline while active. */
	public void paint(Graphics g) {
		if (!active)
			return;
		// Drawn on a copy, so the dashed stroke and gray color do not stay on the canvas's
		// graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setColor(Color.GRAY);
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
				new float[] { 3f, 3f }, 0f));
		// A band of zero width or height draws as a single line.
		g2.drawRect(x, y, width, height);
		g2.dispose();
	}
}
