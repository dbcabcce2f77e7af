/*
 * Draws row numbers beside a table grid and turns mouse input into row selection or row resizing.
 * mouseMoved sets a resize cursor near a row boundary and records that row and its height in
 * resizeAnchor; a press stores pressPoint. A drag then either selects the rows between press and
 * pointer, scrolling the grid near its edges, or resizes from the anchored height plus the drag
 * distance. Rows are located by summing model row heights from the top.
 */
package com.app.doc;

import com.sollatec.swing.Icons;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

public class RowHeader extends JComponent implements MouseListener,
		MouseMotionListener {
	private DocumentWindow tablePanel;
	private Point pressPoint = new Point(0, 0);
	/**
	 * x is the row above the hovered boundary, y that row's height when the cursor was set.
	 */
	private Point resizeAnchor = new Point(0, 0);

	public RowHeader(DocumentWindow tablePanel) {
		this.tablePanel = tablePanel;
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * 60 units, converted to pixels by the builder's scale.
	 */
	public int getHeaderWidth() {
		return tablePanel.getBuilder().scaleToPx(60.0);
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		int height = 0;
		int i = 0;
		Rectangle v = getVisibleRect();
		g2.setFont(new Font("Dialog", Font.PLAIN, tablePanel.getBuilder()
				.scaleToPx(12.0)));
		// Rows are walked from 0 with no upper bound; the loop ends only when the summed height
		// passes the bottom of the visible rect.
		while (true) {
			Rectangle r = new Rectangle(0, height, getHeaderWidth(),
					tablePanel.model.getRowHeight(i));
			if (v.intersects(r)) {
				r.setSize(r.width - 1, r.height);
				g2.setColor(Color.LIGHT_GRAY);
				g2.draw(r);
				ColumnRuler.drawCenteredText(g2, r, String.valueOf(i + 1));
				if (tablePanel.model.isRowSelected(i)) {
					g2.setColor(Icons.getTranslucentSelectionBackground());
					g2.fill(r);
				}
			}
			height += r.height;
			if (height > v.y + v.height) {
				return;
			}
			i++;
		}
	}

	/**
	 * First row whose bottom edge lies below p.y, e.g. heights 20, 20, 20 and y = 45 give row 2.
	 */
	private int rowAt(Point p) {
		int hp = 0;
		int i = 0;
		while (true) {
			hp += tablePanel.model.getRowHeight(i);
			if (hp > p.y) {
				return i;
			} else
				i++;
		}
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			// The default cursor means the press was not on a boundary, so the click selects the
			// row under the press point.
			if (getCursor() == Cursor.getDefaultCursor()) {
				int i = rowAt(pressPoint);
				tablePanel.model.selectRange(1, new Point(i, i));
				tablePanel.repaint();
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		pressPoint = e.getPoint();
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		if (getCursor() == Cursor.getDefaultCursor()) {
			// Within 32 px of the grid's visible top or bottom, the grid scrolls 32 px in that
			// direction.
			int dis = 32;
			Rectangle visiblePane = tablePanel.grid.getVisibleRect();
			Point location = e.getPoint();
			if (location.y < visiblePane.y + dis) {
				visiblePane.y -= dis;
				tablePanel.grid
						.scrollRectToVisible(visiblePane);
			} else if (location.y > visiblePane.height + visiblePane.y
					- dis) {
				visiblePane.y += dis;
				tablePanel.grid
						.scrollRectToVisible(visiblePane);
			}
			int drag = rowAt(pressPoint);
			int inv = rowAt(e.getPoint());
			tablePanel.model.selectRange(1,
					new Point(Math.min(drag, inv), Math.max(drag, inv)));
		} else {
			// Any open cell edit is committed before the height changes. The new height is the
			// anchored height plus the vertical drag distance, e.g. a 20 px row dragged down 15 px
			// becomes 35; mode 1 passes only the height, other modes also the anchored row.
			tablePanel.grid.commitEditor();
			if(tablePanel.model.mode == 1)
				tablePanel.model.resizeRow(resizeAnchor.y + e.getPoint().y
					- pressPoint.y);
			else
				tablePanel.model.resizeRowWith(resizeAnchor.x, resizeAnchor.y
						+ e.getPoint().y - pressPoint.y);
		}
		tablePanel.repaint();
	}

	public void mouseMoved(MouseEvent e) {
		Point location = e.getPoint();
		int height = 0;
		int i = 0;
		Rectangle v = getVisibleRect();
		Cursor desired = Cursor.getDefaultCursor();
		while (true) {
			Rectangle r = new Rectangle(0, height, getHeaderWidth(),
					tablePanel.model.getRowHeight(i));
			if (v.intersects(r)) {
				// A boundary counts within 2 scaled units of a row's top edge, except at the very
				// top of the header.
				if ((i > 0 || height > 0)
						&& location.y >= height
								- tablePanel.getBuilder().scaleToPx(2.0)
						&& location.y <= height
								+ tablePanel.getBuilder().scaleToPx(2.0)) {
					resizeAnchor = new Point(i - 1, tablePanel.model.getRowHeight(i - 1));
					desired = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
					break;
				}
			}
			height += r.height;
			if (height > v.y + v.height) {
				break;
			}
			i++;
		}
		setCursor(desired);
	}
}
