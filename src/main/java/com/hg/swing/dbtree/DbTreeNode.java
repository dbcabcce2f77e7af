/*
 * Swing tree node wrapping a DbNode. A non-leaf node starts with one empty placeholder child so
 * the tree draws it as expandable. On first load the placeholder is replaced by the DbNode's
 * children.
 */
package com.hg.swing.dbtree;

import com.hg.util.HgException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DbTreeNode extends DefaultMutableTreeNode { 
	private boolean loaded = false;
	
	public DbTreeNode(DbNode node){ 
		super(node);  
		
		if(!node.isLeaf()){
			add(new DefaultMutableTreeNode()); 
		}
	} 
	
	public boolean isLoaded() {
		return loaded;
	}

    /**
     * 未加载时加载子结点
     * @throws HgException
     */
	public void load() throws HgException{
		if(!loaded){
			loadChildren();
			loaded = true;
		}
	} 
	
	/**
	 * 加载子结点
	 * @throws HgException
	 */
	public void loadChildren() throws HgException{
		DbNode root = (DbNode)getUserObject();
		
		// Clearing first drops the placeholder and any earlier children, so repeated calls never
		// duplicate entries.
		this.removeAllChildren();
		ArrayList children = root.getChildren();
		
		for(int i = 0; i < children.size(); i++){
			this.add((MutableTreeNode)children.get(i)); 
		}
	} 

}
