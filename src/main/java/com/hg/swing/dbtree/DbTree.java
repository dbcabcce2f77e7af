/*
 * JTree over a DbTreeModel in mode 1 that loads each node's children lazily just before it expands
 * and offers a right-click menu whose single action reloads the selected node. Expansion calls
 * DbTreeNode.load, which fetches children only the first time. refresh calls loadChildren, which
 * always fetches again, and then redraws the tree.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Resource;
import com.sollatec.swing.ToolbarAction;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class DbTree extends JTree {
	private JPopupMenu popupMenu;

	/**
	 * 创建新的树
	 * @param dbSess 数据库会话对象
	 */
	public DbTree(DbSession dbSess) {
		// 模式 1: 模式结点下直接列出表
		super(new DbTreeModel(1, dbSess));

		// 加载子树
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				DbTreeNode node = (DbTreeNode)event.getPath().getLastPathComponent();
				try {
					// If getChildren fails after loadChildren has cleared the node, the error is
					// shown, the node expands empty and loaded stays false, so the next expansion
					// tries again.
					node.load();
				} catch (Exception e) {
					ErrorHandler.showError(e);
				} 
			} 

			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			} 
		});
		
		popupMenu = new JPopupMenu();
		popupMenu.add(new ToolbarAction("刷新", Resource.getIcon("refresh"), this){
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		
		addMouseListener(new MouseListener() {
			
			public void mouseReleased(MouseEvent e) {}
			
			public void mousePressed(MouseEvent e) {}
			
			public void mouseExited(MouseEvent e) {}
			
			public void mouseEntered(MouseEvent e) {}
			
			public void mouseClicked(MouseEvent e) {
				// Right click opens the refresh menu, which reloads the selected node; with
				// nothing selected it does nothing.
				if(e.getButton() == MouseEvent.BUTTON3){
					showPopup(e.getX(), e.getY());
				}		
			}
		});
	}
	
	/**
	 * 刷新树
	 */
	protected void refresh(){
		try {
			TreePath path = this.getSelectionPath();
			if(path == null){
				return;
			}
			((DbTreeNode)path.getLastPathComponent()).loadChildren();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
		// updateUI redraws the rows after the child list was changed in place, without model
		// events.
		updateUI();
	}
	
	/**
	 * 显示弹出菜单
	 * @param x 左上角x
	 * @param y 左上角y
	 */
	protected void showPopup(int x, int y){
		popupMenu.show(this, x, y); 
	}

}
