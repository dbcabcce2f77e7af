/*
 * Lazily loaded Swing tree node for an XML element. An element with attributes or child elements
 * starts with a placeholder child. Loading replaces the placeholder with attribute nodes first and
 * then one XmlNode per child element. load fetches only once and marks the node loaded, while
 * loadChildren always rebuilds.
 */
package com.hg.swing.xml;

import com.hg.util.HgException;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XmlNode extends DefaultMutableTreeNode{
	private boolean loaded = false;
	
	public XmlNode(XmlElementHolder xmlElementHolder){
		super(xmlElementHolder);
		if (xmlElementHolder.element.elements().size() > 0 
				|| xmlElementHolder.element.attributes().size() > 0){
			add(new DefaultMutableTreeNode());
		}
	}	
	
	/**
	 * loadChildren casts the user object to XmlElementHolder, so this attribute-backed form gets
	 * no placeholder and is not loaded.
	 */
	public XmlNode(AttributeNode attributeNode){
		super(attributeNode);
	}
	
	public boolean isLoaded() {
		return loaded;
	}

	public void load() throws HgException {
		if(!loaded){
			loadChildren();
			loaded = true;
		}
	}
		
	/**
	 * 加载子结点
	 * @throws HgException
	 */
	public void loadChildren() throws HgException {
		Element root = ((XmlElementHolder)getUserObject()).element;
		
		removeAllChildren();
		//属性
		List attr_list = root.attributes();	
		for (int i = 0; i < attr_list.size(); i++) {
			Attribute att = (Attribute) attr_list.get(i);
			AttributeNode attNode = new AttributeNode(att);
			AttributeTreeNode attTreeNode = new AttributeTreeNode(attNode);
			add(attTreeNode);
		}

		//子元素
		List element_list = root.elements();	
		for (int i = 0; i < element_list.size(); i++) {
			Element childEle = (Element) element_list.get(i);
			XmlElementHolder eleNode = new XmlElementHolder(childEle);
			XmlNode elementTreeNode = new XmlNode(eleNode);
			add(elementTreeNode);
		}
	}
}
