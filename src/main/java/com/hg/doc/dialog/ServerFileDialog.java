/*
 * Lets the user pick a file from the server document tree or from a local chooser, and returns the
 * choice in selectedFile. The constructor builds a DocTree filtered by the extensions, loads the
 * first node's children, and loads other nodes as they are about to expand. Double-click and
 * confirm accept only a node whose DocFile is a file, storing its server path. The File button
 * instead stores the local path with a ":" prefix, sets confirmed and hides the dialog. The search
 * bar matches row text case-insensitively, starting after the current selection and wrapping back
 * to the top.
 */
package com.hg.doc.dialog;

import com.app.doc.DocManager;
import com.app.doc.DragTextPanel;
import com.sollatec.swing.BaseDialog;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ExtensionFileFilter2;
import com.sollatec.swing.FilePreview;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.hg.doc.tree.DocFile;
import com.hg.doc.tree.DocItemNode;
import com.hg.doc.tree.DocTree;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class ServerFileDialog extends BaseDialog implements ActionListener {
	private DocTree docTree;
	private JTextField searchField;

	private String startDir;
	private String[] extensions;

	/**
	 * Owner passed to the local file chooser when it is shown.
	 */
	private JComponent parentComponent;

	/**
	 * Holds a server path for tree selections, or ":" followed by the local path for files picked
	 * from disk, so the leading colon tells the two apart.
	 */
	public String selectedFile;

	public ServerFileDialog(DocManager app, String[] extensions, JComponent parent, String dir) {
		this.extensions = extensions;
		this.startDir = dir;
		this.parentComponent = parent;
		docTree = new DocTree(app, extensions);
		// Selecting row 0 lets the code below start from that node; if nothing was selected, the
		// root's first child is used instead.
		docTree.setSelectionRow(0);

		DefaultMutableTreeNode node = null;
		if (docTree.getSelectionPath() != null) {
			node = (DefaultMutableTreeNode) docTree.getSelectionPath().getLastPathComponent();
		} else {
			node = (DefaultMutableTreeNode) docTree.getModel().getRoot();
			node = (DefaultMutableTreeNode) node.getChildAt(0);
		}
		try {
			((DocItemNode) node).loadChildren();
			docTree.expandRow(0);
			docTree.updateUI();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}

		docTree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				DocItemNode node = (DocItemNode) event.getPath().getLastPathComponent();
				try {
					// Children are loaded before the node expands, so they appear on first open;
					// errors are reported but do not veto the expansion.
					node.ensureLoaded();
				} catch (Exception e) {
					ErrorHandler.showError(e);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			}
		});

		docTree.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// A double left-click behaves like confirm, so double-clicking a folder shows the
				// "select a file" message.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					confirm();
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

		JToolBar searchBar = new JToolBar("查找");
		searchBar.setLayout(new BorderLayout());
		searchBar.setRollover(true);
		searchField = new SearchField();
		// Pressing Enter in the field and clicking the query button both run actionPerformed.
		searchField.addActionListener(this);
		JButton query = new JButton(Resource.getIcon("query"));
		query.setToolTipText("查找");
		query.addActionListener(this);
		searchBar.add(new JLabel("查找："), BorderLayout.WEST);
		searchBar.add(searchField, BorderLayout.CENTER);
		searchBar.add(query, BorderLayout.EAST);
		this.getContentPane().add(searchBar, BorderLayout.NORTH);

		this.getContentPane().add(new JScrollPane(docTree), BorderLayout.CENTER);

		JPanel pan = createButtonPanel();
		JButton btn_open = new JButton("文件");
		btn_open.setToolTipText("从文件中选择");
		btn_open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFileChooser();
			}
		});
		pan.add(btn_open, 0);
		this.getContentPane().add(pan, BorderLayout.SOUTH);
		this.setSize(300, 400);
		this.centerOnScreen();
		this.setTitle("从服务器中选择");
		this.setModal(true);
	}

	protected void openFileChooser() {
		DragTextPanel fc = new DragTextPanel();
		fc.setFileOrUrl(this.startDir);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// The image preview is attached only when the first extension is "jpg".
		if (extensions.length > 0 && extensions[0].equals("jpg")) {
			FilePreview preview = new FilePreview(fc);
			fc.addPropertyChangeListener(preview);
			fc.setAccessory(preview);
		}

		fc.setFileFilter(new ExtensionFileFilter2(extensions));
		int result = fc.showOpenDialog(parentComponent);
		if (result == JFileChooser.APPROVE_OPTION) {
			this.selectedFile = new StringBuffer(":").append(fc.getChosenPath()).toString();
			// Sets confirmed and hides the dialog directly, because confirm would demand a tree
			// selection.
			confirmed = true;
			this.setVisible(false);
		}
	}

	public void confirm() {
		if (docTree.getSelectionPath() != null) {
			// Selected nodes are DocItemNodes whose user object is a DocFile carrying isFile and
			// path.
			DocFile node = (DocFile) ((DocItemNode) docTree.getSelectionPath().getLastPathComponent()).getUserObject();
			if (node.isFile) {
				selectedFile = node.path;
				super.confirm();
			} else {
				ErrorHandler.showMessageAt(this, "请选择文件");
			}
		} else {
			ErrorHandler.showMessageAt(this, "请选择文件");
		}
	}

	private String getRowText(int row) {
		TreePath path = docTree.getPathForRow(row);
		// A missing path or label yields "", which can only match through the empty search text
		// that actionPerformed never uses.
		if (path == null || path.getLastPathComponent() == null || path.getLastPathComponent().toString() == null) {
			return "";
		}
		return path.getLastPathComponent().toString().toLowerCase();
	}

	/*
	 * 查找
	 */
	public void actionPerformed(ActionEvent e) {
		// Blank input does nothing; the text is lowercased to match getRowText.
		String text = this.searchField.getText().trim().toLowerCase();
		if (text.length() > 0) {
			int begin = 0;
			if (docTree.getSelectionRows() != null && docTree.getSelectionRows().length > 0) {
				// The search starts one row after the first selected row, or at row 0 with nothing
				// selected.
				begin = docTree.getSelectionRows()[0] + 1;
			}
			boolean search_from_scratch = (begin == 0);
			boolean found = false;
			for (int i = begin; i < docTree.getRowCount(); i++) {
				// Each visited row is expanded before it is tested, which triggers lazy loading
				// and adds its children below; getRowCount is re-read on each pass, so the search
				// descends into subfolders.
				docTree.expandRow(i);
				if (getRowText(i).indexOf(text) >= 0) {
					docTree.setSelectionRow(i);
					docTree.scrollRowToVisible(i);
					found = true;
					break;
				}
			}
			// Wrap-around: if the pass from a selection at row 5 finds nothing, rows 0 through 5
			// are searched again.
			if (!found && !search_from_scratch) {
				for (int i = 0; i <= docTree.getSelectionRows()[0]; i++) {
					docTree.expandRow(i);
					if (getRowText(i).indexOf(text) >= 0) {
						docTree.setSelectionRow(i);
						docTree.scrollRowToVisible(i);
						found = true;
						break;
					}
				}
			}
			if (!found) {
				// Shown only when neither pass matched.
				JOptionPane.showMessageDialog(this, "未找到");
			}
		}
	}
}
