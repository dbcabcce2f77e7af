/*
 * A button that opens its popupMenu when clicked, placed against the button by Icons.showPopupMenu
 * at the chosen alignment, below it by default.
 */
package com.sollatec.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

// button which displays a popup menu when clicked.
public class PopupButton extends JButton {
	public JPopupMenu popupMenu;
	private int popupAlignment = Icons.POSITION_BOTTOM;

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	public PopupButton(String toolTip) {
		this(toolTip, "adown");
	}

	public void setPopupAlignment(int alignment) {
		popupAlignment = alignment;
	}

	public PopupButton(String toolTip, String iconName) {
		// An empty icon name leaves the button without an icon; callers add items to popupMenu
		// after construction.
		super(iconName.length() > 0 ? Resource.getIcon(iconName) : null);
		popupMenu = new JPopupMenu();
		setToolTipText(toolTip);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Icons.showPopupMenu(((JButton) e.getSource()), popupMenu,
						popupAlignment);
			}
		});
	}
}
