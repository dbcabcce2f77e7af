/*
 * On double click, presses the owning view's back button programmatically and then returns
 * keyboard focus to that view.
 */
package com.app.doc;

import java.awt.event.MouseEvent;

/**
 * 预览窗口中的元素：触发时执行视图的返回按钮，并使视图获得焦点。
 */
final class BackPageElement extends ResizableElement {
	final PageLayoutView view;
	
	BackPageElement(PageLayoutView view, DocBuilder docScript, Box boxObj) {
		super(docScript, boxObj);
		this.view = view;
	}
	
	protected void onDoubleClick(MouseEvent evt) {
		view.backButton.doClick();
		view.requestFocus();
	}
}
