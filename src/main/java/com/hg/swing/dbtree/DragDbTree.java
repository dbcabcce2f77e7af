/*
 * JTree over a tree model, by default DbTreeModel in mode 2, that loads children lazily on
 * expansion, reloads the selected node from a right-click menu and acts as a drag source for table
 * and view nodes. A drag gesture packs the selected ObjectNode into a DragDataMap keyed by its
 * name, so a drop target receives the node itself. The DragSourceListener callbacks do nothing;
 * the tree only starts the drag.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.sollatec.swing.DragDataMap;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Resource;
import com.sollatec.swing.ToolbarAction;
import com.hg.util.HgException;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class DragDbTree extends JTree implements DragSourceListener, DragGestureListener {
	private JPopupMenu popupMenu;
	
	/**
	 * The platform's default drag source; the constructor registers this tree with it for copy or
	 * move gestures.
	 */
	DragSource dragSource = DragSource.getDefaultDragSource(); 

	/**
	 * 创建新的树
	 * @param dbSess 数据库会话对象
	 * @param model 结构模型
	 */
	public DragDbTree(DbSession dbSess, DefaultTreeModel model) {
		super(model);
				
		//加载子树
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				DbTreeNode node = (DbTreeNode)event.getPath().getLastPathComponent();
				try {
					// load fetches children only once; on failure the error is shown, loaded stays
					// false, and the next expansion tries again.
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
				if(e.getButton() == MouseEvent.BUTTON3){
					showPopup(e.getX(), e.getY());
				}		
			}
		});
		
		// Registers the tree as both the component and the gesture listener, so
		// dragGestureRecognized runs when a drag starts on it.
		dragSource.createDefaultDragGestureRecognizer( 
				this,  
				DnDConstants.ACTION_COPY_OR_MOVE, 
				this); 
	}
	
	/**
	 * 创建表树
	 * @param dbSess 数据库连接
	 */
	public DragDbTree(DbSession dbSess){
		// 模式 2: 模式结点下分表和视图两组
		this(dbSess, new DbTreeModel(2, dbSess));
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
	
	
	// DragGestureListener 实现
	
	public void dragGestureRecognized(DragGestureEvent dge) { 
		DragDataMap dragContent = new DragDataMap(); 
				
		// The dragged node is taken from the current selection rather than from the point under
		// the gesture.
		TreePath path = this.getSelectionPath();
		DbTreeNode selectedNode = (DbTreeNode)path.getLastPathComponent();
		DbNode obj = (DbNode) selectedNode.getUserObject();
		// Only ObjectNode entries and their subclasses start a drag; mode, schema and group nodes
		// are ignored.
		if(obj instanceof ObjectNode){
			ObjectNode node = (ObjectNode)obj;
			dragContent.put(node.name, node);
			dge.startDrag(DragSource.DefaultMoveDrop, dragContent, (DragSourceListener) this); 
		} 
	} 
	
	//DragSourceListener 实现
	public void dragDropEnd( 
			java.awt.dnd.DragSourceDropEvent dsde) { 
	} 
	public void dragEnter( 
			java.awt.dnd.DragSourceDragEvent dsde) { 
	} 
	public void dragOver( 
			java.awt.dnd.DragSourceDragEvent dsde) { 
	} 
	public void dropActionChanged( 
			java.awt.dnd.DragSourceDragEvent dsde) { 
	} 
	
	public void dragExit( 
			DragSourceEvent dsde){ 
	}
}
