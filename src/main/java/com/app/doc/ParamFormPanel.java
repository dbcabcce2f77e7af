/*
 * Builds an editable form from a list of ParamItem descriptions and reads and writes all its
 * values as one newline separated key=value string. buildForm picks an editor for each item's
 * type, wraps it in a FormField keyed by the item key, and lays the fields out in a FormPanel.
 * getValue and setValue walk the same field list, so that list is shared state that buildForm must
 * set first. Until then, setValue only stores the string and getValue returns it unchanged.
 */
package com.app.doc;

import com.sollatec.swing.AlphaPicker;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.FormPanel;
import com.sollatec.swing.FontFactory;
import com.sollatec.swing.FormField;
import com.sollatec.swing.OpenFileChooser;
import com.sollatec.swing.SearchField;
import com.sollatec.swing.StringValue;
import com.hg.util.MapUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class ParamFormPanel extends JPanel implements StringValue {
	private FormPanel form;
	private DocBuilder host;
	private List fields;
	private String pendingValues;

	public ParamFormPanel(DocBuilder host) {
		super(new BorderLayout());
		this.host = host;
	}

	public void buildForm(List fields) {
		// Everything is removed first, so buildForm can be called again with a new field list.
		removeAll();
		this.fields = fields;
		form = new FormPanel();
		int ph = 0;
		for (int i = 0; i < fields.size(); i++) {
			ParamItem param = (ParamItem) fields.get(i);
			JComponent editor;
			if (param.type.equals("textarea"))
				editor = new TextEditor(host);
			else if (param.type.equals("list") || param.type.equals("combo") || param.type.equals("select")
					|| param.type.equals("radio") || param.type.equals("check")) {
				// Options hold one entry per line. Each line is split on commas into ComboItem's
				// two arguments, and a line without a comma passes its whole text as both, so
				// "a,Alpha" gives (a, Alpha) and "b" gives (b, b).
				String[] items = param.options.split("\n");
				EditableComboBox comboBox = new EditableComboBox();
				comboBox.setEditable(true);
				// options backed by a query are not listed here
				if (!param.options.startsWith("sql:"))
					for (int k = 0; k < items.length; k++) {
						String[] parts = items[k].split(",");
						comboBox.addItem(new ComboItem(parts[0], parts[parts.length > 1 ? 1 : 0]));
					}
				ph += comboBox.getPreferredSize().height;
				editor = comboBox;
			} else if (param.type.equals("file"))
				editor = new OpenFileChooser(JFileChooser.FILES_ONLY);
			else if (param.type.equals("image"))
				editor = new PathField(host);
			else if (param.type.equals("color"))
				editor = new AlphaPicker(Color.BLACK);
			else if (param.type.equals("shape")) {
				editor = new PathToolBar(host);
			} else if (param.type.equals("font")) {
				// The font combo starts with an empty entry, so no font can be chosen.
				String[] items = FontFactory.getFamilyNames();
				EditableComboBox comboBox = new EditableComboBox();
				comboBox.removeAllItems();
				comboBox.setEditable(true);
				comboBox.addItem("");
				for (int k = 0; k < items.length; k++)
					comboBox.addItem(items[k]);
				editor = comboBox;
			} else
				editor = new SearchField();
			FormField ff = new FormField(param.key, param.getDisplayName(), editor);
			// The item's title is passed to the field as its second value, and the display name
			// falls back to the key.
			ff.setValue2(param.title);
			// Text areas get a fixed height of 80 and weight 100. Shape toolbars keep their own
			// preferred height as weight, with width 0, but add 80 to the running total.
			if (param.type.equals("textarea")) {
				editor.setPreferredSize(new Dimension(0, 80));
				ff.weight = 100;
				ph += 80;
			} else if (param.type.equals("shape")) {
				int h = (int) editor.getPreferredSize().getHeight();
				editor.setPreferredSize(new Dimension(0, h));
				ff.weight = h;
				ph += 80;
			} else
				ph += editor.getPreferredSize().height;
			form.addField(ff);
		}
		form.layoutFields();
		setPreferredSize(new Dimension(0, ph));
		add(form, BorderLayout.CENTER);
	}

	public FormPanel getForm() {
		return form;
	}

	public String getValue() {
		if (form != null) {
			HashMap map = new HashMap();
			// Every declared field is read, including empty ones. The order comes from HashMap
			// iteration, so it is not the field order.
			for (int i = 0; i < fields.size(); i++) {
				ParamItem param = (ParamItem) fields.get(i);
				map.put(param.key, form.getValue(param.key));
			}
			return ParamItem.toQueryString(map);
		} else
			return pendingValues;
	}

	public void setValue(String values) {
		if (form != null) {
			HashMap map = new HashMap();
			// The string is parsed into a map first. Each declared field is then set from it, and
			// keys that match no field are ignored.
			ExportRequest.parseParams(map, values);
			for (int i = 0; i < fields.size(); i++) {
				ParamItem param = (ParamItem) fields.get(i);
				form.setValue(param.key, MapUtil.getStringOrEmpty(map, param.key));
			}
		} else
			pendingValues = values;
	}

	/**
	 * Once the form exists, its own preferred size is reported.
	 */
	public Dimension getPreferredSize() {
		if (form != null)
			return form.getPreferredSize();
		else
			return super.getPreferredSize();
	}
}
