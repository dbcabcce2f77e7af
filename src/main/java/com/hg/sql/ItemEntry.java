package com.hg.sql;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A leaf of the directory tree: a name standing for an object path (its "for" value).
 */
public class ItemEntry {
	public String name;
	public String forName;

	public ItemEntry(String name, String forName) {
		this.name = name;
		this.forName = forName;
	}

	public Element toXmlElement() {
		// The element is created without a parent, so the caller attaches it to a document.
		Element el = DocumentHelper.createElement("item");
		el.addAttribute("name", name);
		el.addAttribute("for", forName);
		return el;
	}
}
