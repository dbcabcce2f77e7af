/*
 * Node over one XML element of the constants document, labelled by its name attribute, with its
 * value attribute as its formula. Its children are built the same way from its child elements, and
 * a child with no elements of its own is a leaf.
 */
package com.hg.doc.tree2;

import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * XML element
 */
public class XmlNode extends TreeNode2 {
	public String value;
	private Element element;
	
	/**
	 * constructor
	 */
	public XmlNode(Element element, String label, String value, boolean leaf) {
		super();
		this.element = element;
		this.label = label;
		this.value = value;
		this.leaf = leaf;
	}
	
	/**
	 * list child nodes
	 */
	public ArrayList listChildren() throws HgException {
		ArrayList v = new ArrayList();
		try {		
			for (Iterator it = element.elementIterator(); it.hasNext();) {
				Element child = (Element)it.next();	
				
				TreeNode2 node = new XmlNode(child, child.attributeValue("name"), child.attributeValue("value"),!child.elementIterator().hasNext());
				v.add(new LazyNode(node));
			}			
		}
		catch(Exception ex) {			
		}
		
		// Any error while iterating is swallowed, leaving only the children read so far.
		return v;
	}
	
	public String getFormula() {
		return value;
	}
}
