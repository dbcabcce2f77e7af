package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 文件路径输入框: a path field with a button that opens a file chooser. mode is a
 * JFileChooser selection mode (FILES_ONLY, DIRECTORIES_ONLY...). changeListener hears each new
 * value, typed (on Enter or leaving the field) or chosen.
 */
public class OpenFileChooser extends JPanel {
	public ChangeListener changeListener;
	protected SearchField text = new SearchField();
	protected JButton input;
	protected int mode;
	private String value = "";

	public OpenFileChooser(int mode) {
		this(mode, true);
	}

	/**
	 * @param editable false when the path can only be chosen, not typed
	 */
	public OpenFileChooser(int mode, boolean editable) {
		super(new BorderLayout());
		this.mode = mode;
		text.setEditable(editable);
		text.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getInput();
			}
		});
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				getInput();
			}
		});
		input = new JButton(Resource.getIcon("open"));
		input.setToolTipText("浏览...");
		input.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onReset();
			}
		});
		add(text, BorderLayout.CENTER);
		add(input, BorderLayout.EAST);
	}

	public String getText() {
		return text.getText();
	}

	public String getValue() {
		getInput();
		return value;
	}

	public void setValue(String v) {
		text.setText(v == null ? "" : v);
		getInput();
	}

	/**
	 * Opens the chooser at the current path; the chosen file becomes the value.
	 */
	protected void onReset() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(mode);
		Icons.setFileIconView(chooser);
		if (getText().length() > 0)
			chooser.setSelectedFile(new File(getText()));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			setValue(chooser.getSelectedFile().getPath());
	}

	/**
	 * Takes the text as the value, telling changeListener when it differs.
	 */
	protected void getInput() {
		String t = text.getText();
		if (!t.equals(value)) {
			value = t;
			if (changeListener != null)
				changeListener.stateChanged(new ChangeEvent(this));
		}
	}
}
