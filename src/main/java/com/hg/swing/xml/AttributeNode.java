/*
 * Wraps a dom4j attribute so a tree displays its qualified name.
 */
package com.hg.swing.xml;

import org.dom4j.Attribute;

public class AttributeNode{
	public Attribute attribute;
	
	public AttributeNode(Attribute attribute){
		this.attribute = attribute;
	}
	
	public String toString(){
		return attribute.getQualifiedName();
	}
}
