package com.app.doc;

import com.hg.sql.FunctionCall2;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * 函数列表: a popup of completions shown at the caret of a text field or a canvas. For
 * "__FUNC_LIST__" (Ctrl+1) and "#" it lists the expression functions; for text ending in "$p"
 * (a "." typed after it) the parameters of the current document. The chosen entry is inserted at
 * the caret of the invoker.
 */
public class CompletionPopup extends JPopupMenu {

	private DocBuilder owner;

	public CompletionPopup(DocBuilder owner) {
		this.owner = owner;
	}

	/**
	 * text is what stands before the caret. Nothing is shown when there is nothing to offer.
	 */
	public void show(final Component invoker, String text, int x, int y) {
		ArrayList items = new ArrayList();
		if (text.equals("__FUNC_LIST__") || text.endsWith("#")) {
			ArrayList names = new ArrayList(FunctionCall2.functionClasses.keySet());
			Collections.sort(names);
			for (int i = 0; i < names.size(); i++) {
				items.add(names.get(i) + "()");
			}
		} else if (text.endsWith("$p") && owner.getCurrentView() != null) {
			ArrayList params = owner.getCurrentView().getDefaultDocument().defaults;
			for (int i = 0; i < params.size(); i++) {
				items.add(((ParamItem) params.get(i)).key);
			}
		}
		if (items.size() == 0) {
			return;
		}
		final JList list = new JList(items.toArray());
		list.setSelectedIndex(0);
		list.setVisibleRowCount(Math.min(items.size(), 12));
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					choose(invoker, list);
				}
			}
		});
		list.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					choose(invoker, list);
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					setVisible(false);
				}
			}
		});
		removeAll();
		add(new JScrollPane(list));
		super.show(invoker, x, y);
		list.requestFocus();
	}

	private void choose(Component invoker, JList list) {
		String value = (String) list.getSelectedValue();
		setVisible(false);
		if (value == null) {
			return;
		}
		if (invoker instanceof JTextComponent) {
			((JTextComponent) invoker).replaceSelection(value);
		} else if (invoker instanceof DocCanvas) {
			((DocCanvas) invoker).insertText(value);
			((DocCanvas) invoker).repaint();
		}
		invoker.requestFocus();
	}
}
