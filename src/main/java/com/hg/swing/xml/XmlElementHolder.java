/*
 * Wraps a dom4j Element so a tree node shows it by its qualified name, prefix included.
 */
package com.hg.swing.xml;

import org.dom4j.Element;

/**
 * xml元素对象
 */
public class XmlElementHolder {
	public Element element;

	public XmlElementHolder(Element node) {
		super();
		this.element = node;
	}
	
	public String toString() {
		return element.getQualifiedName();
	}
}
