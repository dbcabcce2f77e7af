/*
 * Tree model rooted at a DirectoryNode2 for the session; the root's children are loaded right away
 * so the root shows content without an expansion event.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.sollatec.swing.ErrorHandler;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

public class RootTreeModel extends DefaultTreeModel{
	

    /**
     * 创建新的树模型
     * @param dbSess 数据库会话对象
     */
	public RootTreeModel(DbSession dbSess){ 
		super(new DbTreeNode(new DirectoryNode2("根目录", null, dbSess))); 

		DbTreeNode rootTreeNode = ((DbTreeNode)this.getRoot()); 
		try {
			rootTreeNode.loadChildren();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		} 
	}
}
