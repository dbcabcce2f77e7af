/*
 * Paints a cell as a resizable element with a black inset frame and resize handles on top, and
 * returns the cell's row set for a given SQL connection.
 */
package com.app.doc;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.sql.SqlConnection;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class ShapeFrameView extends ResizableElement {
	public TableCanvas table;
	
	public ShapeFrameView(DocBuilder builder, Cell cell) {
		super(builder,cell);
	}
	
	@Override
	protected void paintContent(Graphics gr){
		Graphics2D g2d=(Graphics2D)gr;
		// The frame is inset by the page height in pixels on each side, and the minus one keeps
		// the right and bottom strokes inside the view.
		Rectangle r=new Rectangle(
			app.getPageHeightPx(),app.getPageHeightPx(),
			this.getWidth()-app.getPageHeightPx()*2-1,
			this.getHeight()-app.getPageHeightPx()*2-1);
		// The cell paints as any element view does: its model's fill and border, then the rows being edited.
		super.paintContent(gr);
    g2d.setColor(Color.BLACK);
    g2d.draw(r);
		drawHandles(g2d);
	}

	public RowSet query(SqlConnection connection) throws HgException {
		return ((Cell)model).getRowSet(connection);
	}

	@Override
	protected void updateCursor(MouseEvent ev) {
		super.updateCursor(ev);
	}
	
}
