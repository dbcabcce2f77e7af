/*
 * A button that shows or hides a fixed set of components. Each click flips the expanded state,
 * chooses one of two icons from the pair set by useAltIcons, sets the tooltip to collapse or
 * expand plus the title, and sets every target's visibility to match.
 */
package com.app.doc;

import com.sollatec.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * 可收展按钮。
 */
public class CollapsibleButton extends JButton implements ActionListener {
	private String title;
	private JComponent[] targets;
	private boolean expanded=false;
	private boolean useAltIcons;

/**
 * 建立一个按钮。
 * @param title 标题。
 * @param targets 目标组件。
 */
public CollapsibleButton(String title, JComponent[] targets, boolean useAltIcons) {
	super();
	this.title=title;
	this.targets=targets;
	this.useAltIcons=useAltIcons;
	addActionListener(this);
}

/**
 * Stores the opposite of b and then toggles through actionPerformed, so the state ends equal to b
 * and the icon, tooltip and targets are all refreshed.
 */
public void setSelected(boolean b) {
	expanded=!b;
	actionPerformed(null);
}

public boolean isSelected() {
	return expanded;
}

public void actionPerformed(ActionEvent evt) {
	expanded=!expanded;
	setIcon(Resource.getIcon(useAltIcons ? (expanded ? "a4" : "a3") : (expanded ? "a2" : "a1")));
	setToolTipText((expanded ? "收起" : "展开")+ title); // NOI18N
	for (int i=0; i<targets.length; i++) {
		targets[i].setVisible(expanded);
	}
}

}
