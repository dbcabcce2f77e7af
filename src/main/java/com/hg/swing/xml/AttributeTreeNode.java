/*
 * Tree node for an attribute, always reported as already loaded.
 */
package com.hg.swing.xml;

/** 代表属性的树节点 */
public class AttributeTreeNode extends XmlNode{
	/** 构造函数 */
	public AttributeTreeNode(AttributeNode userObject){
		super(userObject);
	}

	public boolean isLoaded() {
		return true;
	}
}
