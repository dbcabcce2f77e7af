package com.app.doc;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * The frame that the handles move or resize: an element, or the canvas's rubber band that stands
 * in for the element while a drag is previewed.
 */
public class ItemFocus {
	public Object item;

	public ItemFocus(DocCanvas item) {
		this.item = item;
	}

	public ItemFocus(SelectionHandler band) {
		this.item = band;
	}

	/**
	 * A Component returns a copy of its bounds. Any other item is itself used as the Rectangle.
	 */
	private Rectangle getBounds() {
		if (item instanceof Component)
			return ((Component) item).getBounds();
		return (Rectangle) item;
	}

	public int getX() {
		return getBounds().x;
	}

	public int getY() {
		return getBounds().y;
	}

	public int getWidth() {
		return getBounds().width;
	}

	public int getHeight() {
		return getBounds().height;
	}

	/**
	 * Moves the component, or changes the rectangle in place.
	 */
	public void setBounds(int x, int y, int width, int height) {
		if (item instanceof Component)
			((Component) item).setBounds(x, y, width, height);
		else
			((Rectangle) item).setBounds(x, y, width, height);
	}
}
