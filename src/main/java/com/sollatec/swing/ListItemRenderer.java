package com.sollatec.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JLabel;

/**
 * List and combo renderer that shows an IconItem with its icon; other values show as text.
 */
public class ListItemRenderer extends DefaultListCellRenderer {

	/**
	 * The superclass sets the text and the icon first; an IconItem's icon then replaces that icon.
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
				cellHasFocus);
		if (value instanceof IconItem)
			label.setIcon(((IconItem) value).icon);
		return label;
	}
}
