/*
 * Drag-and-drop support for an XML tree that sits inside an XmlDataPanel. createTransferable turns
 * the selected element and attribute nodes into template expressions of the panel's chosen drag
 * type and, when the panel is editable, also into an XML copy of the selection. importData inserts
 * such XML under the selected drop node, and exportDone removes the originals after a move.
 * selectedNodes and parentNodes carry the dragged nodes from createTransferable through
 * insertElements to exportDone, and insertElements clears entries dropped onto themselves or their
 * own subtree so that those are not removed.
 */
package com.app.doc;

import com.sollatec.swing.ListTransferable;
import com.hg.swing.xml.AttributeNode;
import com.hg.swing.xml.XmlElementHolder;
import com.hg.swing.xml.XmlNode;
import com.hg.swing.xml.XmlTree;
import com.hg.util.StringUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TreeNodeTransferHandler extends TransferHandler {

	/**
	 * Set only when dragging from an editable panel. insertElements nulls single entries and
	 * exportDone clears the whole array.
	 */
	private XmlNode[] selectedNodes;
	/**
	 * Parent of the dragged node at the same index, reloaded after a move removes that node.
	 */
	private XmlNode[] parentNodes;

	/**
	 * canImport compares flavors by identity, so only this exact instance is accepted.
	 */
	public static final DataFlavor ELEMENT_FLAVOR = new DataFlavor(elementClass(), "dom4jElement");

	// the tree sits five containers deep inside its data panel
    private XmlDataPanel getOwner(XmlTree comp){
		return (XmlDataPanel)comp.getParent().getParent().getParent().getParent().getParent();
	}

	@Override
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
		// Drops into a read-only panel are refused.
		if (!getOwner((XmlTree)c).isEditable()) {
			return false;
		}
		for (int i=0; i< flavors.length;++i) {
			if (flavors[i] == ELEMENT_FLAVOR) {
				return true;
			}
		}
		return false;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
    	if (c instanceof XmlTree) {
			XmlTree ltree = (XmlTree)c;
			XmlDataPanel panel = getOwner(ltree);
			TreePath[] paths = ltree.getSelectionPaths();
			if (paths != null) {
				String type = panel.getSelectedDragType();
				String[] exprs = new String[paths.length];
				String label = null;
				StringBuffer strb = new StringBuffer();
				for (int i=0;i < paths.length; ++i) {
					Object unode = ((XmlNode)paths[i].getLastPathComponent()).getUserObject();
					String path;
					if (unode instanceof XmlElementHolder) {
						path = ((XmlElementHolder)unode).element.getUniquePath();
					}
					else {
						path = ((AttributeNode)unode).attribute.getUniquePath();
					}
					// Strips the root step, e.g. "/xdata/row[2]/name" becomes "row[2]/name"; a
					// bare "/row" root becomes "/xdata/row".
					if (path.indexOf("/",1) > 0) {
						path = path.substring(path.indexOf("/",1)+1);
					}
					else if (path.equals("/row")) {
						path = "/xdata/row";
					}
					if (type.equals("list")) {
						// Only the last [n] index is cut, e.g. "row[2]/item[3]" becomes
						// "row[2]/item", so the expression covers all siblings.
						if (path.indexOf("[") > 0) {
							path = path.substring(0,path.lastIndexOf("["))+path.substring(path.lastIndexOf("]")+1);
						}
						exprs[i] = new StringBuffer("from xs(").append(StringUtil.quote(path)).append(")").toString();
					}
					else if (type.equals("guide")) {
						if (path.indexOf("[") > 0) {
							path = path.substring(0,path.lastIndexOf("["))+path.substring(path.lastIndexOf("]")+1);
						}
						exprs[i] = new StringBuffer("guide:").append(path).toString();
					}
					else if (type.equals("txt")) {
						exprs[i] = new StringBuffer("{%xv(").append(StringUtil.quote(path)).append(")%}").toString(); 
					}
					else if (type.equals("stxt")) {
						exprs[i] = new StringBuffer("stxt:{%xv(").append(StringUtil.quote(path)).append(")%}").toString(); 
					}
					else if (type.equals("dic")) {
						exprs[i] = new StringBuffer("dic:{%xv(").append(StringUtil.quote(path)).append(")%}").toString();
					}
					else if (type.equals("img")) {
						// For an img element under body, the expression points at its src
						// attribute.
						if (path.endsWith("img") && path.startsWith("body")) {
							path += "/@src";
						}
						exprs[i] = new StringBuffer("img:{%xv(").append(StringUtil.quote(path)).append(")%}").toString();
					}
					else if (type.equals("barcode")) {
						exprs[i] = new StringBuffer("barcode:{%xv(").append(StringUtil.quote(path)).append(")%}").toString();
					}
					else if (type.equals("input")) {
						if (unode instanceof XmlElementHolder) {
							exprs[i] = ((XmlElementHolder)unode).element.getName();
						}
						else {
							exprs[i] = ((AttributeNode)unode).attribute.getName();
						}
						exprs[i] = new StringBuffer("input:").append(exprs[i]).toString();
					}
					else if (type.equals("name")) {
						if (unode instanceof XmlElementHolder) {
							exprs[i] = ((XmlElementHolder)unode).element.getName();
						}
						else {
							exprs[i] = ((AttributeNode)unode).attribute.getName();
						}
					}
					else if (type.equals("ml")) {
						exprs[i] = new StringBuffer("{%xv(").append(StringUtil.quote(path)).append(",'',true)%}").toString();
					}
					else if (type.equals("ext")) {
						exprs[i] = new StringBuffer("ext:{%xv(").append(StringUtil.quote(path)).append(")%}").toString();
					}
					else {
						// Any other type is used as a function name over xs(path). count gets no
						// second argument; max and min wrap xv() in double() when the dragged
						// node's text parses as a number; and types containing "link" get an extra
						// ',' argument.
						if (path.indexOf("[") > 0) {
							path = path.substring(0,path.lastIndexOf("["))+path.substring(path.lastIndexOf("]")+1);
						}
						boolean isnum = false;
						if (type.equals("max") || type.equals("min")) {
							String val;
							if (unode instanceof XmlElementHolder) {
								val = ((XmlElementHolder)unode).element.getText();
							}
							else {
								val = ((AttributeNode)unode).attribute.getText();
							}
							try {
								Double.parseDouble(val);
								isnum = true;
							}
							catch(Exception ex) {}
						}
						exprs[i] = new StringBuffer("{%").append(type).append("(xs(").append(StringUtil.quote(path)).append(")")
							.append(type.equals("count") ? "": new StringBuffer(",").append(isnum ? "double(" : "").append("xv()").append(isnum ? ")": "").toString())
							.append(type.indexOf("link") >= 0 ? ",','" : "")
							.append(")%}").toString();
					}
					if (i > 0) {
						strb.append("\n");
					}
					// The text flavor joins expressions with newlines and, for these types, drops
					// everything up to the first colon, e.g. "guide:row/x" becomes "row/x".
					if (type.equals("guide") || type.equals("stxt") || type.equals("img") || type.equals("barcode") || type.equals("input")) {
						strb.append(exprs[i].substring(exprs[i].indexOf(":")+1));
					}
					else {
						strb.append(exprs[i]);
					}
				}
				// A read-only panel offers only the expression and text flavors and remembers
				// nothing, so exportDone removes nothing.
				if (!panel.isEditable()) {
					selectedNodes = null;
					return new ListTransferable(
						new Object[] {exprs, strb.toString()},
						new DataFlavor[] {DataFlavors.xdataFlavor, DataFlavor.stringFlavor });
				}
				selectedNodes = new XmlNode[paths.length];
				parentNodes = new XmlNode[paths.length];
				StringBuffer elsb = new StringBuffer();
				for (int i=0;i < paths.length; ++i) {
					selectedNodes[i] = (XmlNode)paths[i].getLastPathComponent();
					parentNodes[i] = (XmlNode)selectedNodes[i].getParent();
					Object unode = selectedNodes[i].getUserObject();
					if (unode instanceof XmlElementHolder) {
						elsb.append(((XmlElementHolder)unode).element.asXML());
					}
				}
				// Attribute nodes become attributes of a wrapper <xml> element, and element nodes
				// are serialized after it as children.
				Element root = DocumentHelper.createElement("xml");
				for (int i=0;i < paths.length; ++i) {
					Object unode = selectedNodes[i].getUserObject();
					if (unode instanceof AttributeNode) {
						Attribute attr = ((AttributeNode)unode).attribute;
						root.addAttribute(attr.getName(), attr.getText());
					}
				}
				String xml = root.asXML();
				if (elsb.length() > 0) {
					// turn the empty "<xml .../>" into an open tag and append the element children
					elsb.append("</xml>");
					// Cutting two characters removes the trailing "/>" of the empty wrapper, e.g.
					// <xml a="1"/> becomes <xml a="1">.
					xml = xml.substring(0,xml.length()-2) + ">" + elsb.toString(); 
				}
				return new ListTransferable(
					new Object[] {exprs, strb.toString(), xml},
					new DataFlavor[] {DataFlavors.xdataFlavor, DataFlavor.stringFlavor, ELEMENT_FLAVOR});
			}
		}
		return null;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Moves are completed by exportDone once the drop finishes.
        return COPY_OR_MOVE;
    }

    @Override
    public boolean importData(JComponent c, Transferable t) {
    	XmlTree ltree = (XmlTree)c;
		if (!getOwner(ltree).isEditable()) {
			return false;
		}
		TreePath path = ltree.getSelectionPath();
		if (path != null) {
			DataFlavor[] flavors = t.getTransferDataFlavors();
	        for (int i = 0;i < flavors.length; ++i) {
	            try {
					if (flavors[i] == ELEMENT_FLAVOR) {
						// Only the ELEMENT_FLAVOR payload is imported, into the node currently
						// selected in the target tree. A transfer or parse failure returns false.
						insertElements(ltree, path, parseXml((String)t.getTransferData(flavors[i])).getRootElement(), false);
						return true;
					}
	            } catch (Exception ex) {
	            	return false;
	            }
	        }
		}
        return false;
    }

	// parses transferred XML without allowing a DOCTYPE, so no external entities are resolved
	private static Document parseXml(String text) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return reader.read(new StringReader(text));
	}
	
	private void insertElements(XmlTree tree, TreePath path, Element src, boolean eleitem) {
		XmlNode node = (XmlNode)path.getLastPathComponent();
		Object unode = node.getUserObject();
		Element target;
		if (unode instanceof XmlElementHolder) {
			target = ((XmlElementHolder)unode).element;
		}
		else {
			// When an attribute is the drop target, its parent element, the second-to-last path
			// component, receives the content instead.
			node = (XmlNode)path.getPathComponent(path.getPathCount()-2);	
			target = ((XmlElementHolder)node.getUserObject()).element;
		}
		if (!eleitem) {
			// The wrapper's children and attributes are detached with setParent(null) before being
			// added to the target; with eleitem true, the wrapper itself is added instead.
			for (Iterator iter = src.elementIterator();iter.hasNext();){
				Element ele = (Element)iter.next();
				ele.setParent(null);
				target.add(ele);
			}
			for (Iterator iter = src.attributeIterator();iter.hasNext();){
				Attribute attr = (Attribute)iter.next();
				attr.setParent(null);
				target.add(attr);
			}
		}
		else {
			target.add(src);
		}
		
		// a node dropped onto itself or one of its descendants must not be removed afterwards
		Object[] tpath = path.getPath();
		if (selectedNodes != null) {
			for (int i=0;i<selectedNodes.length;++i) {
				TreeNode[] sel = selectedNodes[i].getPath();
				// Path nodes are compared by identity. A drop path shorter than the dragged node's
				// path cannot lie inside its subtree, so it is skipped.
				if (tpath.length < sel.length) {
					continue;
				}
				boolean skip = true;
				for (int j=0;j < sel.length; ++j) {
					if (tpath[j] != sel[j]) {
						skip = false;
						break;
					}
				}
				if (skip) {
					selectedNodes[i] = null;
				}
			}
		}
		try {
			// Only the target node's children are reloaded. A failure is ignored and the tree is
			// redrawn anyway.
			node.loadChildren();
		}catch(Exception ex) {}
		tree.updateUI();
	}

    @Override
    protected void exportDone(JComponent c, Transferable t, int action) {
    	// Originals are deleted only after a move from an editable panel that has remembered
    	// nodes.
    	if (action != MOVE) {
    		return;
    	}
    	XmlTree tree = (XmlTree)c;
		if (!getOwner(tree).isEditable()) {
			return;
		}
		if (selectedNodes == null) {
			return;
		}
		HashSet sets = new HashSet();
		for (int i=0;i < selectedNodes.length; ++i) {
			if (selectedNodes[i] != null) {
				Object oNode = selectedNodes[i].getUserObject();
				if (oNode instanceof XmlElementHolder) {
					Element node = ((XmlElementHolder)oNode).element;
					if (node.getParent() != null) {
						node.getParent().remove(node);
					}
				}
				else {
					Attribute attr = ((AttributeNode)oNode).attribute;
					attr.getParent().remove(attr);
				}
				// A set is used so that a parent shared by several dragged nodes is reloaded only
				// once.
				sets.add(parentNodes[i]);
			}
		}
		for (Iterator iter = sets.iterator();iter.hasNext();) {
			try {
				((XmlNode)iter.next()).loadChildren();
			}
			catch(Exception ex) {}
		}
		tree.updateUI();
		// Cleared so a later drag end cannot remove these nodes a second time.
		selectedNodes = null;
    }

	
	static Class elementClass;

	/**
	 * Looks up and caches the dom4j Element class on first use, for building ELEMENT_FLAVOR; if
	 * the class is missing, this throws NoClassDefFoundError.
	 */
	static private Class elementClass(){
		if (elementClass == null) {                  
			try{                                     
				elementClass = Class.forName("org.dom4j.Element");              
			}catch(ClassNotFoundException cnfe){     
				throw new NoClassDefFoundError(cnfe.getMessage()); 
			}                                        
		}
		return elementClass;
	}

}
