/*
 * One laid-out line of an ItemBlock: an optional mark box followed by items, each a FlowItem or a
 * ResizableElement. paintAt draws them left to right from margin plus indent, advancing x by each
 * item's width. caretBounds sums the same widths to place the caret, and splitAt moves trailing
 * items out so they can form a new row.
 */
package com.app.doc;

import com.sollatec.swing.Resource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;

public class Row2 {
	
	public int width = 0;
	
	public int y = 0;
	
	public int height = 20;
	
	public ItemBlock block;

	private Box mark = null;

	/**
	 * Anything that is not a FlowItem is cast to ResizableElement by paintAt and caretBounds.
	 */
	public ArrayList items = new ArrayList();

	//为true时在行尾绘制回车图标
	public static boolean showEnterMark = false;
	
	public boolean lineEnd = false;

	/** the position of the row in its canvas' row list (set by the canvas layout) */
	public int index = 0;

	/** false for a row that must not start a new page (the first row of a canvas) */
	public boolean breakable = true;

	public int indent = 0;

	private Image enterIcon = null;
	
	public Row2(ItemBlock block) {
		this.block = block;
	}

	public Row2(ItemBlock block,ArrayList items, int height) {
		this.block = block;
		this.items = items;
		this.height = height;
	}
	
	public void paint(Graphics g2, int margin, boolean selected) {
	    paintAt(g2, margin, y, selected);
	}
    
	public void paintAt(Graphics g2, int margin, int y, boolean selected) {
		if (block.style.fillColor!=null) {
			g2.setColor(block.style.fillColor);
			g2.fillRect(block.canvas.scaleToPx(block.getWidth())+margin, y, block.blockWidth, height);
		}
		
		int innerX = margin + indent;
		
		int paddingX = block.canvas.scaleToPx(block.style.padding);
		
		// The mark is aligned within the row: in a 20 px row, a 12 px mark is offset 8 for
		// "bottom" and 4 for "center". It is painted through a clipped graphics scaled by the
		// zoom, so its content uses unscaled units.
		if (mark!=null) {
			int dy = 0;
			if (mark.align!=null) {
				if (mark.align.equals("bottom"))
					dy = height - block.canvas.scaleToPx(mark.height);
				else if (mark.align.equals("center"))
					dy = (height - block.canvas.scaleToPx(mark.height))/2;
			}
			Graphics2D g2d = (Graphics2D)g2.create(innerX,y+dy,
					block.canvas.scaleToPx(mark.width), block.canvas.scaleToPx(mark.height));
			g2d.scale(block.canvas.getZoom(), block.canvas.getZoom());
			mark.paintContent(g2d);
			innerX+=markWidth();
		}
		
		for (int i=0; i< items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof FlowItem) {
				((FlowItem)item).paintFlow((Graphics2D)g2, innerX,y,height,
						block.style.mode==0 && items.size()>1 ? paddingX : 0);
				innerX+=((FlowItem)item).getWidth2();
			}
			else {
				ResizableElement img = (ResizableElement)item;
				
				// With no align the element sits on the row bottom. "top" sets dy to height -
				// padding - h, which puts its top at y + itemMargin + padding; "center" halves
				// that offset.
				int dy=0;
				if (img.model.align!=null) {
					if (img.model.align.equals("top")) 
						dy = height - paddingX - img.getHeight();
					else if (img.model.align.equals("center"))
						dy = (height -paddingX - img.getHeight())/2;
				}

				// The element's bounds include the item margin on each side, so x advances by its
				// width minus twice the margin.
				img.setBounds(innerX-block.canvas.getItemMargin(),y+block.canvas.getItemMargin()+height-img.getHeight()-dy,img.getWidth(), img.getHeight());
				if (img instanceof ShapeItem) {
					ShapeRenderer sr = (ShapeRenderer) ((ShapeItem)img).model;
					sr.paintBackdrop((Graphics2D)g2, innerX, y+block.canvas.getItemMargin()*2+height-img.getHeight()-dy-block.canvas.scaleToPx(sr.strokeWidth /2.0));
				}
				Graphics g3 = g2.create(innerX-block.canvas.getItemMargin(),y+block.canvas.getItemMargin()+height-img.getHeight()-dy,img.getWidth(), img.getHeight());
				img.print(g3);
				innerX+=((ResizableElement)item).getWidth()-block.canvas.getItemMargin()*2;
			}
		}
		
		if (selected) { //竖线
			Graphics2D g2d = (Graphics2D)g2;
			g2d.setStroke(new BasicStroke(1));
			g2d.setColor(Color.BLACK);
			g2d.drawLine(innerX, y, innerX, y+height);
		}

		if (showEnterMark && lineEnd) {
			if (enterIcon==null)
				enterIcon = Resource.getIcon("enter").getImage();
			((Graphics2D)g2).drawImage(enterIcon, innerX, y+height-block.canvas.scaleToPx(enterIcon.getHeight(null)), 
					block.canvas.scaleToPx(enterIcon.getWidth(null)), block.canvas.scaleToPx(enterIcon.getHeight(null)), null);
		}
	}

	/**
	 * Returns the row from index on and drops the items it carries from this row. A flow item is
	 * split at space; any other item is carried only when space is 0.
	 */
	public ArrayList splitAt(int index, int space) {
		ArrayList list = new ArrayList();
		// For items [A, B, C] split at 1 with a flow item B, the result is [B.splitAt(space), C]
		// and the row keeps [A, B]. A non-flow B moves too only when space is 0, giving [B, C] and
		// leaving [A].
		Object obj = items.get(index);
		if (obj instanceof FlowItem)
			list.add(((FlowItem)obj).splitAt(space));
		else if (space==0) list.add(items.get(index));
		for (int i = index+1; i< items.size();i++)
			list.add(items.get(i));
		for (int i = index+1; i< items.size(); )
			items.remove(i);
		if (space==0 && !(obj instanceof FlowItem))
			items.remove(index);
		return list;
	}

	/**
	 * x starts after indent and mark and adds the widths of the earlier items. It then adds
	 * measureRange(0, pos2) for a flow item, or an element's full width so the caret falls after
	 * it. The result is relative to the paint margin.
	 */
	public Rectangle caretBounds(int index, int pos2) {
		int rx = indent + markWidth();
		for (int i=0;i<index;i++) {
			Object item = items.get(i);
			if (item instanceof FlowItem)
				rx+=((FlowItem)item).getWidth2();
			else rx+=((ResizableElement)item).getWidth()-block.canvas.getItemMargin()*2;
		}
		Object item = items.get(index);
		if (item instanceof FlowItem)
			rx+=((FlowItem)item).measureRange(0, pos2);
		else
			rx+=((ResizableElement)item).getWidth()-block.canvas.getItemMargin()*2;
		return new Rectangle(rx, y, 1, height); //1 表示竖线宽度
	}

	/** Where the text starts right of the row's indent: the width of the mark, in pixels. */
	public int getTextOffset() {
		return markWidth();
	}

	public int markWidth() {
		if (mark!=null) {
			return block.canvas.scaleToPx(mark.width);
		} else
			return 0;
	}

	public void setMark(Box mark2) {
		mark = mark2;
	}
    
}
