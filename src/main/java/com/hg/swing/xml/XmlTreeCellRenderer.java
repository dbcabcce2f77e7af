/*
 * Tree renderer that keeps the default label and colours but picks the icon by node kind.
 */
package com.hg.swing.xml;

import com.sollatec.swing.Resource;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class XmlTreeCellRenderer extends DefaultTreeCellRenderer{
	public XmlTreeCellRenderer(){
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		DefaultTreeCellRenderer component = (DefaultTreeCellRenderer)
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// Expects every value to be a DefaultMutableTreeNode; elements get the xmlele icon,
		// attributes get xmlatt, and other nodes keep the default icon.
		Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
		if(userObject instanceof XmlElementHolder){
			component.setIcon(Resource.getIcon("xmlele"));
			// The same icon is also set as the disabled icon, so a disabled tree shows it too.
			component.setDisabledIcon(Resource.getIcon("xmlele"));
		} else if(userObject instanceof AttributeNode){
			component.setIcon(Resource.getIcon("xmlatt"));
			component.setDisabledIcon(Resource.getIcon("xmlatt"));
		}
		return component;
	}
}
