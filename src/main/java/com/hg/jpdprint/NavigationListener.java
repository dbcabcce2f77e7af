/*
 * Routes Swing events from the navigation panel to NavigationPanel, with one instance per action
 * code. Tree and list selection events reach the panel whatever the code. Mouse clicks and action
 * events are dispatched by the code given at construction, and codes with no matching branch are
 * ignored.
 */
package com.hg.jpdprint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Forwards the navigation panel's events: 0 bookmark or text selected, 1 click on a bookmark,
 * 2 click on a thumbnail, 3 document chosen, 4 text search, 5 bookmark search.
 */
public class NavigationListener extends MouseAdapter implements ActionListener, TreeSelectionListener, ListSelectionListener {

	private NavigationPanel panel;
	private int action;

	public NavigationListener(NavigationPanel panel, int action) {
		this.panel = panel;
		this.action = action;
	}

	public void valueChanged(TreeSelectionEvent e) {
		panel.onBookmarkSelected();
	}

	public void valueChanged(ListSelectionEvent e) {
		// Only the final event of a selection change reaches the panel, not the intermediate ones
		// fired while the selection is still being adjusted.
		if (!e.getValueIsAdjusting()) panel.onTextSelected();
	}

	public void mouseClicked(MouseEvent e) {
		if (action == 1) {
			panel.onBookmarkSelected();
		} else if (action == 2) {
			panel.onPageClicked(e.getPoint());
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (action == 3) {
			panel.onDocumentSelected();
		} else if (action == 4) {
			panel.searchText();
		} else if (action == 5) {
			panel.searchBookmarks();
		}
	}
}
