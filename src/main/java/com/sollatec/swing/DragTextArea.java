/*
 * A JTextArea with the shared text popup menu installed and dragging of selected text enabled.
 */
package com.sollatec.swing;

import javax.swing.JTextArea;

/**
 * 多行文本输入框(有右键菜单, 可拖放文本)
 */
public class DragTextArea extends JTextArea {

	public DragTextArea() {
		super();
		TextPopupMenu.install(this);
		setDragEnabled(true);
	}
}
