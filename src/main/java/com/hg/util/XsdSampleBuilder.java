/*
 * Builds a sample XML document from an XML Schema held as a dom4j tree, in two passes. First,
 * convertSchemaChildren flattens the schema into an intermediate tree. There, named declarations
 * become elements of that name, attributes carry their fixed or default value, and references
 * become ref placeholder elements. Second, expandElement copies the first top-level node of that
 * tree into the result. It replaces each placeholder with the content of the node it names, found
 * by name anywhere in the intermediate tree. The expanding list is shared by the whole recursion
 * of one conversion.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XML SCHEMA定义转换XML示例
 */
@SuppressWarnings("unchecked")
public class XsdSampleBuilder
{
private Document document;

/**
 * A stack of intermediate nodes currently under expansion. Each push is paired with a pop in a
 * finally block, so the list is empty again once convert returns.
 */
private List expanding=new ArrayList();

public XsdSampleBuilder(Document document)
{
    this.document=document;
}

/**
 * 转换XML
 * 
 * @return
 * @throws CloneNotSupportedException
 */
public Document convert() throws CloneNotSupportedException
{
    Document target=DocumentHelper.createDocument();
    Element base=document.getRootElement();
    // The intermediate root collects every top-level declaration, so named types and groups can be
    // looked up by name during expansion.
    Element tmpEl=DocumentHelper.createElement("tmpRoot");
    convertSchemaChildren(tmpEl,base);
    List children=tmpEl.elements();
    // Only the first top-level declaration becomes the sample root. A schema with no usable
    // declarations yields a document without a root element.
    if(children.size()>0)
    {
        Document tmpDoc=DocumentHelper.createDocument();
        // The intermediate root is placed in a document so that the //name XPath lookups in
        // expandElement have a whole tree to search.
        tmpDoc.add(tmpEl);
        Element pNode=target.addElement(((Element)children.get(0)).getName());
        expandElement(tmpDoc,(Element)children.get(0),pNode);
    }
    return target;
}

private void expandElement(Document document,Element src,Element target) throws CloneNotSupportedException
{
    Iterator it=src.attributeIterator();
    while(it.hasNext())
    {
        // Attributes are cloned because a dom4j attribute can be attached to only one element.
        target.add((Attribute)((Attribute)it.next()).clone());
    }
    it=src.elementIterator();
    while(it.hasNext())
    {
        Element pNode=(Element)it.next();
        if(pNode.getName().equals("ref"))
        {
            try
            {
                // The lookup returns the first node with that name in document order, whether it
                // came from an element, type or group declaration.
                Element refNode=(Element)document.selectSingleNode("//"+pNode.attributeValue("ref"));
                if(refNode!=null)
                {
                    Element refTarget=target;
                    // Element refs get a new child named after the referenced element. Type, group
                    // and attribute-group refs merge their content directly into the current
                    // element.
                    if(pNode.attributeValue("type").equals("element"))
                    {
                        refTarget=target.addElement(pNode.attributeValue("ref"));
                    }
                    //循环引用检测
                    boolean j=true;
                    // Expansion stops if an ancestor already has the referenced name, or the referenced
                    // node is already being expanded, which ends self-referencing types. The name
                    // match is by name only, so an unrelated ancestor
                    // with the same name also stops it.
                    Element pParent=refTarget.getParent();
                    while(pParent!=null)
                    {
                        if(pParent.getName().equals(refNode.getName()))
                        {
                            j=false;
                            break;
                        }
                        pParent=pParent.getParent();
                    }
                    if(j&&!expanding.contains(refNode))
                    {
                        expanding.add(refNode);
                        try
                        {
                            expandElement(document,refNode,refTarget);
                        }
                        finally
                        {
                            expanding.remove(expanding.size()-1);
                        }
                    }
                }
            }
            catch(Exception exp)
            {
                // A failing reference is reported and skipped; the remaining children are still
                // expanded.
                exp.printStackTrace();
            }
        }
        else
        {
            // Ordinary nodes are copied with the same name and expanded recursively.
            expandElement(document,pNode,target.addElement(pNode.getName()));
        }
    }
}

private Element convertSchemaChildren(Element target,Element src)
{
    Iterator children=src.elementIterator();
    while(children.hasNext())
    {
        Element child=(Element)children.next();
        // For example, an element order of type OrderType becomes an order node holding a ref
        // placeholder (ref OrderType, kind type). The complexType OrderType with an element id
        // becomes an OrderType node holding id. Expansion then produces order with a child id.
        if(child.getName().equals("element"))
        {
            if(child.attributeValue("name")!=null)
            {
                Element pNode=target.addElement(child.attributeValue("name"));
                // Fixed wins over default. With neither, the element gets no text.
                String attrValue=getFixedOrDefault(child,null);
                if(attrValue!=null)
                {
                    pNode.setText(attrValue);
                }
                convertSchemaChildren(pNode,child);
                if(child.attributeValue("type")!=null)
                {
                    String sType=child.attributeValue("type");
                    // Types with an xs: or xsd: prefix count as built-in and get no placeholder.
                    // Any other prefix, or none, is resolved by name during expansion.
                    if(!(sType.startsWith("xs:")||sType.startsWith("xsd:")))
                    {
                        Element refNode=pNode.addElement("ref");
                        refNode.addAttribute("ref",child.attributeValue("type"));
                        refNode.addAttribute("type","type");
                    }
                }
            }
            else if(child.attributeValue("ref")!=null)
            {
                Element refNode=target.addElement("ref");
                refNode.addAttribute("ref",child.attributeValue("ref"));
                refNode.addAttribute("type","element");
            }
        }
        else if(child.getName().equals("attribute")&&child.attributeValue("name")!=null)
        {
            if(target!=null)
            {
                // Every declared attribute appears in the sample, left empty when it has no fixed
                // or default value.
                target.addAttribute(child.attributeValue("name"),getFixedOrDefault(child,""));
            }
        }
        else if(child.getName().equals("group"))
        {
            if(child.attributeValue("name")!=null)
            {
                Element pNode=target.addElement(child.attributeValue("name"));
                convertSchemaChildren(pNode,child);
            }
            else if(child.attributeValue("ref")!=null)
            {
                Element refNode=target.addElement("ref");
                refNode.addAttribute("ref",child.attributeValue("ref"));
                refNode.addAttribute("type","group");
            }
            else
            {
                convertSchemaChildren(target,child);
            }
        }
        else if(child.getName().equals("complexType"))
        {
            if(child.attributeValue("name")!=null)
            {
                Element pNode=target.addElement(child.attributeValue("name"));
                convertSchemaChildren(pNode,child);
            }
            else if(child.attributeValue("ref")!=null)
            {
                Element refNode=target.addElement("ref");
                refNode.addAttribute("ref",child.attributeValue("ref"));
                refNode.addAttribute("type","complexType");
            }
            else
            {
                convertSchemaChildren(target,child);
            }
        }
        else if(child.getName().equals("attributeGroup"))
        {
            if(child.attributeValue("name")!=null)
            {
                Element agNode=target.addElement(child.attributeValue("name"));
                convertSchemaChildren(agNode,child);
            }
            else if(child.attributeValue("ref")!=null)
            {
                Element refNode=target.addElement("ref");
                refNode.addAttribute("ref",child.attributeValue("ref"));
                refNode.addAttribute("type","attributeGroup");
            }
            else
            {
                convertSchemaChildren(target,child);
            }
        }
        else
        {
            // Other schema nodes, such as sequences, choices and annotations, add no level of
            // their own; their children go straight into the current target. Anonymous groups and
            // types above are handled the same way.
            convertSchemaChildren(target,child);
        }
    }
    return target;
}

/**
 * Returns fixed, else default, else def. Elements pass null and attributes pass an empty string.
 */
private String getFixedOrDefault(Element e,String def)
{
    String retVal=e.attributeValue("fixed");
    if(retVal==null)
        retVal=e.attributeValue("default");
    return retVal==null?def:retVal;
}

}
