/*
 * Builds a tabbed side panel for moving around a PageDocument: a bookmark tree with a search bar,
 * a page view, a text list with its own search bar, and an HTML info pane. showDocument loads one
 * document into every tab. Choosing a bookmark or a text entry, or clicking the page, ends in
 * navigateTo, which hands three integers to the owning JpdViewer. The text list is filled only
 * when its tab is first shown, and a document selector appears only when more than one document is
 * given.
 */
package com.hg.jpdprint;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class NavigationPanel extends JComponent implements ChangeListener {

	/**
	 * The order in which tabs are added fixes the indices the rest of the class relies on: 0
	 * bookmarks, 1 page, 2 text, 3 info; showDocument and stateChanged select and test by these
	 * numbers.
	 */
	public NavigationPanel(ArrayList documentList, JpdViewer owner) {
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0, 0));
		this.viewer = owner;
		tabs = new JTabbedPane();
		tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		bookmarkTree = new JTree();
		bookmarkTree.addTreeSelectionListener(new NavigationListener(this, 0));
		bookmarkTree.addMouseListener(new NavigationListener(this, 1));
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(new JScrollPane(bookmarkTree), BorderLayout.CENTER);
		JToolBar tb = new JToolBar(Resource.getString("Search"));
		tb.setLayout(new BorderLayout());
		tb.setRollover(true);
		bookmarkSearchField = new JTextField();
		// The search field and its button get the same listener code 5, so Enter and a click act
		// alike; the text tab below does the same with code 4.
		bookmarkSearchField.addActionListener(new NavigationListener(this, 5));
		JButton btn = new JButton(Resource.getIcon("query"));
		btn.addActionListener(new NavigationListener(this, 5));
		tb.add(bookmarkSearchField, BorderLayout.CENTER);
		tb.add(btn, BorderLayout.EAST);		
		topPanel.add(tb, BorderLayout.NORTH);
		tabs.addTab(Resource.getString("Bookmark"), topPanel);
		// The view is built with no owner, and its scrollPane, not the view itself, becomes the
		// tab's content.
		pageView = new PageView2(null);
 		pageView.renderMode = 1;
		pageView.autoFit = true;
 		pageView.addMouseListener(new NavigationListener(this, 2));
		tabs.addTab(Resource.getString("Page"), pageView.scrollPane);
		textList = new JList();
		JPanel textPanel = new JPanel(new BorderLayout());

		tb = new JToolBar(Resource.getString("Search"));
		tb.setLayout(new BorderLayout());
		tb.setRollover(true);
		textSearchField = new JTextField();
		textSearchField.addActionListener(new NavigationListener(this, 4));
		btn = new JButton(Resource.getIcon("query"));
		btn.addActionListener(new NavigationListener(this, 4));
		tb.add(textSearchField, BorderLayout.CENTER);
		tb.add(btn, BorderLayout.EAST);	
		textPanel.add(tb, BorderLayout.NORTH);
		
		textPanel.add(new JScrollPane(textList), BorderLayout.CENTER);
		textList.addListSelectionListener(new NavigationListener(this, 0));
		tabs.addTab(Resource.getString("Text"), textPanel);

		infoPane = new JEditorPane();
		infoPane.setContentType("text/html");
		infoPane.setEditable(false);
		JPanel infoPanel = new JPanel(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(infoPane);
		infoPanel.add(scrollPane, BorderLayout.CENTER);
		infoHeader = new InfoHeader();
		infoPanel.add(infoHeader, BorderLayout.NORTH);
		tabs.addTab(Resource.getString("Info"), infoPanel);




		add(tabs, BorderLayout.CENTER);
		documentSelector = new JComboBox();
		// Every entry is added, but the selector is placed and listened to only when there are at
		// least two, so a single document shows no combo box.
		for (int i = 0; i < documentList.size(); i++) {
			documentSelector.addItem(documentList.get(i));
		}
		if (documentSelector.getItemCount() > 1) {
			add(documentSelector, BorderLayout.NORTH);
			documentSelector.addActionListener(new NavigationListener(this, 3));
		}
		// Registered only after every tab is added, so the selection changes made while adding
		// tabs reach no listener.
		tabs.addChangeListener(this);

	}
	
	public PageDocument getDocument() {
		return pageView.document;
	}
	
	public void showDocument(PageDocument doc) {
		// getRowCount is re-read on every pass, so rows revealed by expanding a node are visited
		// too and the whole tree ends up open.
		bookmarkTree.setModel(new BookmarkTreeModel(doc.topHeadings, doc.title));
		for (int i = 0; i < bookmarkTree.getRowCount(); i++) {
			bookmarkTree.expandRow(i);
		}
		pageView.setDocument(doc);
		pageView.fitScale();
		// Title, author, creator, formatted date and keywords go into one HTML string; the
		// thumbnail header gets 150x150 with an etched border when there is a thumbnail, and zero
		// size with no border otherwise.
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<center><h1>").append(doc.title).append("</h1>");
		sb.append(doc.author).append("<br>");
		sb.append(doc.creator).append("<br>");
		sb.append(DateFormat.getDateTimeInstance().format(doc.date)).append("</center><hr>");
		sb.append("<span style=\"color:gray\">").append(doc.keywords).append("</span>");
		sb.append("</html>");
		infoPane.setText(sb.toString());
		infoHeader.thumbnail = doc.thumbnail;
		infoHeader.setPreferredSize(doc.thumbnail != null ? new Dimension(150, 150)  : new Dimension(0,0));
		infoHeader.setBorder(doc.thumbnail != null ? BorderFactory.createEtchedBorder()  : BorderFactory.createEmptyBorder());
		
		// Emptying the list makes stateChanged rebuild it from the new document the next time the
		// text tab is chosen.
		textList.setListData(new Object[0]);
		// only the root row means there are no bookmarks: show the page tab
		tabs.setSelectedIndex(bookmarkTree.getRowCount() == 1 ? 1 : 0);
	}
	
	/**
	 * The selector holds the items of the constructor's list, so each is expected to be a
	 * PageDocument here.
	 */
	public void onDocumentSelected() {
		viewer.showDocument2((PageDocument) documentSelector.getSelectedItem());
	}

	/**
	 * Case-insensitive substring search that wraps around, starting just after the selected entry.
	 * Example: with five entries and entry 3 selected, entries 4, then 0 to 3 are tried, so the
	 * current entry matches again only if nothing else does. Blank input does nothing.
	 */
	public void searchText() {
		String searchFor = textSearchField.getText().trim().toLowerCase();
		ListModel listModel = textList.getModel();
		if (searchFor.length() > 0) {
			boolean found = false;
			boolean selectAll = false;
			int startIndex = textList.getSelectedIndex() >= 0 ? textList.getSelectedIndex() + 1 : 0;
			// With no selection the first pass already covers the whole list, so the wrap-around
			// pass is skipped.
			if (startIndex == 0) selectAll = true;
			for (int i = startIndex; i < listModel.getSize(); i++) {
				PageEntry entry = (PageEntry) listModel.getElementAt(i);
				if (entry.text.toLowerCase().indexOf(searchFor) >= 0) {
					textList.setSelectedIndex(i);
					found = true;
					// startIndex is reused to hold the hit so the scroll below reaches it.
					startIndex = i;
					break;
				}
			}
			if (!found && !selectAll) {
				for (int i = 0; i <= textList.getSelectedIndex(); i++) {
					PageEntry entry = (PageEntry) listModel.getElementAt(i);
					if (entry.text.toLowerCase().indexOf(searchFor) >= 0) {
						textList.setSelectedIndex(i);
						found = true;
						startIndex = i;
						break;
					}
				}
			}
			if (!found) {
				JOptionPane.showMessageDialog(this, Resource.getString("NotFound"));
			} else {
				textList.ensureIndexIsVisible(startIndex);
			}

		}
	}

	/**
	 * Same wrap-around search as searchText, but over tree rows and each node's user object text;
	 * rows are expanded as they are passed, so nested bookmarks become rows and are searched in
	 * the same loop.
	 */
	public void searchBookmarks() {
		String searchFor = bookmarkSearchField.getText().trim().toLowerCase();
		if (searchFor.length() > 0) {
			boolean found = false;
			boolean selectAll = false;
			int startIndex = bookmarkTree.getSelectionRows() != null && bookmarkTree.getSelectionRows().length > 0 ? bookmarkTree.getSelectionRows()[0] + 1 : 0;
			if (startIndex == 0) selectAll = true;
			for (int i = startIndex; i < bookmarkTree.getRowCount(); i++) {
				bookmarkTree.expandRow(i);
				TreePath path = bookmarkTree.getPathForRow(i);
				BookmarkNode node = (BookmarkNode) path.getLastPathComponent();
				String foundText = node.getUserObject().toString().toLowerCase();
				if (foundText.indexOf(searchFor) >= 0) {
					bookmarkTree.setSelectionRow(i);
					bookmarkTree.scrollRowToVisible(i);
					found = true;
					break;
				}
			}
			if (!found && !selectAll) {
				// Reached only when a row was selected, so getSelectionRows()[0] exists; the pass
				// runs up to and including that row.
				for (int i = 0; i <= bookmarkTree.getSelectionRows()[0]; i++) {
					bookmarkTree.expandRow(i);
					TreePath path = bookmarkTree.getPathForRow(i);
					BookmarkNode node = (BookmarkNode) path.getLastPathComponent();
					String foundText = node.getUserObject().toString().toLowerCase();
					if (foundText.indexOf(searchFor) >= 0) {
						bookmarkTree.setSelectionRow(i);
						bookmarkTree.scrollRowToVisible(i);
						found = true;
						break;
					}
				}
			}
			
			if (!found) {
				JOptionPane.showMessageDialog(this, Resource.getString("NotFound"));
			} 

		}
		
	}

	/**
	 * Matches the names in order against rows from top to bottom, expanding each row so its
	 * children follow it; each exact, case-sensitive match moves on to the next name. Example: for
	 * {"A","B"} the first row named A is found, then the first later row named B. The last matched
	 * row is selected, so a partly matched path selects its deepest match; an empty array does
	 * nothing.
	 */
	public void selectBookmarkPath(String[] path) {
		if (path.length > 0) {
			int pathCount = 0;
			int foundRow = -1;
			for (int i = 0; i < bookmarkTree.getRowCount(); i++) {
				bookmarkTree.expandRow(i);
				TreePath tp = bookmarkTree.getPathForRow(i);
				BookmarkNode node = (BookmarkNode) tp.getLastPathComponent();
				String foundText = node.getUserObject().toString();
				if (foundText.equals(path[pathCount])) {
					foundRow = i;
					if (pathCount + 1 >= path.length) {
						break;
					} else {
						pathCount++;
					}
				}
			}
			if (foundRow >= 0) {
				bookmarkTree.setSelectionRow(foundRow);
				bookmarkTree.scrollRowToVisible(foundRow);
			}
		}
	}
	
	public void onPageClicked(Point p) {
		int[] track = pageView.getCellAt(p);
		navigateTo(track[0], track[1], track[2]);
	}
	
	private void navigateTo(int size, int scale, int precision) {
		viewer.navTo(size, scale, precision);
	}
	
	/**
	 * A node holding a GroupNode navigates by its Column's size, scale and precision; any other
	 * node, such as the root, navigates with zeros.
	 */
	protected void onBookmarkSelected() {
		TreePath tp = bookmarkTree.getSelectionPath();
		if (tp != null) {
			BookmarkNode node = (BookmarkNode) tp.getLastPathComponent();
			Object ref = node.getUserObject();
			if (ref instanceof GroupNode) {
				Column col = ((GroupNode) ref).source;
				navigateTo(col.size, col.scale, col.precision);
			}else {
				navigateTo(0, 0, 0);
			}
		}
	}
	
	public void onTextSelected() {
		PageEntry pe = (PageEntry) textList.getSelectedValue();
		if (pe != null) {
			navigateTo(pe.size, pe.scale, pe.precision);
		}
	}
	
	/**
	 * Fills the text list from the current document's page elements the first time the Text tab is
	 * shown for that document; a list that already has entries is kept as is.
	 */
	public void stateChanged(ChangeEvent e) {
		if (tabs.getSelectedIndex() == 2 && textList.getModel().getSize() == 0) {
			textList.setListData(pageView.document.getPageElements().toArray());
		}
	}

	private JTree bookmarkTree;
	protected PageView2 pageView;
	private JEditorPane  infoPane;
	private JComboBox  documentSelector;
	private JList  textList;
	private JTextField  textSearchField, bookmarkSearchField;
	private JpdViewer viewer;
	private JTabbedPane tabs;
	private InfoHeader infoHeader;

}
