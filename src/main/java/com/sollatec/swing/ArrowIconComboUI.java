package com.sollatec.swing;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Combo UI whose arrow button shows the given icon instead of the arrow.
 */
public class ArrowIconComboUI extends BasicComboBoxUI {
	private Icon icon;

	public ArrowIconComboUI(Icon icon) {
		this.icon = icon;
	}

	protected JButton createArrowButton() {
		JButton button = new JButton(icon);
		// This is the name BasicComboBoxUI gives its own arrow button.
		button.setName("ComboBox.arrowButton");
		// No margin, so the icon fills the button.
		button.setMargin(new Insets(0, 0, 0, 0));
		return button;
	}
}
