package com.app.doc;

import java.awt.image.BufferedImage;

/**
 * Supplies the thumbnail image shown for a list entry (TooltipList, ThumbRenderer, ImageCache).
 */
public interface ImageSource
{
	/**
	 * Returns the picture drawn for one list entry.
	 */
	BufferedImage toImage(Object item);
}
