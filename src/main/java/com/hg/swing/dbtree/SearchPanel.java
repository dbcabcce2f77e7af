/*
 * Panel that puts a search bar above a scrollable DragDbTree and finds the next node whose label
 * contains the typed text, ignoring case. An action from the field or from the button calls
 * search. search scans rows from just after the current selection to the end, then wraps to the
 * top up to and including the selection. Each row is expanded before it is checked, so children of
 * scanned nodes become rows the scan reaches later.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.tree.TreePath;

public class SearchPanel extends JPanel {
	private SearchField searchField;
	public DragDbTree tree;
	private JScrollPane scrollPane;
	public boolean searchFlag = false;

	public SearchPanel(DragDbTree tree) {
		this.setLayout(new BorderLayout());

		// 查询工具栏
		JToolBar searchBar = new JToolBar();
		searchBar.setLayout(new BorderLayout());
		searchBar.setRollover(true);
		searchBar.setFloatable(false);
		searchBar.add(new JLabel("查找:"), BorderLayout.WEST);

		ActionListener actListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				search();
			}
		};

		searchField = new SearchField();
		searchField.addActionListener(actListener);
		searchBar.add(searchField, BorderLayout.CENTER);

		JButton queryBtn = new JButton(Resource.getIcon("query"));
		queryBtn.setToolTipText("查找结点...");
		queryBtn.addActionListener(actListener);
		searchBar.add(queryBtn, BorderLayout.EAST);
		this.add(searchBar, BorderLayout.NORTH);

		this.tree = tree;
		scrollPane = new JScrollPane(tree);
		this.add(scrollPane, BorderLayout.CENTER);
	}

	public String getPathText(TreePath treePath) {
		DbTreeNode selected = (DbTreeNode) treePath.getLastPathComponent();
		Object obj = selected.getUserObject();
		return obj.toString();
	}

	public String getSelectedPathText() {
		return getPathText(tree.getSelectionPath());
	}

	protected void search() {
		if (tree != null) {
			if (searchField.getText().length() > 0) {
				String content = searchField.getText().toLowerCase();

				// 当前选中行
				int start = 0;
				if (tree.getSelectionRows() != null
						&& tree.getSelectionRows().length > 0) {
					// Starting one past the first selected row finds the next match; with no
					// selection the scan starts at row 0.
					start = tree.getSelectionRows()[0] + 1;
				}

				// With no selection the first pass already covers every row, so the wrap-around
				// pass is skipped.
				boolean isSelected = start == 0;

				// 查后面的行
				int position = start;
				boolean found = false;
				for (; position < tree.getRowCount(); position++) {
					// 展开行
					tree.expandRow(position);

					String text = getPathText(tree.getPathForRow(position))
							.toLowerCase();
					if (text.indexOf(content) >= 0) {
						tree.setSelectionRow(position);
						tree.scrollRowToVisible(position);
						found = true;
						break;
					}
				}
				// 查从上面开始到当前行
				if (!found && !isSelected) {
					// Wraps from row 0 through the selected row; with the selection at row 5 and
					// no later match, rows 0 to 5 are checked, so the selection itself can match
					// again.
					for (int row = 0; row <= tree.getSelectionRows()[0]; row++) {
						// 展开行
						tree.expandRow(row);

						String text = getPathText(tree.getPathForRow(row)).toLowerCase();
						if (text.indexOf(content) >= 0) {
							tree.setSelectionRow(row);
							tree.scrollRowToVisible(row);
							found = true;
							break;
						}
					}
				}

				if (!found) {
					JOptionPane.showMessageDialog(this, "未找到");
				}
			} else {
				JOptionPane.showMessageDialog(this, "请输入待查找字符串");
				searchField.requestFocus();
			}

		}
	}

}
