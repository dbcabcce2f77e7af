/*
 * Edits a document as a set of tables shown as tabs of DocumentWindow panels, followed by a tab
 * with no component that acts as an add button. setDocument builds the extra toolbar buttons once,
 * keeps a separate cached DocData in an ExportRequest for the back and front layers and page
 * layout, and rebuilds the tabs from the document's sheets. Toolbar actions, the title field and
 * the tab popup act on the grid of the selected tab. syncDocument writes everything back: layout
 * and layer copies from the cache, then one section per tab.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class EditorView extends PageLayoutView {
	/**
	 * Table panels plus one tab with a null component, which isAddTab treats as the add button.
	 */
	private JTabbedPane tabs;
	private JComponent panel;
	/**
	 * Its cachedDoc holds separate copies of the back and front layers plus the page layout;
	 * editLayer edits it and syncDocument reads it back.
	 */
	private ExportRequest sheetHolder;
	/**
	 * Package-visible so TablePopupHandler can show it on a right-click.
	 */
	JPopupMenu popupMenu;
	private SearchField titleField;

	public JComponent getScrollPane() {
		return panel;
	}

	public EditorView(DocBuilder frame, DocData document) {
		super(frame, document);
	}

	/**
	 * Like the other grid actions, does nothing when no component is selected, which includes the
	 * add tab being selected.
	 */
	protected void toggleMerge() {
		Component table = tabs.getSelectedComponent();
		if (table != null)
			((DocumentWindow) table).grid.fillRight();
	}

	protected void insertRow() {
		Component table = tabs.getSelectedComponent();
		if (table != null)
			((DocumentWindow) table).grid.insertRow();
	}

	protected void insertColumn() {
		Component table = tabs.getSelectedComponent();
		if (table != null)
			((DocumentWindow) table).grid.insertColumn();
	}

	/**
	 * Asks for a new name with the current label as default; a null answer leaves both the label
	 * and the tab title unchanged.
	 */
	protected void renameTable() {
		Component table = tabs.getSelectedComponent();
		if (table != null) {
			Sheet sheet = ((DocumentWindow) table).model.getSheet();
			String title = ErrorHandler.inputTextWithDefault(table, "表名", sheet.label);
			if (title != null) {
				sheet.label = title;
				tabs.setTitleAt(tabs.getSelectedIndex(), title);
			}
		}
	}

	/**
	 * True for a tab with no component; a negative index, as when nothing is selected, is never
	 * the add tab.
	 */
	private boolean isAddTab(int index) {
		if (index >= 0 && tabs.getComponentAt(index) == null) {
			return true;
		}
		return false;
	}

	private boolean isAddTabSelected() {
		return isAddTab(tabs.getSelectedIndex());
	}

	/**
	 * With the shown callers a single remaining tab is the add tab alone, so a new table is
	 * created to keep at least one.
	 */
	private void ensureAddTab() {
		if (tabs.getTabCount() == 1)
			addTable(null);
	}

	/**
	 * A null target gets a new autoheight sheet labelled with a fixed prefix plus the tab count.
	 * With the add tab selected the table takes its index and pushes the add tab right; otherwise
	 * it goes after the selected tab, and it is then selected. When setDocument fills an empty
	 * pane, pos is -1 so the first sheet lands at 0 and each next one after it, keeping document
	 * order.
	 */
	public void addTable(Sheet target) {
		if (target == null) {
			target = new Sheet(document);
			target.sizeMode = "autoheight";
			target.label = new StringBuffer("表").append(tabs.getTabCount()).toString();
		}
		int pos = tabs.getSelectedIndex();
		if (isAddTabSelected()) {
			tabs.insertTab(target.label, Resource.getIcon("table"), new DocumentWindow(this, target), null, pos);
			tabs.setSelectedIndex(pos);
		} else {
			tabs.insertTab(target.label, Resource.getIcon("table"), new DocumentWindow(this, target), null, pos + 1);
			tabs.setSelectedIndex(pos + 1);
		}
	}

	/**
	 * The add tab cannot be removed; afterwards a table may be recreated, and a selection left on
	 * the add tab moves to the first tab.
	 */
	protected void removeTable() {
		if (!isAddTabSelected()) {
			tabs.removeTabAt(tabs.getSelectedIndex());
			ensureAddTab();
			if (isAddTabSelected()) {
				tabs.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Stores the scale as an attribute, takes the data source from the data panel, and takes the
	 * page layout and fresh copies of both layers from the cache. Sections are then rebuilt one
	 * per tab, the add tab included with an empty section, so their count equals the tab count.
	 */
	public DocData syncDocument() {
		if (document != null) {
			document.attributes.put("scale", String.valueOf(document.scale));
			document.dataSource = app.dataPanel.getAddressText();
			document.setPageContext(sheetHolder.cachedDoc.getPageContext());
			// sync layer
			document.backPage = (Box) ElementFactory.copyElement(document,
					sheetHolder.cachedDoc.backPage);
			document.frontPage = (Box) ElementFactory.copyElement(document,
					sheetHolder.cachedDoc.frontPage);

			document.sections.clear();
			document.bodyElements.clear();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				Group section = new Group(document);
				document.sections.add(section);
				if (!isAddTab(i)) {
					DocumentWindow table = (DocumentWindow) tabs
							.getComponentAt(i);
					// the cell being edited gives its text to the sheet; its editor stays open
					if (table.grid.getEditor() != null)
						table.grid.getEditor().syncModel();
					section.children.add(table.getContent());
				}
			}
		}
		return document;
	}

	/**
	 * tabs can still be null, as when setDocument calls this before building the pane the first
	 * time.
	 */
	public void setScale(double value) {
		super.setScale(value);
		if (tabs != null) {
			for (int i = 0; i < tabs.getTabCount(); i++) {
				if (!isAddTab(i))
					((DocumentWindow) tabs.getComponentAt(i)).refreshScale();
			}
		}
	}

	/**
	 * Order matters: the cache is built before setScale and the overlays, the toolbar is extended
	 * only while panel is null, and each call replaces the tabbed pane. Layer copies live in the
	 * cache, so edits to them reach the document only through syncDocument.
	 */
	public void setDocument(DocData content) {
		this.document = content;
		sheetHolder = new ExportRequest(document);
		sheetHolder.name = "$sheet$";
		sheetHolder.cachedDoc = new DocData();
		sheetHolder.cachedDoc.backPage = (Box) ElementFactory.copyElement(
				sheetHolder.cachedDoc, content.backPage);
		sheetHolder.cachedDoc.frontPage = (Box) ElementFactory.copyElement(
				sheetHolder.cachedDoc, content.frontPage);
		sheetHolder.cachedDoc.setPageContext(content.getPageContext());

		setScale(document.scale);
		pageMetrics = new GridPainter(app, document.getPageContext());

		document.backPage.name = "背景";
		backPage = new ResizableElement(app, document.backPage);
		layoutOverlay(backPage);

		document.frontPage.name = "前景";
		frontPage = new ResizableElement(app, document.frontPage);
		layoutOverlay(frontPage);

		if (panel == null) {
			panel = new JPanel(new BorderLayout());
			// hide the back/front toolbar buttons
			backButton.setVisible(false);
			frontButton.setVisible(false);
			// add custom buttons
			int pos = 1;
			JButton addRow = new JButton(Resource.getIcon("addRow"));
			addRow.setToolTipText("插入行");
			addRow.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					insertRow();
				}
			});
			toolBar.add(addRow, pos++);

			JButton addCol = new JButton(Resource.getIcon("addCol"));
			addCol.setToolTipText("插入列");
			addCol.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					insertColumn();
				}
			});
			toolBar.add(addCol, pos++);

			JButton union = new JButton(Resource.getIcon("merge"));
			union.setToolTipText("合并/拆分单元格");
			union.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					toggleMerge();
				}
			});
			toolBar.add(union, pos++);
			
			JButton obj = new JButton(Resource.getIcon("textfield"));
			obj.setToolTipText("转为输入项");
			obj.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					convertToTextField();
				}
			});
			toolBar.add(obj, pos++);

			com.sollatec.swing.Icons.addToolBarSeparator(toolBar, pos++);

			JButton back = new JButton(Resource.getIcon("back"));
			back.setToolTipText("编辑背景");
			back.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editLayer(0);
				}
			});
			toolBar.add(back, pos++);

			JButton front = new JButton(Resource.getIcon("front"));
			front.setToolTipText("编辑前景");
			front.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editLayer(1);
				}
			});
			toolBar.add(front, pos++);

			// Buttons after this point are appended at the end instead of inserted.
			com.sollatec.swing.Icons.addToolBarSeparator(toolBar);

			JButton tableStyle = new JButton(Resource.getIcon("table2"));
			tableStyle.setToolTipText("表格属性");
			tableStyle.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DocumentWindow dw = (DocumentWindow) tabs.getSelectedComponent();
					app.propertyPanel.showSheetProperties(dw.model.getSheet());
					app.keepPropertyPanelWide();
				}
			});
			toolBar.add(tableStyle);

			JButton docStyle = new JButton(Resource.getIcon("txt"));
			docStyle.setToolTipText("文档属性");
			docStyle.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					app.clearPropertyPanel();
				}
			});
			toolBar.add(docStyle);

			com.sollatec.swing.Icons.addToolBarSeparator(toolBar);
			titleField = new SearchField();
			// The title is committed both on focus loss and on Enter.
			titleField.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
					commitTitle();
				}
			});
			titleField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					commitTitle();
				}
			});
			AutoCloseKeyListener.attach(app, titleField);
			toolBar.add(titleField);
			panel.add(toolBar, BorderLayout.NORTH);
		}
		if (tabs != null)
			panel.remove(tabs);
		// A fresh pane each time, so tabs and listeners of the previous document are dropped with
		// the old one.
		tabs = new ReorderableTabbedPane();
		tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		tabs.setTabPlacement(JTabbedPane.BOTTOM);
		tabs.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// A single click inside the bounds of the add tab creates a table.
				if (e.getClickCount() == 1) {
					// add page button
					for (int i = 0; i < tabs.getTabCount(); i++) {
						if (isAddTab(i)
								&& tabs.getBoundsAt(i).contains(e.getX(),
										e.getY())) {
							addTable(null);
						}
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
		});
		List sheets = ElementFactory.getSheets(document);
		for (int i = 0; i < sheets.size(); i++) {
			addTable((Sheet) sheets.get(i));
		}
		// Appended last with no component, making it the add tab; ensureAddTab then gives a
		// document with no sheets one table.
		tabs.addTab("", Resource.getIcon("new"), null);
		ensureAddTab();

		tabs.setSelectedIndex(0);
		panel.add(tabs, BorderLayout.CENTER);

		popupMenu = new JPopupMenu();
		popupMenu.add(new JMenuItem("插入")).addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addTable(null);
					}
				});
		popupMenu.add(new JMenuItem("删除")).addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						removeTable();
					}
				});
		popupMenu.add(new JMenuItem("重命名")).addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						renameTable();
					}
				});
		// Right-clicks on the tabs open the shared popup menu.
		tabs.addMouseListener(new TablePopupHandler(this));
		panel.doLayout();
	}

	protected void convertToTextField() {
		Component table = tabs.getSelectedComponent();
		if(table != null)
			((DocumentWindow) table).grid.setElementType("textfield");
	}

	/**
	 * Opens the cached document in the application and, in the application's current view, turns
	 * on the back layer for 0 or the front layer for any other value.
	 */
	private void editLayer(int pos) {
		sheetHolder.cachedDoc.name = "[背景 前景]";
		app.addDocumentWithTree(sheetHolder.cachedDoc, sheetHolder);
		if (pos == 0) {
			app.getCurrentView().backButton.setSelected(true);
			app.getCurrentView().toggleBack();
		} else {
			app.getCurrentView().frontButton.setSelected(true);
			app.getCurrentView().toggleFront();
		}
	}

	/**
	 * A table tab must be selected; the selected component is cast straight to DocumentWindow.
	 */
	public GridView getCurrentPage() {
		return ((DocumentWindow) tabs.getSelectedComponent()).grid;
	}
	
	/**
	 * The layout goes to the cache only and reaches the document in syncDocument.
	 */
	public void setPageStyle(PageLayout style) {
		sheetHolder.cachedDoc.setPageContext(style);
		((DocumentWindow) tabs.getSelectedComponent()).repaint();
	}
	
	public PageLayout getLayoutStyle() {
		return sheetHolder.cachedDoc.getPageContext();
	}
	
	public void addNewTable() {
		addTable(null);
	}
	/**
	 * Shows the text of the cell at the caret, or an empty field when no cell exists there.
	 */
	public void refreshTitle() {
		CellPoint caret = getCurrentPage().getModel().getCaret();
		Box link = getCurrentPage().getModel().cellAt(caret.row, caret.col);
		titleField.setText(link != null ? link.toString() : "");
	}
	
	/**
	 * Writes the field text into the cell at the caret, taken through cellAtOrCreate, and repaints
	 * the grid.
	 */
	protected void commitTitle() {
		CellPoint caret = getCurrentPage().getModel().getCaret();
		Box.setText(getCurrentPage().getModel().cellAtOrCreate(caret.row, caret.col, true), titleField.getText());
		getCurrentPage().repaint();
	}
}
