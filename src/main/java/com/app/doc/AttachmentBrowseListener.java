/*
 * Lets the user pick a file for an attachment field and writes the chosen path back into the
 * shared AttachmentEditor.
 */
package com.app.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 浏览按钮点击事件 */
final class AttachmentBrowseListener implements ActionListener {
	/**
	 * @param editor 当前实例。
	 */
	AttachmentBrowseListener(DocPropertyPanel.AttachmentEditor editor) {
		super();
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent e) {
		String url = FileDialogs.openFileDialog(editor.owner.frame,ElementFactory.fileFilters(), editor.getText());
		// A null result leaves the field as it was; otherwise the state change is fired so
		// listeners see the new path.
		if (url != null) {
			editor.setText(url);
			editor.fireStateChanged();
		}
	}

	final DocPropertyPanel.AttachmentEditor editor;
}
