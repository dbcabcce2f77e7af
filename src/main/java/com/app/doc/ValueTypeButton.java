/*
 * Fills the value property with a helper chosen by the current control type: a picked image as a
 * data URI, a statistic name, a date or time placeholder, a hex color, or one or more option
 * values. Audio and video types only show a hint.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.InputToolBar;
import com.hg.util.ColorUtil;

import java.awt.Color;

import javax.swing.JColorChooser;

/** 控件值类型选择界面 */
final class ValueTypeButton extends InputToolBar {
	/**
	 * @param owner 当前实例。
	 */
	ValueTypeButton(DocPropertyPanel owner) {
		super();
		this.owner = owner;
	}

	protected void onActivate() {
		String type = owner.getValue("type");
		if (type.equals("image") || type.equals("sign")) {
			String fname = owner.frame.getImageLib().getSelectedFile();
			if (fname != null) {
				owner.setProperty("value", GraphicsUtil.embedFileAsDataUri(fname));
			}
		} else if (type.equals("stat")) {
			String[] stats = new String[] { "sum", "avg", "count", "max", "min" };
			int n = ErrorHandler.chooseRadio(owner.frame, "统计方式", stats, 0);
			// Only a non-negative index is used.
			if (n >= 0) {
				owner.setProperty("value", stats[n]);
			}
		} else if (type.equals("date")) {
			owner.setProperty("value", "%date%");
		} else if (type.equals("time")) {
			owner.setProperty("value", "%time%");
		} else if (type.equals("datetime")) {
			owner.setProperty("value", "%datetime%");
		} else if (type.equals("color")) {
			// The chooser starts from the current value, with black as the fallback.
			Color newColor = JColorChooser.showDialog(null, "颜色选择", ColorUtil.parseColor(owner.getValue("value"),
					Color.BLACK));
			if (newColor != null) {
				owner.setProperty("value", ColorUtil.toHex(newColor));
			}
		} else if ("combo,select,list,radio,check,pcheck".indexOf(type) >= 0) {
			String text = owner.getValue("option");
			// An empty option list is replaced by a single placeholder option, which is saved too.
			if (text.length() == 0) {
				text = "选项";
				owner.setProperty("option", text);
			}
			// Each line's value is the text before its first comma, e.g. "A,A." gives "A".
			String[] items = text.split("\n");
			for (int i = 0; i < items.length; i++) {
				if (items[i].indexOf(",") >= 0) {
					items[i] = items[i].substring(0, items[i].indexOf(","));
				}
			}
			// Combo, select and radio pick one value; the other choice types pick several, joined
			// by commas, e.g. checking 0 and 2 of A, B, C gives "A,C".
			if ("combo,select,radio".indexOf(type) >= 0) {
				int n = ErrorHandler.chooseRadio(owner.frame, "选择", items, 0);
				if (n >= 0) {
					owner.setProperty("value", items[n]);
				}
			} else {
				int[] vs = ErrorHandler.chooseCheckboxes(owner.frame, "选择", items);
				if (vs != null) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < vs.length; i++) {
						if (i > 0) { sb.append(","); }
						sb.append(items[vs[i]]);
					}
					owner.setProperty("value", sb.toString());
				}
			}
		} else if (type.equals("audio")) {
			ErrorHandler.showMessage("请直接输入MP3文件网络地址");
		} else if (type.equals("video")) {
			ErrorHandler.showMessage("请直接输入FLV文件网络地址");
		}
	}

	final DocPropertyPanel owner;
}
