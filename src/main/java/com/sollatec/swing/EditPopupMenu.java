package com.sollatec.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * Cut, copy, paste and delete menu for a list or tree: add it as the component's mouse listener
 * (more items may be added after these four). Cut, copy and paste go through the component's
 * TransferHandler, delete through the "delete" action of its action map.
 */
public class EditPopupMenu extends JPopupMenu implements MouseListener, ActionListener {
	/**
	 * Set on each right-click; the items can only be reached after that.
	 */
	private JComponent target;
	private JMenuItem cutItem = new JMenuItem("剪切", Resource.getIcon("cut"));
	private JMenuItem copyItem = new JMenuItem("复制", Resource.getIcon("copy"));
	private JMenuItem pasteItem = new JMenuItem("粘贴", Resource.getIcon("paste"));
	private JMenuItem deleteItem = new JMenuItem("删除", Resource.getIcon("delete"));

	public EditPopupMenu() {
		cutItem.addActionListener(this);
		copyItem.addActionListener(this);
		pasteItem.addActionListener(this);
		deleteItem.addActionListener(this);
		add(cutItem);
		add(copyItem);
		add(pasteItem);
		add(deleteItem);
		// The keys are shown beside the items.
		cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	}

	/**
	 * The menu opens on a click, not on press or release, whose handlers do nothing.
	 */
	public void mouseClicked(MouseEvent e) {
		// Opens on a right-button click over an enabled component.
		if (e.getButton() == MouseEvent.BUTTON3) {
			// The listener must be added to a JComponent, or this cast throws.
			JComponent source = (JComponent) e.getSource();
			if (source.isEnabled()) {
				target = source;
				show(source, e.getX(), e.getY());
			}
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		Action action = null;
		if (src == cutItem) {
			action = TransferHandler.getCutAction();
		} else if (src == copyItem) {
			action = TransferHandler.getCopyAction();
		} else if (src == pasteItem) {
			action = TransferHandler.getPasteAction();
		} else if (src == deleteItem) {
			// A target with no "delete" action gives null, and nothing happens.
			action = target.getActionMap().get("delete");
		}
		// The event source is the component the menu was opened on, which the TransferHandler
		// actions act on.
		if (action != null && action.isEnabled()) {
			// The TransferHandler actions take the component from the event source, which must be
			// the target.
			action.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.NAME)));
		}
	}
}
