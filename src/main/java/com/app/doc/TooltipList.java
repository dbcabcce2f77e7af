/*
 * A horizontally wrapping thumbnail list whose cells are drawn by a ThumbRenderer built from an
 * ImageSource. mouseMoved finds the visible cell under the pointer and sets the list's tooltip to
 * that element's toString. The drag and mouseDragged handlers do nothing.
 */
package com.app.doc;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JList;

public class TooltipList extends JList implements DragSourceListener, DragGestureListener, MouseMotionListener
{
	/**
	 * When false, mouseMoved leaves the tooltip text as it was.
	 */
	public boolean tooltipEnabled = true;
	public TooltipList(ImageSource source)
	{
		// Uses the detailed renderer by default.
		this(true,source);
	}
	public TooltipList(boolean detailed, ImageSource source)
	{
		super();
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a visible row count of -1 fits as many cells per row as the width
		// allows, and a fixed cell height of -1 takes each height from the renderer.
		setVisibleRowCount(-1);
		setFixedCellHeight(-1);
		setCellRenderer(new ThumbRenderer(detailed,source));
        addMouseMotionListener(this);
	}
	public void setDetailed(boolean b)
	{
		((ThumbRenderer)getCellRenderer()).setShowText(b);
	}
	/* (non-Javadoc)
	 * @see java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
	 */
	public void dragGestureRecognized(DragGestureEvent arg0)
	{
		
	}
	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent)
	 */
	public void dragDropEnd(DragSourceDropEvent dsde)
	{
		
	}
	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dragEnter(DragSourceDragEvent dsde)
	{
		
	}
	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
	 */
	public void dragExit(DragSourceEvent dse)
	{
		
	}
	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dragOver(DragSourceDragEvent dsde)
	{
		
	}
	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dropActionChanged(DragSourceDragEvent dsde)
	{
		
	}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e)
	{
		
	}
	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e)
	{
		if (tooltipEnabled)
		{
		    // Get index of item with mouse over it
			for (int i=getFirstVisibleIndex();i >= 0 && i <= getLastVisibleIndex();i++)
			{
			    // The i >= 0 test stops the loop when getFirstVisibleIndex returns -1 for an empty
			    // list; if no visible cell holds the pointer, the previous tooltip stays.
			    if(getCellBounds(i, i).contains(e.getX(), e.getY()))
			    {
			    	String temp = getModel().getElementAt(i).toString();
			        setToolTipText(temp);
			        return;
			    }
			}
		}
	}
}
