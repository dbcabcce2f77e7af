package com.sollatec.swing;

import com.hg.swing.dbtree.DragDbTree;
import com.hg.swing.xml.XmlTree;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.dom4j.Element;

/**
 * 查询构建器: the tables of the session's database, or the elements of an XML document, on the
 * left to drag names from, and the SQL text on the right. confirmed tells whether OK closed it.
 */
public class QueryDialog extends BaseDialog {
	/**
	 * null when the query runs over XML data rather than a database.
	 */
	public DbSession session;
	private InputField sqlField = new InputField();
	private JScrollPane treePane = new JScrollPane();

	public QueryDialog(DbSession session) {
		this.session = session;
		setTitle("查询构建器");
		// This runs after session is assigned, since setRootElement reads it to choose between the
		// database tree and nothing.
		setRootElement(null);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, sqlField);
		// The tree gets the first 180 of the 600 px, and the SQL field gets the rest.
		split.setDividerLocation(180);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(600, 400);
		centerOnScreen();
		// Because the dialog is modal, setVisible(true) blocks until it closes; callers read
		// getSql afterwards.
		setModal(true);
	}

	public String getSql() {
		return sqlField.getText();
	}

	public void setSql(String sql) {
		sqlField.setText(sql);
	}

	/**
	 * Shows the XML tree under root. null shows the database tables again, or nothing when there
	 * is no session.
	 */
	public void setRootElement(Element root) {
		// Each call builds a new tree, so switching back to the database builds its tree again.
		if (root != null)
			treePane.setViewportView(new XmlTree(root));
		else
			treePane.setViewportView(session != null ? new DragDbTree(session) : null);
	}
}
