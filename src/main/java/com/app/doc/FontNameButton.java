/*
 * Edits the fontName property through a font chooser seeded with its current value; a null result
 * keeps the old value.
 */
package com.app.doc;

import com.sollatec.swing.InputToolBar2;
import com.sollatec.swing.TextDialog;

/** 字体名称输入界面 */
final class FontNameButton extends InputToolBar2 {
	/**
	 * @param owner 当前实例。
	 */
	FontNameButton(DocPropertyPanel owner) {
		super();
		this.owner = owner;
	}

	protected void onReset() {
		String s = TextDialog.chooseFont(owner.frame, owner.getValue("fontName"));
		if (s != null) {
			owner.setProperty("fontName", s);
		}
	}
	
	final DocPropertyPanel owner;
}
