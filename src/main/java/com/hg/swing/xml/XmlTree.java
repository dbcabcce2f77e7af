/*
 * JTree over an XmlTreeModel built from the given root element. Each node is told to load before
 * it expands. Cells are drawn by XmlTreeCellRenderer.
 */
package com.hg.swing.xml;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

import org.dom4j.Element;

import com.sollatec.swing.ErrorHandler;

public class XmlTree extends JTree{
	/** 构造函数 */
	public XmlTree(Element root){
		super(new XmlTreeModel(root));
		
		addTreeWillExpandListener(new TreeWillExpandListener(){
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				// Load errors go to ErrorHandler and the expansion still goes ahead, because no
				// ExpandVetoException is thrown.
				try{
					Object lastComponent = event.getPath().getLastPathComponent();
					if(lastComponent instanceof XmlNode){
						XmlNode node = (XmlNode)lastComponent;
						node.load();
					}
				} catch(Exception ex){
					ErrorHandler.showError(ex);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {}
		});
		
		setCellRenderer(new XmlTreeCellRenderer());
	}
}
