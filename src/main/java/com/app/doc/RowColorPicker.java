/*
 * Offers a popup of fill colors; picking one writes a fill expression onto the focused element,
 * then refreshes the selection and the document.
 */
package com.app.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * 隔行变色：给选中的元素一个按记录行交替的填充色。i 是列表中从 1 开始的行号，偶数行取所选颜色。
 */
public class RowColorPicker {
	private static final String[][] COLORS = { { "无", "" }, { "浅灰", "#EEEEEE" },
			{ "浅蓝", "#DDEEFF" }, { "浅绿", "#E6F5E6" }, { "浅黄", "#FFF8DC" } };
	private DocBuilder editor;

	public RowColorPicker(DocBuilder editor) {
		this.editor = editor;
	}

	public JPopupMenu createPopupMenu() {
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < COLORS.length; i++) {
			// Copied per item so each listener keeps its own color.
			final String color = COLORS[i][1];
			JMenuItem mi = new JMenuItem(COLORS[i][0]);
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					apply(color);
				}
			});
			menu.add(mi);
		}
		return menu;
	}

	/** "无" clears the fill. */
	private void apply(String color) {
		ResizableElement item = (ResizableElement) editor.getFocusedItem();
		// With 浅灰 the value is {%decode(mod(i,2),0,'#EEEEEE','')%}: row 4 gives mod 0 and the
		// gray, row 5 gives 1 and an empty fill.
		item.setProperty("fillColor", color.length() == 0 ? "" : "{%decode(mod(i,2),0,'" + color + "','')%}");
		editor.setFocusedItemAndRefresh(item, true);
		editor.refreshCurrentDocument();
	}
}
