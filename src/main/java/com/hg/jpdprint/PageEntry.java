package com.hg.jpdprint;

/**
 * A text drawn on a page: the text, its page (size) and its place on the page (scale = x,
 * precision = y), in the same fields as a heading Column.
 */
public class PageEntry {
	public String text;
	public int size;
	public int scale;
	public int precision;

	public PageEntry(String text, int page, int x, int y) {
		this.text = text;
		this.size = page;
		this.scale = x;
		this.precision = y;
	}

	public String toString() {
		// Pages are held from 0 in size but listed from 1, so page 0 shows as "1: text".
		return (size + 1) + ": " + text;
	}
}
