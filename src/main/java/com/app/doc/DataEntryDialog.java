/*
 * A modal dialog with one text field per ParamItem, named by the item's key and labelled by its
 * display name. Callers may prefill the fields from a map keyed by field name.
 */
package com.app.doc;

import com.sollatec.swing.BaseDialog;
import com.sollatec.swing.FormField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JTextField;

/**
 * Asks the values of a document's parameters (ParamItem list) before the document runs.
 */
public class DataEntryDialog extends BaseDialog {

	public DataEntryDialog(ArrayList items, DocData doc, Component owner) {
		super();
		setModal(true);
		// If the document's title is empty, the default caption is used.
		setTitle(doc.getTitle().length() > 0 ? doc.getTitle() : "参数");
		for (int i = 0; i < items.size(); i++) {
			ParamItem item = (ParamItem) items.get(i);
			// Each field starts with the item's title as its text and is 20 columns wide.
			fields.add(new FormField(item.key, item.getDisplayName(), new JTextField(item.title, 20)));
		}
		getContentPane().add(createContentPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		// pack sizes the dialog to its fields before it is placed relative to owner.
		pack();
		setLocationRelativeTo(owner);
	}

	/** fills the fields whose names are keys of values */
	public void setValues(Map values) {
		Iterator it = values.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = values.get(key);
			// Keys pass through String.valueOf, and a null value clears the field instead of
			// showing "null".
			setValue(String.valueOf(key), value == null ? "" : value.toString());
		}
	}
}
