/*
 * Tree model rooted at a DbRootNode for the given mode and session; it loads the root's children
 * at once because the root is a leaf and so never gets the placeholder that would allow lazy
 * expansion.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.sollatec.swing.ErrorHandler;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

public class DbTreeModel extends DefaultTreeModel{
	

    /**
     * 创建新的树模型
     * @param mode 模式
     * @param dbSess 数据库会话对象
     */
	public DbTreeModel(int mode, DbSession dbSess){ 
		super(new DbTreeNode(new DbRootNode(mode, dbSess))); 

		DbTreeNode rootTreeNode = ((DbTreeNode)this.getRoot()); 
		try {
			rootTreeNode.loadChildren();
		} catch (HgException e) {
			ErrorHandler.showError(e); 
		} 
	}
}
