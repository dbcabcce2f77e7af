/*
 * Opens the current element's sub-document for editing: an embedded one in a new document tree
 * bound to the element, a linked one by its path.
 */
package com.app.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 子文档编辑事件 */
final class SubDocumentListener implements ActionListener {
	/**
	 * @param editor 当前实例。
	 */
	SubDocumentListener(DocPropertyPanel.AttachmentEditor editor) {
		super();
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent e) {
		ExportRequest cdoc = (ExportRequest) ((ResizableElement) editor.owner.currentObject).model;
		if (cdoc.url.length() == 0) {
			// An element with neither url nor cached document gets an empty DocData first, which
			// makes it embedded.
			if (cdoc.cachedDoc == null) {
				cdoc.cachedDoc = new DocData();
			}
			cdoc.cachedDoc.name = new StringBuffer("[子文档]:").append(cdoc.name).toString();
			editor.owner.frame.addDocumentWithTree(cdoc.cachedDoc, cdoc);
		} else {
			editor.owner.frame.openPath(cdoc.url, editor.owner.frame.userName);
		}
	}

	final DocPropertyPanel.AttachmentEditor editor;
}
