/*
 * Tree node for predefined constants. Each child element of a constants XML document becomes an
 * XmlNode wrapped in a LazyNode, using the element's name and value attributes. listChildren uses
 * the static constDocument when loadConstants has filled it. Otherwise it parses docConst.xml from
 * the resource stream on every call.
 */
package com.hg.doc.tree2;

import com.app.doc.ElementFactory;
import com.hg.util.HgConfig;
import com.hg.util.HgException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 系统预定义的常量
 */
public class ConstNode extends TreeNode2 {
	public static Document constDocument;
	
	public ConstNode() {
		label = "预定义";
	}
	
	/**
	 * list child nodes
	 */
	public ArrayList listChildren() throws HgException {
		ArrayList v = new ArrayList();
		try {		
			Element root;
			if (constDocument == null) {
				SAXReader reader = new SAXReader();
				// 禁止解析外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				InputStream in = ElementFactory.getResourceStream("docConst.xml");
				Document doc = reader.read(in);			
				root = doc.getRootElement();
			}
			else {
				root = constDocument.getRootElement();
			}
			
			for (Iterator it = root.elementIterator(); it.hasNext();) {
				Element item = (Element)it.next();	
				
				// An element with no child elements becomes a leaf; its value attribute is the
				// formula that XmlNode later returns.
				TreeNode2 node = new XmlNode(item, item.attributeValue("name"), item.attributeValue("value"),!item.elementIterator().hasNext());
				v.add(new LazyNode(node));
			}			
		}
		catch(Exception ex) {			
		}
		
		// Read and parse errors are swallowed above, so the list may be empty or partial.
		return v;
	}
	
	/**
	 * load and parse config document
	 * @throws Exception
	 */
	public static void loadConstants(InputStream in) throws Exception {
		SAXReader reader = new SAXReader();
		// 禁止解析外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Reads the document named by the doc.const config key, with docConst.xml as the default,
		// and with external entities disabled as above.
		constDocument = reader.read(HgConfig.getConfIn("doc.const","docConst.xml")); 
	}
}
