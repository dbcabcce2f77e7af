/*
 * Shows an XML element as an XmlTree, with a find bar above it and a value bar below. setElement
 * builds the tree and keeps the value field in step with the selected node's text. search walks
 * rows from just after the selection, wrapping to the top, and expands rows as it goes so nested
 * nodes are searched too. Enter in the value field or the confirm button passes the tree and the
 * field's text to the handler.
 */
package com.hg.swing.xml;

import com.sollatec.swing.Icons;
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
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.dom4j.Element;
import org.dom4j.Node;

public class XmlSearchPanel extends JPanel implements ActionListener{
	private SearchField searchField; // 搜寻框
	
	private SearchField valueField;
	
	/**
	 * Null until setElement receives a non-null element, and null again after it receives null.
	 */
	public XmlTree tree;
	
	private JScrollPane scrollPane;
	
	/** 选定处理接口 */
	public XmlSelectionHandler handler;
	
	/**
	 * Visible only in edit mode while a tree is present.
	 */
	private JButton confirmButton;
	
	/**
	 * Edit mode needs a tree: without one, the value field stays read-only and the confirm button
	 * stays hidden even when enabled is true.
	 */
	public void setEditMode(boolean enabled) {
		valueField.setEditable(enabled && tree!=null);
		confirmButton.setVisible(enabled && tree!=null);
	}
	
	/**
	 * Walks rows from the top, expanding each so its children join the row list, until a row's
	 * attribute or element is the very same object as node. Identity is compared, not equality.
	 */
	public void selectNode(Node node){
		if(node != null){
			for(int i=0;tree!=null;i++){
				tree.expandRow(i);
				Object userObject = ((XmlNode)tree.getPathForRow(i)
						.getLastPathComponent()).getUserObject();
				// 找到与指定节点对应的树节点
				if((userObject instanceof AttributeNode && ((AttributeNode)userObject)
						.attribute == node) || (userObject instanceof XmlElementHolder && 
						((XmlElementHolder)userObject).element == node)){
					tree.setSelectionRow(i);
					// 让树滚动到可见位置
					tree.scrollPathToVisible(tree.getPathForRow(i));
					break;
				}
				// Stops after the last row; expansion can add rows, so getRowCount is read again
				// on every pass.
				if(i >= tree.getRowCount()-1) break;
			}
		}
	}
	
	public XmlSearchPanel(){
		setLayout(new BorderLayout());
		
		// 构建搜寻工具栏
		JToolBar toolBar = new JToolBar();
		toolBar.setLayout(new BorderLayout());
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		toolBar.add(new JLabel("查找:"),BorderLayout.WEST);
		searchField = new SearchField();
		// Enter searches only when the field holds text; the button below calls search even when
		// the field is empty, and search then shows a prompt.
		searchField.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if(searchField.getText().length() > 0) search();
			}
		});
		toolBar.add(searchField,BorderLayout.CENTER);
		
		// 查找按钮
		JButton button = new JButton(Resource.getIcon("query"));
		button.setToolTipText("查找");
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				search();
			}
		});
		toolBar.add(button,BorderLayout.EAST);
		add(toolBar,BorderLayout.NORTH);
		
		scrollPane = new JScrollPane();
		add(scrollPane,BorderLayout.CENTER);
		
		toolBar = new JToolBar();
		toolBar.setLayout(new BorderLayout());
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		
		valueField = new SearchField();
		valueField.setEditable(false);
		// Enter in the value field and the confirm button share actionPerformed.
		valueField.addActionListener(this);
		toolBar.add(new JLabel("内容:"),BorderLayout.WEST);
		toolBar.add(valueField,BorderLayout.CENTER);
		
		confirmButton = new JButton(Resource.getIcon("ok"));
		confirmButton.setToolTipText("确定");
		confirmButton.setVisible(false);
		confirmButton.addActionListener(this);
		toolBar.add(confirmButton,BorderLayout.EAST);
		add(toolBar,BorderLayout.SOUTH);
		
		Icons.register(this);
	}
	
	/** 设置查询根节点 */
	public void setElement(Element element){
		// Each call replaces the tree; its selection listener copies the selected node's text into
		// the value field.
		if(element!=null){
			tree = new XmlTree(element);
			tree.addTreeSelectionListener(new TreeSelectionListener(){
				public void valueChanged(TreeSelectionEvent e) {
					valueField.setText(getNodeText(e.getPath()));
				}
			});
			scrollPane.setViewportView(tree);
		} else{
			tree = null;
			setEditMode(false);
			scrollPane.setViewportView(null);
		}
	}
	
	/** 获得节点的名称和值的显示文本 */
	private String getPathText(TreePath path){
		Object userObject = ((XmlNode)path.getLastPathComponent()).getUserObject();
		return new StringBuffer(userObject.toString())
			.append(getNodeText(path)).toString();
	}
	
	/** 获得指定节点的值文本 */
	public String getNodeText(TreePath path){
		// Any user object that is not an AttributeNode is cast to XmlElementHolder.
		Object userObject = ((XmlNode)path.getLastPathComponent()).getUserObject();
		String value = "";
		if(userObject instanceof AttributeNode){
			value = ((AttributeNode)userObject).attribute.getText();
		} else{
			value = ((XmlElementHolder)userObject).element.getText();
		}
		return value;
	}
	
	/** 获得树选定节点的值文本 */
	public String getSelectedText(){
		// Needs a tree with a current selection.
		return getNodeText(tree.getSelectionPath());
	}
	
	/** 获得选定项的唯一路径 */
	public String getSelectedUniquePath(){
		// Returns dom4j's unique path of the selected attribute or element.
		Object userObject = ((XmlNode)tree.getSelectionPath().getLastPathComponent()).getUserObject();
		String value = "";
		if(userObject instanceof AttributeNode){
			value = ((AttributeNode)userObject).attribute.getUniquePath();
		} else{
			value = ((XmlElementHolder)userObject).element.getUniquePath();
		}
		return value;
	}

	/** 搜寻关键字 */
	protected void search(){
		if(tree==null) return;
		if(searchField.getText().length()>0){
			String str = searchField.getText().toLowerCase();
			int searchRow = 0;
			boolean firstRow = false;
			// With no selection, row 0 is selected first, so the forward pass starts at row 1 and
			// row 0 is checked only in the wrap-around pass.
			if(tree.getRowCount()>0 &&
					(tree.getSelectionRows()==null || tree.getSelectionRows().length==0)){
				tree.setSelectionRow(0);
			}
			// searchRow is the row after the selection; it is 0 only when the tree has no selected
			// rows, which sets firstRow and skips the wrap-around pass.
			if(tree.getSelectionRows()==null || tree.getSelectionRows().length<0)
				searchRow = 0;
			else searchRow = tree.getSelectionRows()[0]+1;
			if(searchRow==0) firstRow = true;
			boolean found = false;
			// Each visited row is expanded, so its descendants become later rows in this same
			// pass.
			for(int i=searchRow;i<tree.getRowCount();i++){
				tree.expandRow(i);
				if(getPathText(tree.getPathForRow(i))
						.toLowerCase().indexOf(str)>=0){
					tree.setSelectionRow(i);
					tree.scrollRowToVisible(i);
					found = true;
					break;
				}
			}
			// Wraps to the top and checks up to and including the selected row, so with 5 rows and
			// row 3 selected the order is 4, then 0 to 3.
			if(!found && !firstRow){
				for(int i=0;i<=tree.getSelectionRows()[0];i++){
					tree.expandRow(i);
					if(getPathText(tree.getPathForRow(i))
							.toLowerCase().indexOf(str)>=0){
						tree.setSelectionRow(i);
						tree.scrollRowToVisible(i);
						found = true;
						break;
					}
				}
			}
			if(!found){
				JOptionPane.showMessageDialog(XmlSearchPanel.this,"未找到");
			}
		} else{
			JOptionPane.showMessageDialog(XmlSearchPanel.this,"请输入待查找字符串");
			searchField.requestFocus();
		}
	}

	/**
	 * Does nothing without a handler; the tree passed may be null.
	 */
	public void actionPerformed(ActionEvent e) {
		if(handler != null) handler.handleSelection(tree,valueField.getText());
	}
}
