package com.sollatec.swing;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;

/**
 * 文件路径输入框: an InputToolBar2 whose button opens a file chooser. mode is a JFileChooser
 * selection mode (FILES_ONLY, DIRECTORIES_ONLY...). changeListener hears each new value, typed (on
 * Enter or leaving the field) or chosen.
 */
public class OpenFileChooser extends InputToolBar2 {
	/** the chooser's button */
	protected JButton input;
	protected int mode;
	/**
	 * This is the last value reported to changeListener. Because it starts empty, an empty field
	 * never fires.
	 */
	private String value = "";

	public OpenFileChooser(int mode) {
		this(mode, true);
	}

	/**
	 * @param editable false when the path can only be chosen, not typed
	 */
	public OpenFileChooser(int mode, boolean editable) {
		this.mode = mode;
		textField.setEditable(editable);
		input = button;
		input.setToolTipText("浏览...");
	}

	protected String getButtonText() {
		return "open";
	}

	public String getValue() {
		// Syncs with the field first, so a path that was typed but not confirmed is both returned
		// and reported.
		getInput();
		return value;
	}

	public void setValue(String v) {
		// null is stored as empty text, and a change is reported at once.
		setText2(v == null ? "" : v);
		getInput();
	}

	/**
	 * Opens the chooser at the current path; the chosen file becomes the value.
	 */
	protected void onReset() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(mode);
		Icons.setFileIconView(chooser);
		// An empty field leaves the chooser in its own default directory.
		if (getText().length() > 0)
			chooser.setSelectedFile(new File(getText()));
		// Cancelling leaves the value as it was.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			setValue(chooser.getSelectedFile().getPath());
	}

	/** Enter, leaving the field and the button tell changeListener only of a new value. */
	protected void fireChanged() {
		getInput();
	}

	/**
	 * Takes the text as the value, telling changeListener when it differs.
	 */
	protected void getInput() {
		String t = getText();
		if (!t.equals(value)) {
			value = t;
			// This calls the superclass, not the override above, which would lead straight back
			// here.
			super.fireChanged();
		}
	}
}
