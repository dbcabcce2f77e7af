/*
 * Hosts the property panel for the current type and, on every bounds change, sets that panel's
 * preferred width to zero while keeping its preferred height.
 */
package com.app.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

/** 托管面板。调整边界时将当前类型面板的首选宽度置零，保留其首选高度 */
final class PreferredHeightPanel extends JPanel {
	/**
	 * @param owner 当前实例。
	 */
	PreferredHeightPanel(DocPropertyPanel owner) {
		super();
		this.owner = owner;
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// A null slot for the current type index is skipped.
		if (owner.panelsByType[owner.typeIndex] != null) {
			owner.panelsByType[owner.typeIndex].setPreferredSize(new Dimension(0, owner.panelsByType[owner.typeIndex]
					.getPreferredSize().height));
		}
	}

	final DocPropertyPanel owner;
}
