/*
 * Swing tree showing a DocBuilder's structure through LazyNode wrappers, loading each node's
 * children just before it expands. Nodes can be dragged out through NodeTransferHandler. A right
 * click opens a popup with copy and refresh actions. A double click moves canvas focus to the
 * field a node stands for. NavigatorPanel creates the tree, drives its selection and search, and
 * triggers refresh.
 */
package com.hg.doc.tree2;

import com.app.doc.DocBuilder;
import com.app.doc.DocCanvas;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Resource;
import com.hg.util.HgException;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

public class DocTree extends JTree {
	
	private JPopupMenu popupMenu;

	protected NavigatorPanel owner;
	/**
	 * The document whose focus handleDoubleClick changes; NavigatorPanel also reads it for its
	 * locate button.
	 */
	public DocBuilder document;
	
	public DocTree(DocBuilder owner, NavigatorPanel panel) {
		super(new DocTreeModel(owner));
		
		setDragEnabled(true);
		setTransferHandler(new NodeTransferHandler(panel));
		this.document = owner;
		this.owner = panel;
		
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				// Each expandable node is a LazyNode; a load error is shown rather than vetoed, so
				// the node still expands, possibly with no children, and stays unloaded so the
				// next expansion retries.
				LazyNode parent = ((LazyNode)event.getPath().getLastPathComponent());
				try {
					parent.ensureLoaded();
				} catch (Exception e) {
					ErrorHandler.showError(e);
				}
			}
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			}
		});
		
		popupMenu = new JPopupMenu();
		popupMenu.add(new CopyAction(this, "复制", Resource.getIcon("copy"), this));
		popupMenu.add(new RefreshAction(this, "刷新", Resource.getIcon("refresh"), this));
		addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}
			@Override
			public void mousePressed(MouseEvent e) {
			}
			@Override
			public void mouseExited(MouseEvent e) {
			}
			@Override
			public void mouseEntered(MouseEvent e) {
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a single right click opens the popup at the click point; a double click
				// with any button goes to handleDoubleClick.
				if(e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) {
					showPopup(e.getX(), e.getY());
				} else if(e.getClickCount() == 2) {
					handleDoubleClick(e);
				}
			}
		});
	}
	
	/**
	 * Only nodes whose user object is a FieldNode react. Their field becomes the focused item, is
	 * marked selected and gets keyboard focus. The previously focused item is then repainted.
	 */
	protected void handleDoubleClick(MouseEvent event) {
		if(getSelectionPath() != null){
			Object ue = ((LazyNode)this.getLastSelectedPathComponent()).getUserObject();
			if(ue instanceof FieldNode){
				DocCanvas pf = document.getFocusedItem();
				document.setFocusedItem((DocCanvas) ((FieldNode)ue).field);
				((FieldNode)ue).field.selected = true;
				((FieldNode)ue).field.requestFocus();
				pf.repaint();
			}
		}
	}
	
	/**
	 * Rebuilds the selected node's children from the document, selecting row 0 first when nothing
	 * is selected. reload edits the nodes directly without model events, so updateUI is what makes
	 * the tree redraw them.
	 */
	protected void refresh() {
		try {
			if(getSelectionPath() == null)
				this.setSelectionRow(0);
			((LazyNode)this.getSelectionPath().getLastPathComponent()).reload();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
		updateUI();
	}

	protected void showPopup(int x, int y) {
		popupMenu.show(this, x, y);
	}

}
