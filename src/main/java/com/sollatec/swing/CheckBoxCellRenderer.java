/*
 * Renders table cells as a check box ticked from the cell value, which ValueConverter turns into a
 * boolean.
 */
package com.sollatec.swing;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.hg.util.ValueConverter;

/**
 * A cell renderer that shows a JCheckBox instead of True/False text.
 */
public class CheckBoxCellRenderer extends DefaultTableCellRenderer {
	/**
	 * One box is reused for every cell, so each call resets its state and colors before returning
	 * it.
	 */
	private JCheckBox checkBox = new JCheckBox();

	public CheckBoxCellRenderer() {
	}

	public java.awt.Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		checkBox.setSelected(ValueConverter.toBoolean(value));
		checkBox.setForeground(isSelected ? table.getSelectionForeground()
				: table.getForeground());
		checkBox.setBackground(isSelected ? table.getSelectionBackground()
				: table.getBackground());
		return checkBox;
	}
}
