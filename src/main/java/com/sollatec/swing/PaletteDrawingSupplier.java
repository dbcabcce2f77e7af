package com.sollatec.swing;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.ChartColor;
import org.jfree.chart.plot.DefaultDrawingSupplier;

/**
 * Chart drawing supplier whose series paints are the given colors in turn; null colors give the
 * chart library's default sequence. With an alpha, every paint gets that opacity (255 = opaque).
 */
public class PaletteDrawingSupplier extends DefaultDrawingSupplier {

	public PaletteDrawingSupplier(Color[] colors) {
		// -1, or any negative alpha, keeps each colour's own alpha.
		this(colors, -1);
	}

	public PaletteDrawingSupplier(Color[] colors, int alpha) {
		super(paints(colors, alpha), DEFAULT_FILL_PAINT_SEQUENCE, DEFAULT_OUTLINE_PAINT_SEQUENCE,
				DEFAULT_STROKE_SEQUENCE, DEFAULT_OUTLINE_STROKE_SEQUENCE, DEFAULT_SHAPE_SEQUENCE);
	}

	private static Paint[] paints(Color[] colors, int alpha) {
		// An empty array is treated like null.
		Paint[] source = (colors != null && colors.length > 0) ? colors
				: ChartColor.createDefaultPaintArray();
		Paint[] result = new Paint[source.length];
		for (int i = 0; i < source.length; i++) {
			result[i] = source[i];
			// Paints that are not Colors pass through unchanged. alpha must be at most 255, or the
			// Color constructor throws.
			if (alpha >= 0 && source[i] instanceof Color) {
				Color c = (Color) source[i];
				result[i] = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
			}
		}
		return result;
	}
}
