package com.app.doc;

import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * The list-cell renderers of LineStylePanel's boxes: each item is drawn as a line across the cell.
 */
class LineRenderers {

	/** An item is a line width, e.g. "0.5" or "20". */
	static class LineWidthRenderer extends DefaultListCellRenderer {
		private Stroke stroke;

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// The label text is set to "", so the cell shows only the line drawn in
			// paintComponent.
			super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
			// The stroke is rebuilt for each cell through the overridable createStroke.
			stroke = createStroke(String.valueOf(value));
			setToolTipText(String.valueOf(value));
			setPreferredSize(new Dimension(48, 20));
			return this;
		}

		protected Stroke createStroke(String value) {
			return new BasicStroke((float) ValueConverter.toDouble(value));
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(getForeground());
			g2.setStroke(stroke);
			// The line is centered vertically and inset 4 pixels at each end.
			g2.drawLine(4, getHeight() / 2, getWidth() - 4, getHeight() / 2);
		}
	}

	/** An item is a dash pattern as LineStylePanel reads it: "0" solid, else "5,2". */
	static class StrokeStyleRenderer extends LineWidthRenderer {
		protected Stroke createStroke(String value) {
			// "" and "0" both give a solid line of width 1.
			if (value.length() == 0 || value.equals("0"))
				return new BasicStroke(1);
			String[] parts = value.split(",");
			float[] dash = new float[parts.length];
			for (int i = 0; i < parts.length; i++)
				dash[i] = Math.max(1, (float) ValueConverter.toDouble(parts[i]));
			return new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20, dash, 0);
		}
	}
}
