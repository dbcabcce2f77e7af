/*
 * A dialog that edits a form field's text in a larger TextEditor, reading it with getValue3 and
 * writing it with setValue2.
 */
package com.app.doc;

import java.awt.BorderLayout;

import com.sollatec.swing.FormField;

/** 文本编辑窗口：在大文本框中编辑一个输入控件的内容 */
public class ComponentLibHolder extends BaseMailDialog {
	private TextEditor textEditor;

	public ComponentLibHolder(DocBuilder editor) {
		super(editor);
		setTitle("编辑文本");
		textEditor = new TextEditor(editor);
		getContentPane().add(textEditor, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(480, 320);
		centerOnScreen();
	}

	/** The field's value is written back only when the dialog is confirmed. */
	public void openEditor(FormField field) {
		textEditor.setText(field.getValue3());
		setVisible(true);
		// This needs setVisible(true) to return only after the dialog closes, so that confirmed
		// holds the user's choice.
		if (confirmed) {
			field.setValue2(textEditor.getText());
		}
	}
}
