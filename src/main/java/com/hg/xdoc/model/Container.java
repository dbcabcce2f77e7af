/*
 * Holds an XML element as a tag, an insertion-ordered attribute map and an ordered child list.
 * toElement builds the dom4j element tree from these on demand, recursing into the children.
 * Nothing is cached, so changes made after one toElement call show up in the next.
 */
package com.hg.xdoc.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * An element of an XDoc document: a tag with attributes and child elements, turned into XML by
 * toElement.
 */
public class Container {
    private String tag;
    /**
     * The LinkedHashMap keeps attributes in the order they were first set. Setting an existing
     * name again keeps its place, but removing it and adding it back moves it to the end.
     */
    private LinkedHashMap attributes = new LinkedHashMap();
    private ArrayList children = new ArrayList();

    public Container(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String name, String value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    public void add(Container child) {
        children.add(child);
    }

    public List getChildren() {
        // Returns the live list, not a copy, so changes made through it change this container.
        return children;
    }

    public Element toElement() {
        Element e = DocumentHelper.createElement(tag);
        for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            e.addAttribute(name, (String) attributes.get(name));
        }
        for (int i = 0; i < children.size(); i++)
            e.add(((Container) children.get(i)).toElement());
        return e;
    }
}
