package com.app.doc;

import com.sollatec.swing.InputToolBar2;

/** 工具条重置按钮 */
final class ToolBarResetButton extends InputToolBar2 {
	/**
	 * @param owner 当前面板实例。
	 */
	ToolBarResetButton(DocPropertyPanel owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Reset only reloads the element text shown in the editor's bottom panel; no property is changed.
	 */
	protected void onReset() {
		owner.frame.bottomPanel.load(owner.frame.bottomPanel.item);
	}

	final DocPropertyPanel owner;
}
