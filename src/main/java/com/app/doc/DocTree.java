/*
 * Shows a document bundle as a tree and lets the user reorder its parameter entries by dragging
 * them inside the tree, while also accepting element XML dropped from outside. setBundle fills the
 * model and expands the rows. dragGestureRecognized stores the selected parameters in draggedNodes
 * and starts a move drag carrying text and bundle XML. dragOver and drop use draggedNodes to tell
 * a drag from this tree apart from an outside one, and dragDropEnd and drop clear it. A drop from
 * this tree reorders currentBundle.defaults in place and then reloads the parent node.
 */
package com.app.doc;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.sollatec.swing.ListTransferable;

public class DocTree extends JTree implements DropTargetListener,DragSourceListener,DragGestureListener
{
	private DocBuilder document;
	private DocData currentBundle;
	/**
	 * Non-null only while a drag of parameter entries started by this tree is under way; null
	 * makes dragOver and drop treat the drag as coming from outside.
	 */
	private ParamItem[] draggedNodes;

	public DocTree(DocBuilder document_)
	{
		document = document_;
		setModel(new DocTreeModel());
		// Registering the tree as its own drop target sends dragOver and drop for this component
		// to the methods below.
		new DropTarget(this,this);
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY_OR_MOVE, this );
	}
	
	public void setBundle(DocData o)
	{
		currentBundle = o;
		((DocTreeModel)getModel()).populate(document,o);
		updateUI();
		
		// getRowCount is read again on each pass, so rows revealed by an expansion are expanded
		// later in the same loop.
		for (int i=0;i<getRowCount();i++)
		{
			expandRow(i);
		}
	}

	public void dragGestureRecognized(DragGestureEvent dge)
	{
		TreePath[] paths = getSelectionPaths();
		if (paths==null) return;
		draggedNodes = new ParamItem[paths.length];
		DocData clip = new DocData();
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<paths.length;i++)
		{
			TreeNode parent = ((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getParent();
			// A single selected node whose parent is not the "params" node cancels the whole drag.
			if (parent == null || !(parent instanceof DocNode) || !((DocNode)parent).key.equals("params"))
			{
				// only parameter entries can be dragged
				draggedNodes = null;
				return;
			}
			draggedNodes[i] = (ParamItem)((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getUserObject();
			clip.defaults.add(draggedNodes[i]);
			if (sb.length()>0)
				sb.append(",");
			sb.append(draggedNodes[i].key);
		}
		StringBuffer sb1 = new StringBuffer();
		for (int i=0;i<draggedNodes.length;i++)
		{
			// The text flavor joins the propExpr result of every key with no separator, while the
			// title joins the keys with commas, so keys a and b give the title "a,b".
			sb1.append(FileDialogs.propExpr(document, draggedNodes[i].key));
		}
		clip.attributes.put("title", sb.toString());
		// This tree is also passed as the drag source listener, so dragDropEnd clears draggedNodes
		// when the drag finishes.
		dge.startDrag(DragSource.DefaultMoveDrop,new ListTransferable(
				new Object[]{sb1.toString(),DocXml.toXml(clip)},new DataFlavor[]{
						DataFlavor.stringFlavor,
						DataFlavors.docTreeParamFlavor}),this);
	}

	public void dragEnter(DropTargetDragEvent dtde) {
		
	}

	public void dragOver(DropTargetDragEvent dtde) {
		// Drags from outside get no hover selection.
		if (draggedNodes==null)
			return;
		TreePath path = this.getPathForLocation((int)dtde.getLocation().getX(), (int)dtde.getLocation().getY());
		if (path==null) return;
		Object last = path.getLastPathComponent();
		if (last==null || !(last instanceof DefaultMutableTreeNode))
			return;
		if (!(((DefaultMutableTreeNode) last).getUserObject() instanceof ParamItem))
		{
			return;
		}
		ParamItem dest = (ParamItem)((DefaultMutableTreeNode)last)
				.getUserObject();
		// Hovering over one of the dragged entries leaves the selection alone; any other parameter
		// entry becomes the selection, and drop later uses that selection to find the node to
		// reload.
		for (int i=0;i<draggedNodes.length;i++)
		{
			if (dest==draggedNodes[i])
				return;
		}
		setSelectionPath(path);
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
		
	}

	public void dragExit(DropTargetEvent dte) {
		
	}

	public void dragEnter(DragSourceDragEvent dsde) {
		
	}

	public void dragOver(DragSourceDragEvent dsde) {
		
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
		
	}

	public void dragExit(DragSourceEvent dse) {
		
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		draggedNodes = null;
		
	}

	public void drop(DropTargetDropEvent dtde) {
		// With no drag from this tree, only the mRectXml flavor is handled: each XML string is
		// parsed into an element, and a LinkItem whose ExportRequest has a cached document shows
		// that document in the parameter panel.
		if (draggedNodes==null)
		{
			Transferable tr = dtde.getTransferable();
			DataFlavor[] flavors = tr.getTransferDataFlavors();
	        for (int i = 0; i < flavors.length; i++)
	        {
				DataFlavor flavor = flavors[i];
				if (flavor == DataFlavors.mRectXmlFlavor)
				{
					try
					{
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
						String[] o = (String[])tr.getTransferData(flavor);
						for (int ii=0;ii<o.length;ii++)
						{
							String str = o[ii];
							ResizableElement el = ResizableElement.createFor(document,ElementFactory.parse(document.getCurrentView().getDefaultDocument(), str));
							if (el instanceof LinkItem)
							{
								ExportRequest req = (ExportRequest)el.model;
								if (req.cachedDoc!=null)
								{
									document.paramPanel.setDocument(req.cachedDoc);
								}
							}
						}
					}
					catch (Exception ex)
					{
					}
					return;
				}
	        }
			return;
		}
		TreePath path = this.getPathForLocation((int)dtde.getLocation().getX(), (int)dtde.getLocation().getY());
		if (path!=null)
		{
			Object last = path.getLastPathComponent();
			if (last!=null && last instanceof DefaultMutableTreeNode
					&& ((DefaultMutableTreeNode) last).getUserObject() instanceof ParamItem)
			{
				ParamItem dest = (ParamItem)((DefaultMutableTreeNode)last)
						.getUserObject();
				for (int i=0;i<draggedNodes.length;i++)
				{
					if (dest==draggedNodes[i])
						return;
				}
				// Dragged entries are removed first and then reinserted before dest in selection
				// order; with [a,b,c,d], dragging d onto b gives [a,b,c], b is at index 1, and the
				// result is [a,d,b,c].
				ArrayList<ParamItem> list = currentBundle.defaults;
				for (int i=0;i<draggedNodes.length;i++)
				{
					list.remove(draggedNodes[i]);
				}
				int index = list.indexOf(dest);
				for (int i=0;i<draggedNodes.length;i++)
				{
					list.add(index+i,draggedNodes[i]);
				}
				dtde.getDropTargetContext().dropComplete(true);
				// Reloads the node that owns the selected entry so the tree shows the new order.
				try
				{
					((DocNode)getSelectionPath().getParentPath().getLastPathComponent()).load();
				}
				catch (Exception ex)
				{
					com.sollatec.swing.ErrorHandler.showError(ex);
				}
				this.updateUI();
			}
		}
		// Also cleared by dragDropEnd, so a later drag starts without stale entries.
		draggedNodes = null;
	}
}
