package com.sollatec.swing;

import java.awt.Shape;

/**
 * An area of a drawn chart or page with its text: a link, a tooltip or a named region, as an
 * image map lists it. order is the page the area lies on; level is the nesting level of form
 * areas.
 */
public class ChartMapArea {
	public String label;
	public Shape shape;
	/**
	 * Set by neither constructor; 0 until assigned.
	 */
	public int order;
	public int level;

	public ChartMapArea(String label, Shape shape) {
		// Level 0.
		this(label, shape, 0);
	}

	public ChartMapArea(String label, Shape shape, int level) {
		this.label = label;
		this.shape = shape;
		this.level = level;
	}

	/**
	 * The label, so lists show the area's text.
	 */
	public String toString() {
		return label;
	}
}
