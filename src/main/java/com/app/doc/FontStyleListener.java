/*
 * Forwards the OK button of the font style popup to FontStyleButton.applySelection, which writes
 * the toggled styles back.
 */
package com.app.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 字体样式菜单的确定按钮事件 */
final class FontStyleListener implements ActionListener {
	/**
	 * @param owner 当前实例。
	 */
	FontStyleListener(FontStyleButton owner) {
		super();
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.applySelection();
	}

	final FontStyleButton owner;
}
