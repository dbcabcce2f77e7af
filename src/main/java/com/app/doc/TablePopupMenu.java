/*
 * Builds the right-click menu and a matching toolbar for editing tables in the document editor. A
 * lazily filled map of named ToolbarActions holds the behaviour. buildMenuItems wraps those
 * actions in menu items for a "表格" submenu, and createToolBar adds the same action objects as
 * toolbar buttons, so menu and toolbar share one Action instance per command. Each action works on
 * the editor's focused item, treating it as a TableCanvas, and most of them then ask the editor to
 * refresh the current document. Common items from PopupItemBuilder follow the submenu.
 */
package com.app.doc;

import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class TablePopupMenu extends JPopupMenu {
	/**
	 * The actions query this editor for the focused item when they fire, not when they are built.
	 */
	DocBuilder editor;

	/**
	 * The submenu is filled before the common items are appended, so the table commands come first
	 * in the popup.
	 */
	public TablePopupMenu(DocBuilder editor) {
		this.editor = editor;

		// 创建表格子菜单
		JMenu subMenu = new JMenu("表格");
		subMenu.setIcon(Resource.getIcon("table2"));

		ArrayList items = buildMenuItems();
		for (int i = 0; i < items.size(); i++) {
			// Entries that are not menu items (the empty strings from buildMenuItems) become
			// separators.
			if (items.get(i) instanceof JMenuItem) {
				subMenu.add((JMenuItem) items.get(i));
			} else {
				subMenu.addSeparator();
			}
		}

		add(subMenu);

		// 附加公共菜单
		ArrayList list = new PopupItemBuilder(editor).createMenuItems();
		// Each element is cast to JMenuItem, so anything else returned by createMenuItems would
		// throw ClassCastException here.
		for (int i = 0; i < list.size(); i++) {
			add((JMenuItem) list.get(i));
		}
	}

	// 创建菜单项的同时，为工具条创建相同功能的按钮
	private HashMap actions;

	/**
	 * Built on the first call and cached, so the constructor and every later createToolBar call
	 * get the same action objects. The keys are the command names that buildMenuItems and
	 * createToolBar look up.
	 */
	public HashMap getActions() {
		if (actions == null) {
			actions = new HashMap();

			// Precondition for every action in this map: the editor's focused item must be a
			// TableCanvas, otherwise the cast throws ClassCastException. The row, column, merge
			// and import edits refresh the current document after changing the table.
			actions.put("insertRow", new ToolbarAction("插入行", Resource.getIcon("addRow")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).insertRow();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("appendRow", new ToolbarAction("追加行", Resource.getIcon("appendRow")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).insertRowAfter();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("insertMRow", new ToolbarAction("插入多行...", Resource.getIcon("addMRow")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).promptInsertRows();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("insertCol", new ToolbarAction("插入列", Resource.getIcon("addCol")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).insertColumn();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("appendCol", new ToolbarAction("追加列", Resource.getIcon("appendCol")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).insertColumnAfter();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("insertMCol", new ToolbarAction("插入多列...", Resource.getIcon("addMCol")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).promptInsertColumns();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("delRow", new ToolbarAction("删除行", Resource.getIcon("delRow")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).deleteRows();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("delCol", new ToolbarAction("删除列", Resource.getIcon("delCol")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).deleteColumns();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("merge", new ToolbarAction("合并/拆分", Resource.getIcon("merge")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).toggleMerge();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("impXls", new ToolbarAction("导入Excel", Resource.getIcon("excel")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).importFromExcel();
					editor.refreshCurrentDocument();
				}
			});

			actions.put("layoutGroup", new ToolbarAction("布局分组表", Resource.getIcon("group")) {
				public void actionPerformed(ActionEvent e) {
					// Hands the focused table to the object returned by getCompCache(5) instead of
					// editing it directly, so no refresh follows here.
					editor.getCompCache(5).showFor((TableCanvas) editor.getFocusedItem());
				}
			});

			actions.put("layoutCross", new ToolbarAction("布局交叉表", Resource.getIcon("crosstable")) {
				public void actionPerformed(ActionEvent e) {
					editor.getCompCache(6).showFor((TableCanvas) editor.getFocusedItem());
				}
			});

			// Changes only the item type and, unlike the structural edits, does not call
			// refreshCurrentDocument.
			actions.put("toinput", new ToolbarAction("转为输入项", Resource.getIcon("textfield")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).setItemType("textfield");
				}
			});

			actions.put("torect", new ToolbarAction("转为方框", Resource.getIcon("rectangle")) {
				public void actionPerformed(ActionEvent e) {
					((TableCanvas) editor.getFocusedItem()).setItemType("rectangle");
				}
			});

		}
		return actions;
	}

	/**
	 * The order here defines the submenu layout, and each empty string is a placeholder that the
	 * constructor turns into a separator. A new JMenuItem is built per call, wrapping the shared
	 * action so that its text, icon and enabled state come from that action.
	 */
	private ArrayList buildMenuItems() {
		ArrayList items = new ArrayList();
		HashMap actions = getActions();

		items.add(new JMenuItem((ToolbarAction) actions.get("insertRow")));
		items.add(new JMenuItem((ToolbarAction) actions.get("appendRow")));

		items.add(new JMenuItem((ToolbarAction) actions.get("insertCol")));
		items.add(new JMenuItem((ToolbarAction) actions.get("appendCol")));

		items.add(new JMenuItem((ToolbarAction) actions.get("delRow")));
		items.add(new JMenuItem((ToolbarAction) actions.get("delCol")));

		items.add(new JMenuItem((ToolbarAction) actions.get("merge")));
		items.add("");
		items.add(new JMenuItem((ToolbarAction) actions.get("impXls")));
		items.add(new JMenuItem((ToolbarAction) actions.get("layoutGroup")));
		items.add(new JMenuItem((ToolbarAction) actions.get("layoutCross")));
		items.add("");
		items.add(new JMenuItem((ToolbarAction) actions.get("toinput")));
		items.add(new JMenuItem((ToolbarAction) actions.get("torect")));

		return items;
	}

	/**
	 * Creates a new toolbar on each call but reuses the cached actions, so enabling or disabling
	 * an action affects its menu item and every toolbar button alike. The button order mirrors
	 * buildMenuItems, with Icons separators where the menu has empty strings.
	 */
	public JToolBar createToolBar() {
		javax.swing.JToolBar bar = new OverflowToolBar("表格");
		bar.setRollover(true);

		HashMap actions = getActions();

		bar.add((ToolbarAction) actions.get("insertRow"));
		bar.add((ToolbarAction) actions.get("appendRow"));

		bar.add((ToolbarAction) actions.get("insertCol"));
		bar.add((ToolbarAction) actions.get("appendCol"));
		bar.add((ToolbarAction) actions.get("delRow"));
		bar.add((ToolbarAction) actions.get("delCol"));

		bar.add((ToolbarAction) actions.get("merge"));
		Icons.addToolBarSeparator(bar);
		bar.add((ToolbarAction) actions.get("impXls"));
		bar.add((ToolbarAction) actions.get("layoutGroup"));
		bar.add((ToolbarAction) actions.get("layoutCross"));
		Icons.addToolBarSeparator(bar);
		bar.add((ToolbarAction) actions.get("toinput"));
		bar.add((ToolbarAction) actions.get("torect"));

		// Returned hidden, so the caller has to make the toolbar visible.
		bar.setVisible(false);
		return bar;
	}
}
