/*
 * Tree model whose root wraps the given element and whose first level of attributes and child
 * elements is loaded at once, so the root shows content without being expanded.
 */
package com.hg.swing.xml;

import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

import org.dom4j.Element;

public class XmlTreeModel extends DefaultTreeModel{
	
    /**
     * 创建新的树模型
     * @param root 根结点
     */
	public XmlTreeModel(Element root){
		super(new XmlNode(new XmlElementHolder(root)));

		XmlNode rootTreeNode = ((XmlNode)this.getRoot());
		rootTreeNode.removeAllChildren();
		try {
			rootTreeNode.loadChildren();
		} catch (HgException e) {}
	}

}
