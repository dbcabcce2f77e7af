/*
 * Fills the option property with sample choice lists for choice controls, or, for a button, opens
 * the hyperlink target editor on the current object's model.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.InputToolBar;

/** 控件可选项示例选择界面 */
final class OptionSampleButton extends InputToolBar {
	/**
	 * @param owner 当前实例。
	 */
	OptionSampleButton(DocPropertyPanel owner) {
		super();
		this.owner = owner;
	}

	protected void onActivate() {
		String type = owner.getValue("type");
		// The type is searched for as a substring of this list; option lines are "value,text"
		// pairs or bare values, and the ABCD sample uses pairs.
		if ("combo,select,list,radio,check,pcheck".indexOf(type) >= 0) {
			int n = ErrorHandler.chooseRadio(owner.frame, "可选值示例", new String[] { "ABCD", "是否", "性别" }, 0);
			if (n == 0) {
				owner.setProperty("option", "A,A.\nB,B.\nC,C.\nD,D.");
			} else if (n == 1) {
				owner.setProperty("option", "是\n否");
			} else if (n == 2) {
				owner.setProperty("option", "男\n女");
			}
		} else if (type.equals("button")) {
			FileDialogs
					.editHyperlinkTarget(owner.frame,
							(TextAreaElement) ((TextUtil) owner.currentObject).model);
			((TextUtil) owner.currentObject).reloadModel();
			owner.frame.setFocusedItemAndRefresh((TextUtil) owner.currentObject, true);
		}
	}

	final DocPropertyPanel owner;
}
