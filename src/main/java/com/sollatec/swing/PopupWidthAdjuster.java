package com.sollatec.swing;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Widens the popup of a combo box to the width of its items when they are wider than the combo.
 * The alignment is one of the Icons.POSITION_* values: POSITION_LEFT lets the popup grow to the
 * left (right edges lined up), POSITION_TOP opens it above the combo, and any other value opens
 * it below, growing to the right.
 */
public class PopupWidthAdjuster implements PopupMenuListener {
	private int align;

	public PopupWidthAdjuster(int align) {
		this.align = align;
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		final JComboBox combo = (JComboBox) e.getSource();
		// The combo popup sets its own size after this event, so the change waits until it shows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				adjust(combo);
			}
		});
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
	}

	private void adjust(JComboBox combo) {
		// The popup is expected as the combo UI's first accessible child. Any other child, or a
		// popup not yet showing, is left alone.
		Accessible acc = combo.getUI().getAccessibleChild(combo, 0);
		if (!(acc instanceof ComboPopup) || !(acc instanceof JPopupMenu)
				|| !((JPopupMenu) acc).isShowing())
			return;
		JPopupMenu popup = (JPopupMenu) acc;
		JList list = ((ComboPopup) acc).getList();
		JScrollPane scroller = (JScrollPane) SwingUtilities.getAncestorOfClass(
				JScrollPane.class, list);
		if (scroller == null)
			return;

		Insets insets = scroller.getInsets();
		// This is the width the widest item needs, plus the scroll pane border.
		int width = list.getPreferredSize().width + insets.left + insets.right;
		// A vertical scroll bar shows only when there are more items than visible rows, so only
		// then is its width added.
		if (combo.getItemCount() > combo.getMaximumRowCount())
			width += scroller.getVerticalScrollBar().getPreferredSize().width;

		Dimension size = scroller.getPreferredSize();
		// The popup only ever grows. Minimum, preferred and maximum sizes are all set so the
		// layout cannot shrink it back.
		if (width > size.width) {
			size.width = width;
			scroller.setPreferredSize(size);
			scroller.setMaximumSize(size);
			scroller.setMinimumSize(size);
			popup.pack();
		}

		// Placement has to follow pack, because POSITION_LEFT and POSITION_TOP use the packed
		// width and height.
		Point p = combo.getLocationOnScreen();
		int x = p.x;
		int y = p.y + combo.getHeight();
		if (align == Icons.POSITION_LEFT)
			x = p.x + combo.getWidth() - popup.getWidth();
		if (align == Icons.POSITION_TOP)
			y = p.y - popup.getHeight();
		popup.setLocation(x, y);
	}
}
