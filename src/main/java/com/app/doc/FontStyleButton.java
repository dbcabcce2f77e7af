/*
 * Edits a comma-separated font style list through a popup of toggle buttons. commitText builds the
 * popup on first use, sets each toggle from the field text and shows it under the fontStyle field;
 * applySelection, run by the OK button, writes the selected names back and fires the change.
 */
package com.app.doc;

import com.sollatec.swing.InputToolBar2;
import com.sollatec.swing.Resource;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/** 选择字体风格的按钮 */
final class FontStyleButton extends InputToolBar2 {
	/**
	 * @param owner 当前实例。
	 */
	FontStyleButton(DocPropertyPanel owner) {
		super();
		this.owner = owner;
	}

	protected void commitText() {
		if (popupMenu == null) {
			// Each row holds an icon name, a tooltip and the token written to the text; the 3x3
			// grid holds the eight toggles plus the OK button.
			String[][] v = new String[][] { { "bold", "粗体", "bold" }, { "italic", "斜体", "italic" },
					{ "underline", "下划线", "underline" }, { "through", "删除线", "throughline" },
					{ "shadow", "阴影", "shadow" }, { "outline", "描边", "outline" }, { "stress", "着重号", "stress" },
					{ "circle", "带圈字符", "circle" } };
			JPanel buttons = new JPanel(new GridLayout(3, 3));
			styleButtons = new JToggleButton[v.length];
			for (int i = 0; i < v.length; i++) {
				styleButtons[i] = new JToggleButton(Resource.getIcon(v[i][0]));
				styleButtons[i].setToolTipText(v[i][1]);
				styleButtons[i].setName(v[i][2]);
				buttons.add(styleButtons[i]);
			}
			JButton btn = new JButton(Resource.getIcon("ok"));
			btn.setToolTipText("确定");
			btn.addActionListener(new FontStyleListener(this));
			buttons.add(btn);
			popupMenu = new JPopupMenu();
			popupMenu.add(buttons);
		}
		String val = textField.getText();
		for (int i = 0; i < styleButtons.length; i++) {
			// A toggle is on when its token occurs anywhere in the current text.
			styleButtons[i].setSelected(val.indexOf(styleButtons[i].getName()) >= 0);
		}
		JComponent btn = owner.findField("fontStyle").component;
		popupMenu.show(btn, 0, btn.getHeight());
	}

	protected void applySelection() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < styleButtons.length; i++) {
			if (styleButtons[i].isSelected()) {
				// Tokens join in table order, e.g. bold and shadow give "bold,shadow".
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(styleButtons[i].getName());
			}
		}
		textField.setText(sb.toString());
		popupMenu.setVisible(false);
		fireChanged();
	}

	private JPopupMenu popupMenu;

	private JToggleButton[] styleButtons;

	final DocPropertyPanel owner;
}
