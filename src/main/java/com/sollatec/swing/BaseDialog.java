/*
 * Base for form dialogs: subclasses fill the shared fields list with FormField objects, build the
 * form through createContentPanel and the buttons through createButtons, then read results by
 * field name. The confirm and cancel buttons set confirmed and hide the dialog, so the code that
 * showed it checks confirmed afterwards.
 */
package com.sollatec.swing;

import com.hg.util.HgException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class BaseDialog extends JDialog {

	/**
	 * Shared by every dialog's content panel: 4 pixels top, 10 left, 0 bottom, 4 right.
	 */
	public static Border contentBorder = BorderFactory.createEmptyBorder(4, 10,
			0, 4);
	/**
	 * FormField entries in display order; the same list object is handed to the FormPanel, so
	 * fields must be added before createContentPanel lays them out.
	 */
	public ArrayList fields;

	public BaseDialog(Frame arg0) {
		super(arg0);
		fields = new ArrayList();
	}

	public BaseDialog() {
		// The owner is whichever frame Icons last recorded, and the dialog takes the window icon
		// set there.
		this(Icons.getOwnerFrame());
		Icons.applyWindowIcon(this);
	}

	protected void beforeShow() throws HgException {
	}

	/**
	 * These three settings are copied into the FormPanel's columns, expanded and checkable when
	 * createContentPanel builds it.
	 */
	protected int layoutStyle = 1;
	protected boolean wide = false;
	protected boolean compact = false;

	protected JPanel createContentPanel() {
		FormPanel panel = new FormPanel();
		panel.fields = fields;
		panel.columns = layoutStyle;
		panel.expanded = wide;
		panel.checkable = compact;
		panel.layoutFields();
		panel.setBorder(contentBorder);
		return panel;
	}

	/**
	 * Maps each field name to its text; with duplicate names the later field wins.
	 */
	public Map getValues() {
		Map map = new HashMap();
		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			map.put(field.name, field.getValue3());
		}
		return map;
	}

	/**
	 * Returns an empty string, not null, when no field has that name.
	 */
	public String getText2(String name) {
		FormField field = findField(name);
		if (field != null) {
			return field.getValue3();
		} else
			return "";
	}

	public boolean isChecked(String name) {
		return findField(name).checkBox.isSelected();
	}

	public void setValue(String name, String value) {
		FormField field = findField(name);
		if (field != null)
			field.setValue2(value);
	}

	/**
	 * Linear search by exact name; the first match is returned, or null when none matches.
	 */
	public FormField findField(String name) {
		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			if (field.name.equals(name)) {
				return field;
			}
		}
		return null;
	}

	public void showMessage(String message) {
		JOptionPane.showMessageDialog(this, message);
	}

	public void showError(Exception ex) {
		ErrorHandler.showErrorIn(this, ex);
	}

	public void centerOnScreen() {
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: a 1920x1080 screen and a 400x300 dialog give (760, 390), so the dialog's size
		// must be set before this runs.
		setLocation((size.width - getWidth()) / 2,
				(size.height - getHeight()) / 2);
	}

	/**
	 * Subclasses override this to change the row; the default is a confirm button followed by the
	 * cancel button.
	 */
	protected ArrayList createButtons() {
		ArrayList buttons = new ArrayList();
		JButton btn = new JButton("确定", Resource.getIcon("ok"));
		btn.addActionListener(new ActionBase(this) {
			public void actionPerformed(ActionEvent event) {
				((BaseDialog) target).confirm();
			}
		});
		buttons.add(btn);
		buttons.add(createCancelButton());
		return buttons;
	}

	protected JPanel createButtonPanel() {
		JPanel result = new JPanel();
		ArrayList buttons = createButtons();
		for (int i = 0; i < buttons.size(); i++) {
			result.add((Component) buttons.get(i));
		}
		return result;
	}

	protected JButton createCancelButton() {
		JButton cancel = new JButton("取消", Resource.getIcon("cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		Action escapeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};
		// Escape goes in the WHEN_IN_FOCUSED_WINDOW map, so it cancels from any focused component
		// in the dialog, not only from the button.
		KeyStroke keyStroke = KeyStroke.getKeyStroke('\u001b');
		InputMap inputMap = cancel
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = cancel.getActionMap();
		if (inputMap != null && actionMap != null) {
			inputMap.put(keyStroke, "cancel");
			actionMap.put("cancel", escapeAction);
		}
		return cancel;
	}

	public boolean confirmed = false;

	public void confirm() {
		confirmed = true;
		setVisible(false);
	}

	public void cancel() {
		confirmed = false;
		setVisible(false);
	}
}
