/*
 * Turns a linked sub-document into an embedded one by loading its source, storing the result as
 * cachedDoc and clearing the link.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 重新加载源文档事件 */
final class ReloadSourceListener implements ActionListener {
	/**
	 * @param editor 当前实例。
	 */
	ReloadSourceListener(DocPropertyPanel.AttachmentEditor editor) {
		super();
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent e) {
		ExportRequest cdoc = (ExportRequest) ((ResizableElement) editor.owner.currentObject).model;
		if (cdoc.url.length() > 0) {
			try {
				// The format comes from the panel field; if loading fails, the error is shown and
				// url stays as it was. The state change fires in either case.
				cdoc.cachedDoc = ElementFactory.loadDoc(cdoc.url, editor.owner.getValue("format"));
				cdoc.url = "";
				cdoc.format = "";
				editor.owner.setValue("src", "");
			} catch (Exception ex) {
				ErrorHandler.showErrorIn(null, ex);
			}
		}
		editor.fireStateChanged();
	}

	final DocPropertyPanel.AttachmentEditor editor;
}
