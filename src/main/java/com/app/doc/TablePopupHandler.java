/*
 * Shows the view's shared tab popup menu at the pointer when the tab pane gets a single
 * right-button click.
 */
package com.app.doc;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TablePopupHandler extends MouseAdapter {
	final EditorView view;

	TablePopupHandler(EditorView view) {
		this.view = view;
	}

	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
		if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) {
			view.popupMenu.show((Component) e.getSource(), e.getX(), e
					.getY());
		}
	}
}
