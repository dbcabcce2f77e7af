package com.sollatec.swing;

import javax.swing.JComboBox;

/**
 * Combo box used throughout the dialogs. create() builds an editable one from a list of choices.
 */
public class EditableComboBox extends JComboBox {

	public EditableComboBox() {
		super();
	}

	/**
	 * An editable combo holding the items in order, with selected chosen when it is not null. A
	 * selected value that is not among the items is shown as typed text.
	 */
	public static EditableComboBox create(String[] items, String selected) {
		EditableComboBox combo = new EditableComboBox();
		combo.setEditable(true);
		// Items are added in the given order.
		for (int i = 0; i < items.length; i++)
			combo.addItem(items[i]);
		// When selected is null, the first item added stays selected; an editable combo also
		// accepts text that is not an item.
		if (selected != null)
			combo.setSelectedItem(selected);
		return combo;
	}
}
