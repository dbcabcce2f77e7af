/*
 * Draws a header strip of column labels above a sheet and turns mouse gestures on it into column
 * selection or resizing on the editor's model. Columns are laid out left to right by summing model
 * widths from column 0, and paintComponent, columnAt and mouseMoved each repeat that walk.
 * mouseMoved picks the mode: near a column border it sets a resize cursor and records that
 * border's column and width in hoverCell. mouseDragged then resizes by the drag distance;
 * otherwise it selects the columns between the press point and the pointer, scrolling near the
 * view edges.
 */
package com.app.doc;

import com.sollatec.swing.Icons;
import com.hg.util.StringUtil;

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
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * A ruler at the top of a sheet component that displays the column labels,
 * selects columns by clicking or dragging and resizes columns by dragging their borders.
 */
public class ColumnRuler extends JComponent implements MouseListener, MouseMotionListener {

    private DocumentWindow editor;
    /**
     * Last mouse press location; it anchors click selection, drag selection and the resize delta.
     */
    private Point pressPoint = new Point(0, 0);
    /**
     * Not a cell position: x is the column to the left of the hovered border and y is that
     * column's width when the hover was detected.
     */
    private Point hoverCell = new Point(0, 0);

    public ColumnRuler(DocumentWindow editor) {
        this.editor = editor;
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public int getRulerHeight() {
        return editor.getBuilder().scaleToPx(24.0);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        int x = 0;
        int col = 0;

        Rectangle viewRect = getVisibleRect();
        g2.setFont(new Font("Dialog", java.awt.Font.PLAIN,
                editor.getBuilder().scaleToPx(12.0)));
        // Walks columns from 0 and paints only those overlapping the visible area, stopping once
        // the running x passes the visible right edge.
        while (true) {
            Rectangle cr = new Rectangle(x, 0, editor.model.getColumnWidth(col), getRulerHeight());
            if (viewRect.intersects(cr)) {
                // One pixel shorter so the bottom border line stays inside the component.
                cr.setSize(cr.width, cr.height - 1);
                g2.setColor(Color.LIGHT_GRAY);
                g2.draw(cr);
                drawCenteredText(g2, cr, StringUtil.columnName(col));

                if (editor.model.isSelected(col)) {
                    // Drawn after the label, so the translucent fill tints the text as well.
                    g2.setColor(Icons.getTranslucentSelectionBackground());
                    g2.fill(cr);
                }

            }
            x += cr.width;
            if (x > viewRect.x + viewRect.width) {
                return;
            }
            col++;
        }
    }

    /**
     * drawString takes a baseline, so the text height is added after centering; a 100 by 24 cell
     * with text 40 wide and 10 high gives x at cr.x + 30 and the baseline at cr.y + 17.
     */
    public static void drawCenteredText(Graphics2D g2, Rectangle cr, String text) {
        g2.setColor(Color.BLACK);
        Rectangle2D rect = g2.getFontMetrics().getStringBounds(text, g2);
        g2.drawString(text, cr.x + (cr.width - (int) rect.getWidth()) / 2, cr.y + (cr.height - (int) rect.getHeight()) / 2 + (int) rect.getHeight());
    }

    /**
     * Sums widths until the total exceeds point.x; with widths 50 and 50, x 30 gives 0, x 70 gives
     * 1 and x exactly 50 gives 1, so a border belongs to the column on its right.
     */
    private int columnAt(Point point) {
        int x = 0;
        int col = 0;

        while (true) {
            x += editor.model.getColumnWidth(col);
            if (x > point.x) {
                break;
            }
            col++;
        }
        return col;
    }

    public void mouseClicked(MouseEvent e) {
        // The default cursor means mouseMoved found no border, so the click selects; the column
        // comes from the press point, not the release point.
        if (e.getButton() == MouseEvent.BUTTON1 && getCursor() == Cursor.getDefaultCursor()) {
            int col = columnAt(pressPoint);

            editor.model.selectRange(2, new Point(col, col));
            editor.repaint();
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
            // Dragging within 32 pixels of either visible edge scrolls the pane 32 pixels in that
            // direction.
            int hScrollStep = 32;
            Rectangle rect = editor.scrollPane.getVisibleRect();
            Point p = e.getPoint();

            if (p.x > rect.width + rect.x - hScrollStep) {
                rect.x += hScrollStep;
                editor.scrollPane.scrollRectToVisible(rect);
            } else if (p.x < rect.x + hScrollStep) {
                rect.x -= hScrollStep;
                editor.scrollPane.scrollRectToVisible(rect);
            }

            int col1 = columnAt(pressPoint);
            int col2 = columnAt(e.getPoint());
            editor.model.selectRange(2, new Point(Math.min(col1, col2), Math.max(col1, col2)));

        } else {
            editor.scrollPane.refreshView();
            if (editor.model.mode == 2) {
                // The new width is the starting width plus the horizontal drag: width 80, pressed
                // at x 200 and dragged to 230, becomes 110.
                editor.model.setSelectedWidth(hoverCell.y + e.getPoint().x - pressPoint.x);
            } else {
                editor.model.setColumnWidth(hoverCell.x, hoverCell.y + e.getPoint().x - pressPoint.x);
            }
        }
        editor.repaint();
    }

    public void mouseMoved(MouseEvent e) {
        Point point = e.getPoint();

        int x = 0;
        int col = 0;

        Rectangle viewRect = getVisibleRect();
        Cursor cursor = Cursor.getDefaultCursor();
        while (true) {
            Rectangle cr = new Rectangle(x, 0, editor.model.getColumnWidth(col), getRulerHeight());
            // The left edge of column 0 at x 0 is skipped, so only borders between columns can be
            // resized.
            if (viewRect.intersects(cr) && (x > 0 || col > 0)) {
                // The hit zone is two scaled pixels on each side of the left border of col, which
                // is the right border of col - 1.
                if (point.x >= x - editor.getBuilder().scaleToPx(2.0)
                        && point.x <= x + editor.getBuilder().scaleToPx(2.0)) {
                    hoverCell = new Point(col - 1, editor.model.getColumnWidth(col - 1));
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                    break;
                }
            }
            x += cr.width;
            if (x > viewRect.x + viewRect.width) {
                break;
            }
            col++;
        }

        setCursor(cursor);
    }

}
