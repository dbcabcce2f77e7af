/*
 * Offers four preset dictionaries in a radio dialog and writes the chosen one into the panel's
 * item property as newline-separated key=text lines.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.InputToolBar;

/** 字典示例选择界面 */
final class DictSampleButton extends InputToolBar {
	/**
	 * @param owner 当前实例。
	 */
	DictSampleButton(DocPropertyPanel owner) {
		super();
		this.owner = owner;
	}

	protected void onActivate() {
		int n = ErrorHandler
				.chooseRadio(owner.frame, "字典示例", new String[] { "是否", "性别", "复选", "单选" }, 0);
		// Results map by index to the labels above; any other index sets nothing.
		if (n == 0) {
			owner.setProperty("item", "1=是\n2=否");
		} else if (n == 1) {
			owner.setProperty("item", "1=男\n2=女");
		} else if (n == 2) {
			owner.setProperty("item", "1=☑\n=☐");
		} else if (n == 3) {
			owner.setProperty("item", "1=●\n=○");
		}
	}

	final DocPropertyPanel owner;
}
