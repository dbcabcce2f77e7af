/*
 * A toolbar panel for choosing a line colour, width and dash pattern, placed above an ImageCanvas
 * that is built with this panel. getColor and getStroke turn the current toolbar choices into a
 * Color and a BasicStroke. Both combos are editable, so typed values also arrive as text and are
 * parsed each time the stroke is requested.
 */
package com.app.doc;

import com.sollatec.swing.ColorButton;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class LineStylePanel extends JPanel {
	private ColorButton colorField;
	private EditableComboBox weightBox;
	private EditableComboBox styleBox;
	public ImageCanvas preview;

	public Color getColor() {
		Color color = colorField.getColor();
		// A null colour from the button falls back to white.
		if (color == null)
			color = Color.WHITE;
		return color;
	}

	public Stroke getStroke() {
		double weight = ValueConverter.toDouble(weightBox.getSelectedItem());
		// Style entries are comma separated dash lengths, for example "10,2" for a 10 pixel dash
		// then a 2 pixel gap.
		String text = styleBox.getSelectedItem().toString();
		// a style other than "0" is a comma separated dash pattern
		if (text.length() > 0 && !text.equals("0")) {
			String[] parts = text.split(",");
			float[] dash = new float[parts.length];
			for (int i = 0; i < parts.length; i++) {
				try {
					// Each dash length is raised to at least 1, and a part that fails to parse
					// becomes 0, so "5,x" gives {5, 0}.
					dash[i] = (float) Double.parseDouble(parts[i]);
					if (dash[i] < 1)
						dash[i] = 1;
				} catch (Exception ex) {
					dash[i] = 0;
				}
			}
			try {
				// If BasicStroke rejects the dash array, for example when every part was
				// unparsable and all lengths are 0, the same stroke is returned without a pattern.
				return new BasicStroke((float) weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20, dash, 1);
			} catch (Exception ex) {
				return new BasicStroke((float) weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20);
			}
		}
		// An empty or "0" style gives a solid line with round caps.
		return new BasicStroke((float) weight, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 20);
	}

	public LineStylePanel() {
		super(new BorderLayout());
		OverflowToolBar strip = new OverflowToolBar("涂鸦");
		colorField = new ColorButton("color", "颜色", "cline", Color.BLACK);
		strip.add(colorField);
		weightBox = new EditableComboBox();
		Icons.setComboIcon(weightBox, Resource.getIcon("lineweight"));
		weightBox.setToolTipText("宽度");
		weightBox.addItem("0.5");
		weightBox.addItem("0.8");
		for (int i = 1; i <= 10; i++)
			weightBox.addItem(String.valueOf(i));
		weightBox.addItem("20");
		// Index 2 selects width 1, after 0.5 and 0.8.
		weightBox.setSelectedIndex(2);
		weightBox.setRenderer(new LineRenderers.LineWidthRenderer());
		weightBox.setPreferredSize(new Dimension(68, Icons.getButtonHeight()));
		weightBox.setMaximumSize(weightBox.getPreferredSize());
		strip.add(weightBox);
		styleBox = new EditableComboBox();
		Icons.setComboIcon(styleBox, Resource.getIcon("linestyle"));
		styleBox.setToolTipText("形状");
		styleBox.addItem("0");
		styleBox.addItem("2");
		styleBox.addItem("5");
		styleBox.addItem("5,2");
		styleBox.addItem("10");
		styleBox.addItem("10,2");
		styleBox.setRenderer(new LineRenderers.StrokeStyleRenderer());
		styleBox.setPreferredSize(new Dimension(68, Icons.getButtonHeight()));
		styleBox.setMaximumSize(styleBox.getPreferredSize());
		strip.add(styleBox);
		JButton eraser = new JButton(Resource.getIcon("clear"));
		eraser.setToolTipText("清除");
		eraser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// preview is assigned only at the end of the constructor. The listener reads the
				// field when clicked, so by then it holds the canvas.
				preview.clearImage();
			}
		});
		strip.add(eraser);
		add(strip, BorderLayout.NORTH);
		preview = new ImageCanvas(this);
		add(preview, BorderLayout.CENTER);
	}
}
