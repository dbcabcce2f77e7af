/*
 * Draws a spreadsheet-style grid from the host window's sheet model and turns mouse, keyboard and
 * drag-and-drop input into selection changes and cell edits. Painting runs in layers: spanned
 * cells, then every visible grid cell (or a dotted outline where a cell is empty), then the
 * selection frame with its fill handle, any drag outline, and finally the page boundaries. The
 * model held by the host is the shared state; paintComponent records the selection frame in
 * activeBounds, and mouseMoved uses it to pick a cursor. That cursor then decides whether
 * mouseDragged and mouseReleased select, move, fill or place an item. At most one overlay editor
 * exists at a time: selectCell creates it, and commitEditor writes its box back into the model
 * before presses, caret moves and each step of a brush pass.
 */
package com.app.doc;

import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.util.StringUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to its own mouse, motion and key events. The constructor also passes this object as the
 * drop listener and as the drag gesture listener, so drag-and-drop arrives through the same
 * instance.
 */
public class GridView extends DocCanvas implements MouseListener,
                MouseMotionListener, KeyListener
{
    /**
     * Source of the sheet model, the builder and the document; almost every method reaches the
     * grid through host.model.
     */
    private DocumentWindow host;
    /**
     * Pixel rectangle of the selection frame from the last paint. It is null when the model mode
     * isn't 0 or the selection is scrolled out of view. mouseMoved derives its hit zones from it
     * and mouseDragged clones it for a move outline.
     */
    private Rectangle activeBounds = null;
    /**
     * Outline shown during a move or fill drag. mouseDragged sets it; mouseReleased reads it and
     * clears it, or clears it when dropping a placed item.
     */
    private java.awt.Rectangle dragBounds = null;
    /**
     * The single overlay editor, added as a child of this component. While it is non-null, that
     * cell's box lives in the editor and must go back through commitEditor or selectCell.
     */
    private ResizableElement editor;
    /**
     * Cell under the most recent press; extendSelection spans from here to the pointer.
     */
    private CellPoint anchor = new CellPoint();

    /**
     * Needs the host's builder for the superclass. The inherited rubberBand field is set to a new
     * SelectionHandler before any listener is registered.
     */
    public GridView(DocumentWindow host)
    {
        super(host.getBuilder());
        this.host = host;
        rubberBand = new SelectionHandler(this, false);
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        // Constructing the DropTarget with this component registers it for drops; the reference
        // itself isn't kept.
        new DropTarget(this, this);
        DragSource t = DragSource.getDefaultDragSource();
        // Drags that start here offer both copy and move.
        t.createDefaultDragGestureRecognizer(this,
                        java.awt.dnd.DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    /**
     * Layers are painted in order, so later layers sit on top: spans, grid cells, selection tint,
     * selection frame, drag outline, page lines.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        // Anti-aliasing follows the builder setting. The text hint is applied only when
        // GraphicsUtil supplies one.
        if (host.getBuilder().isAntiAliasOn())
        {
            if (GraphicsUtil.textAntialiasHint != null)
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                GraphicsUtil.textAntialiasHint);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // x and y are the pixel origin of the current cell; i is its row and j its column. The
        // walk always starts at cell (0,0), whatever the scroll position.
        int x = 0, y = 0, i = 0, j = 0;
        // The dash array {2} gives one-pixel lines drawn 2 px on and 2 px off.
        BasicStroke dotted = new BasicStroke(1, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL, 0, new float[] { 2 }, 0);
        Rectangle visible = getVisibleRect();
        // Only the visible rectangle is cleared, matching the area the loops below paint.
        g2.setColor(Color.WHITE);
        g2.fill(visible);

        // spanned cells first
        Iterator iterator = getModel().spans.keySet().iterator();
        while (iterator.hasNext())
        {
        	Object o = iterator.next();
        	CellRange range = (CellRange) getModel().spans.get(o);

            Rectangle bounds = getModel().cellBounds(range.startRow, range.startCol);
            if (visible.intersects(bounds))
            {
                Box cell = getModel().cellAt(range.startRow, range.startCol);
                // A span whose start cell has no content is skipped.
                if(cell==null) continue;
                // The box's size is set in model units from the pixel bounds, and its origin is
                // zeroed, so paintContent draws from the child graphics' origin.
                cell.width = app.pxToUnit(bounds.width);
                cell.height = app.pxToUnit(bounds.height);
                cell.x = 0;
                cell.y = 0;
                // The child graphics is translated to the cell and clipped one pixel larger, so
                // the right and bottom edge strokes stay visible.
                Graphics2D g3 = (Graphics2D) g2.create(bounds.x, bounds.y,
                                bounds.width + 1, bounds.height + 1);
                // Content is laid out in units (see pxToUnit above), so the child graphics is
                // scaled by the zoom to map it back onto pixels.
                g3.scale(app.getZoom(), app.getZoom());
                cell.paintContent(g3);
                if (cell instanceof TextAreaElement)
                {
                    TextAreaElement area = (TextAreaElement) cell;
                    // A marker icon is drawn in the cell's top-left corner when TextUtil maps the
                    // area type to an icon name.
                    String iconName = TextUtil.toIconName(area.type);
                    if (iconName != null)
                        g3.drawImage(Resource.getIcon(iconName).getImage(), 0,
                                        0, null);
                }
                if(cell instanceof Cell)
                {
                	Cell cell1=(Cell)cell;
                	// A Cell with a non-empty sql gets an arrow: "down" when direction is 0,
                	// otherwise "right". The arrow is drawn on the untranslated, unscaled g, hence
                	// the panel coordinates bounds.x and bounds.y.
                	if(cell1.sql.length()>0)
                	{
                		g.drawImage(Resource.getIcon(cell1.direction==0 ?"down" : "right").getImage(), bounds.x, bounds.y, null);
                	}
                }
            }
        }

        // grid cells, row by row across the visible area
        do
        {
            Rectangle cellBounds = new Rectangle(
                            x,
                            y,
                            host.model.getColumnWidth(j),
                            host.model
                                            .getRowHeight(i));
            if (visible.intersects(cellBounds))
            {

                // Cells covered by a span get no content here, but the selection tint below still
                // applies to them.
                if (!host.model.isCovered(i, j))
                {
                    Box cell = host.model.cellAt(i, j);
                    if (cell != null)
                    {
                        cell.width = app.pxToUnit(cellBounds.width);
                        cell.height = app.pxToUnit(cellBounds.height);
                        cell.x = 0;
                        cell.y = 0;
                        Graphics2D g3 = (Graphics2D) g2.create(
                                        cellBounds.x, cellBounds.y,
                                        cellBounds.width + 1,
                                        cellBounds.height + 1);
                        g3.scale(app.getZoom(), app.getZoom());
                        cell.paintContent(g3);
                        if (cell instanceof TextAreaElement)
                        {
                            TextAreaElement area = (TextAreaElement) cell;
                            String iconName = TextUtil
                                            .toIconName(area.type);
                            if (iconName != null)
                                g3.drawImage(Resource.getIcon(iconName)
                                                .getImage(), 0, 0, null);
                        }
                        if(cell instanceof Cell)
                        {
                        	Cell cell1=(Cell)cell;
                        	if(cell1.sql.length()>0)
                        	{
                        		g.drawImage(Resource.getIcon(cell1.direction==0 ? "down" : "right").getImage(), cellBounds.x, cellBounds.y, null);
                        	}
                        }
                    }
                    else
                    {
                        g2.setStroke(dotted);
                        g2.setColor(Color.LIGHT_GRAY);
                        g2.draw(new Line2D.Double(cellBounds.x,
                                        cellBounds.y + cellBounds.height,
                                        cellBounds.x + cellBounds.width,
                                        cellBounds.y + cellBounds.height));
                        g2.draw(new Line2D.Double(cellBounds.x + cellBounds.width,
                                        cellBounds.y, cellBounds.x
                                                        + cellBounds.width,
                                        cellBounds.y + cellBounds.height));
                    }

                }
                // The translucent fill goes over the content, so selected text stays readable.
                if (host.model.isSelected(i, j))
                {
                    g2.setColor(Icons.getTranslucentSelectionBackground());
                    g2.fill(cellBounds);
                }
            }

            x += host.model.getColumnWidth(j);
            j++;

            if (x > visible.x + visible.width)
            {
                y += host.model.getRowHeight(i);
                j = x = 0;
                i++;
            }
        }
        while ((y <= visible.y + visible.height));

        // Reset on every paint, so a stale frame never feeds mouseMoved.
        activeBounds = null;
        if (host.model.mode == 0)
        {
            Rectangle bounds = host.model.selectionBounds();
            if (visible.intersects(bounds))
            {
                activeBounds = bounds;
                // The getPageHeightPx value is the frame and handle thickness throughout this
                // class.
                g2.setStroke(new BasicStroke(app
                                .getPageHeightPx()));

                g2.setColor(Icons.getSelectionBackground());
                g2.draw(bounds);
                // A square of side h centred on the frame's bottom-right corner. With h = 6 and
                // the corner at (200,100), it covers (197,97) to (203,103).
                g2.fill(new Rectangle(activeBounds.x
                                + activeBounds.width
                                - app.getPageHeightPx()
                                / 2, activeBounds.y
                                + activeBounds.height
                                - app.getPageHeightPx()
                                / 2, app
                                .getPageHeightPx(), app
                                .getPageHeightPx()));
            }
        }
        // Drawn after the selection frame, so the move or fill outline shows on top.
        if (dragBounds != null)
        {
            g2.setStroke(new BasicStroke(app
                            .getPageHeightPx()));
            g2.setColor(Icons.getSelectionBackground());
            g2.draw(dragBounds);
        }
        // Pages are tiled from (0,0) in pixel size: across until the left edge of a page passes
        // the view's right side, then down one row, stopping once a row starts below the view. The
        // -1 offset puts page lines just outside the cell edges.
        PageLayout pageLayout = host.document.getPageLayout();
        int hpage = 0;
        int vpage = 0;
        g2.setStroke(dotted);
        g2.setColor(Color.GRAY);
        // page boundaries
        for (int pageWidth = host.getBuilder().scaleToPx(
                        pageLayout.getWidth()), pageHeight = host
                        .getBuilder().scaleToPx(pageLayout.getHeight()); ;)
        {
            Rectangle pageBounds = new Rectangle(hpage * pageWidth - 1,
                            vpage * pageHeight - 1, pageWidth,
                            pageHeight);
            if (visible.intersects(pageBounds))
                g2.draw(pageBounds);
            if (hpage * pageWidth > visible.x + visible.width)
            {
                hpage = 0;
                if (vpage * pageHeight > visible.y + visible.height)
                    break;
                vpage++;
            }
            else
            {
                hpage++;
            }
        }
    }

    /**
     * The press and release come before the click. A left click on an already selected cell opens
     * the overlay editor there, then the selection is stretched from the anchor to the click
     * point; for a plain click that is the single clicked cell.
     */
    public void mouseClicked(MouseEvent e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            CellPoint point = host.model.cellAtPoint(e.getPoint());
            if (host.model.isSelected(point.row, point.col))
                selectCell(point.row, point.col);
            extendSelection(e.getPoint());
        }
    }

    /**
     * Creates the cell if needed, then moves the editor onto it. An editor on a different cell is
     * first written back to that cell's own grid position and removed.
     */
    private void selectCell(int row, int col)
    {
        Box cell = host.model.cellAtOrCreate(row, col, true);
        if (editor != null
                        && (editor.model.gridRow != row || editor.model.gridCol != col))
        {
            Box s = (Box) editor.syncModel();
            // The synced box is detached from the editor's tree (parent cleared) before it goes
            // back into the grid.
            s.parent = null;
            host.model.setCell(s.gridRow, s.gridCol, s);
            remove(editor);
            editor = null;
        }
        if (editor == null)
        {
            editor = ResizableElement.createFor(host.getBuilder(), cell);
            // The editor starts non-editable; keyTyped forwards the first key to it.
            editor.editable = false;
            add(editor);
            Rectangle bounds = host.model.cellBounds(row, col);
            int handleWidth = host.getBuilder().getPageHeightPx();
            // The flag brackets only this setBounds call. The bounds are grown by the handle width
            // on every side so the frame handles surround the cell.
            editor.updatingBounds = true;
            editor.setBounds(bounds.x - handleWidth, bounds.y
                            - handleWidth, bounds.width + (handleWidth * 2),
                            bounds.height + (handleWidth * 2));
            editor.updatingBounds = false;
        }
        // Focus moves to the editor so the following key events reach it.
        editor.requestFocus();

    }

    /**
     * Same write-back as in selectCell; does nothing when no editor is open.
     */
    public void commitEditor()
    {
        if (editor != null)
        {
            Box s = (Box) editor.syncModel();
            s.parent = null;
            host.model.setCell(s.gridRow, s.gridCol, s);
            remove(editor);
            editor = null;
        }
    }

    public ResizableElement getEditor()
    {
        return editor;
    }

    /**
     * Any open editor is committed first, so its content is stored before the selection changes.
     * The press also takes focus, makes this view the focused item and unbinds the property panel.
     */
    public void mousePressed(MouseEvent e)
    {
        commitEditor();
        requestFocus();
        app.setFocusedItem(this);
        app.propertyPanel.bindElement(null);
        anchor = host.model.cellAtPoint(e.getPoint());
        // With views present, the pressed cell is selected at once; otherwise the selection waits
        // for the drag or the click.
        if (app.getViewCount() != 0)
        {
            CellPoint point = host.model.cellAtPoint(e.getPoint());
            host.model
                            .selectRange(0, new CellRange(point.row, point.col,
                                            1, 1));

        }

        repaint();
    }

    public void mouseReleased(MouseEvent e)
    {
        // Brush mode styles the cells one at a time: open an editor on the cell, apply the tool's
        // style, commit. Then the whole view is repainted.
        if (app.selectTool.brushButton.isSelected())
        {
            List list = getModel().selectedCells();
            for (int i = 0; i < list.size(); i++)
            {
                Box wrapper = (Box) list.get(i);
                selectCell(wrapper.gridRow, wrapper.gridCol);
                app.selectTool.applyStyle();
                commitEditor();
            }
            repaint();
        }

        if (app.getViewCount() == 0)
        {
            // Cursor.getPredefinedCursor returns shared instances, so identity comparison tells
            // which mode mouseMoved or mouseDragged picked.
            if (getCursor() == Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR))
            {
                // Move: copy the selection, delete the source unless Ctrl is held (Ctrl keeps a
                // copy), shift the selection start to the drop cell with the same size, and paste
                // there.
                dragBounds = null;
                copyToClipboard();
                if (!e.isControlDown())
                    deleteSelectionAndRemove();
                CellPoint p = host.model.cellAtPoint(e.getPoint());
                CellRange sel = host.model.getSelection();
                sel.startRow = p.row;
                sel.startCol = p.col;
                host.model.selectRange(0, sel);
                paste();
                return;
            }
            else if (getCursor() == Cursor
                            .getPredefinedCursor(Cursor.CROSSHAIR_CURSOR))
            {
                // A release with the crosshair but no fill drag changes nothing.
                if (dragBounds == null)
                    return;
                copyToClipboard();
                // Both probe points are pulled one pixel inside the outline so edge pixels don't
                // resolve to neighbouring cells. For an outline at (100,40) sized 150x60, the
                // probes are (101,41) and (249,99).
                Point point = dragBounds.getLocation();
                point.translate(1, 1);
                CellPoint start = host.model.cellAtPoint(point);
                point.translate(dragBounds.width - 2, dragBounds.height - 2);
                CellPoint end = host.model.cellAtPoint(point);
                CellRange selectionCopy = host.model.getSelection();
                // The pasted block repeats in steps of the source size. A source two rows high
                // filled over rows 10 to 14 is pasted at rows 10, 12 and 14.
                for (int i = start.row; i <= end.row; i += selectionCopy.rowCount)
                    for (int j = start.col; j <= end.col; j += selectionCopy.colCount)
                    {
                        host.model.selectRange(0, new CellRange(i, j, 1, 1));
                        paste();
                    }

                // continue trailing numbers across the filled range
                for (int rowOffset = 0; rowOffset < selectionCopy.rowCount; rowOffset++)
                    for (int colOffset = 0; colOffset < selectionCopy.colCount; colOffset++)
                    {

                        Box cell = host.model.cellAt(start.row + rowOffset,
                                        start.col + colOffset);
                        if (cell == null)
                            continue;
                        // First pass: a cell whose first child is a Group reads the text of that
                        // group's first TextRun2 and writes through Box.setText.
                        if (cell.children.size() > 0 && cell.children.get(0) instanceof Group)
                        {
                            try
                            {
                                String text = ((TextRun2) ((Group) cell.children
                                                .get(0)).children.get(0)).text;
                                // Digits are collected from the end until a non-digit appears.
                                // "Row12" yields num "12" and prefix "Row"; text with no trailing
                                // digit is left unchanged.
                                String num = "";
                                for (int i = text.length() - 1; i >= 0
                                                && Character
                                                                .isDigit(text
                                                                                .charAt(i)); i--)
                                    num = text.charAt(i) + num;
                                if (num.length() > 0)
                                {
                                    int number = Integer.parseInt(num);
                                    String text2 = text.substring(0,
                                                    text.length() - num.length());
                                    for (int i = start.row; i <= end.row; i += selectionCopy.rowCount)
                                        for (int j = start.col; j <= end.col; j += selectionCopy.colCount)
                                        {
                                            String newText = String
                                                            .valueOf((number + (i - start.row) / selectionCopy.rowCount
                                                                            * (int) Math.ceil((double) (end.col - start.col + 1)
                                                                                            / selectionCopy.colCount)
                                                                            + (j - start.col)
                                                                            / selectionCopy.colCount));
                                            // Leading zeros keep their width: "A007" has num
                                            // "007"; tile 1 gives "8", which is padded to "008".
                                            if (newText.length() < num.length())
                                            {
                                                newText = StringUtil.padLeft(
                                                                newText, num
                                                                                .length(), "0");
                                            }
                                            Box
                                                            .setText(
                                                                            host.model.cellAt(
                                                                                            i
                                                                                                            + rowOffset,
                                                                                            j
                                                                                                            + colOffset),
                                                                            text2
                                                                                            + newText);
                                        }
                                }
                            }
                            catch (Exception ex)
                            {

                            }

                        }
                        // Second pass on the cell's own text field, assigned directly. It runs for
                        // every cell, including those handled above; a null text throws and is
                        // caught.
                        try
                        {
                            String text = cell.text;
                            String num = "";
                            for (int i = text.length() - 1; i >= 0
                                            && Character
                                                            .isDigit(text
                                                                            .charAt(i)); i--)
                                num = text.charAt(i) + num;
                            if (num.length() > 0)
                            {
                                int number = Integer.parseInt(num);
                                String text2 = text.substring(0, text.length()
                                                - num.length());
                                for (int i = start.row; i <= end.row; i += selectionCopy.rowCount)
                                    for (int j = start.col; j <= end.col; j += selectionCopy.colCount)
                                    {
                                        String newText = String
                                                        .valueOf((number + (i - start.row) / selectionCopy.rowCount
                                                                        * (int) Math.ceil((double) (end.col - start.col + 1)
                                                                                        / selectionCopy.colCount)
                                                                        + (j - start.col)
                                                                        / selectionCopy.colCount));
                                        if (newText.length() < num.length())
                                        {
                                            newText = StringUtil.padLeft(
                                                            newText, num
                                                                            .length(), "0");
                                        }
                                        host.model.cellAt(
                                                        i
                                                                        + rowOffset,
                                                        j
                                                                        + colOffset).text=text2+newText;
                                    }
                            }
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                dragBounds = null;
                // The selection ends up covering the whole filled rectangle.
                host.model.selectRange(0, new CellRange(start.row, start.col,
                                (end.row - start.row + 1), (end.col
                                                - start.col + 1)));
                return;
            }
        }
        else
        {
            // Placing an item: the new model's text is blanked and it is put in the released cell.
            // When an outline was dragged, the covered range is cleared and the item goes into its
            // top-left cell.
            CellPoint p = host.model.cellAtPoint(e.getPoint());

            Box cell = (Box) createItemAtCursor().syncModel();
            cell.text = "";
            cell.gridRow = p.row;
            cell.gridCol = p.col;
            if (dragBounds != null)
            {
                Point point = dragBounds.getLocation();
                point.translate(1, 1);
                CellPoint start = host.model.cellAtPoint(point);
                // The far probe point is one pixel inside the bottom-right edge, the same inset as
                // the fill path above.
                point = new Point(dragBounds.x + dragBounds.width - 1,
                                dragBounds.y + dragBounds.height - 1);
                CellPoint end = host.model.cellAtPoint(point);

                CellRange sel = new CellRange(start.row, start.col,
                                end.row - start.row + 1, end.col
                                                - start.col + 1);
                host.model.selectRange(0, sel);
                host.model.clearCells();
                host.model.setCell(start.row, start.col, cell);
                dragBounds = null;
            }
            else
            {
                host.model.setCell(p.row, p.col, cell);
            }
            repaint();
        }
    }

    /**
     * Every element built or copied in this class is given this model-derived DocData as its
     * document.
     */
    public DocData getDefaultDocument()
    {
        return host.model.toDocData();
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

   
    /**
     * The cursor chosen by mouseMoved decides the action: select (default or brush), move outline,
     * or fill outline.
     */
    public void mouseDragged(MouseEvent e)
    {
        if (getCursor() == Cursor.getDefaultCursor()
                        || getCursor() == app.selectTool.brushCursor)
        {
            Point point = e.getPoint();
            // Within 32 px of an edge, the view scrolls 32 px that way. Only one direction moves
            // per event, horizontal first. With the view at x 0 to 400, a pointer at x 380 (past
            // 368) scrolls right.
            int OFFSET = 32;
            Rectangle visible = getVisibleRect();
            if (point.x > (visible.width + visible.x) - OFFSET)
            {
                visible.x += OFFSET;
                scrollRectToVisible(visible);

            }
            else if (point.x < visible.x + OFFSET)
            {
                visible.x -= OFFSET;
                scrollRectToVisible(visible);

            }
            else if (point.y < visible.y + OFFSET)
            {
                visible.y -= OFFSET;
                scrollRectToVisible(visible);
            }
            else if (point.y > visible.height + visible.y - OFFSET)
            {
                visible.y += OFFSET;
                scrollRectToVisible(visible);
            }
            extendSelection(point);
        }
        else if (getCursor() == Cursor
                        .getPredefinedCursor(Cursor.MOVE_CURSOR))
        {
            // The move outline keeps the frame's size and snaps its corner to the cell under the
            // pointer.
            dragBounds = (Rectangle) activeBounds.clone();
            dragBounds.setLocation(host.model.boundsAtPoint(e.getPoint())
                            .getLocation());
            repaint();

        }
        else if (getCursor() == Cursor
                        .getPredefinedCursor(Cursor.CROSSHAIR_CURSOR))
        {
            // The fill outline is the union of the cell under the pointer and the selection's
            // start cell, so it grows from the selection's top-left.
            Rectangle bounds = host.model.boundsAtPoint(e.getPoint())
                            .getBounds();
            CellRange sel = host.model.getSelection();
            CellPoint start = sel.getStartCell();
            bounds.add(host.model.cellBounds(start.row, start.col));
            dragBounds = bounds;
            repaint();
        }
    }

    private void extendSelection(Point point)
    {
        // Anchor and pointer cells are normalised into a top-left corner and a size. For anchor
        // (5,2) and pointer (3,4), the range starts at (3,2) and is 3 rows by 3 columns.
        CellPoint point2 = host.model.cellAtPoint(point);
        // The mode is read before selectRange runs; a non-zero mode repaints the whole host window
        // instead of this view.
        int mode = host.model.mode;
        host.model.selectRange(0, new CellRange(
                        Math.min(anchor.row, point2.row), Math.min(anchor.col,
                                        point2.col), Math.abs(anchor.row
                                        - point2.row) + 1, Math.abs(anchor.col
                                        - point2.col) + 1));
        if (mode != 0)
            host.repaint();
        else
            repaint();
    }

    public void mouseMoved(MouseEvent e)
    {
        // The base cursor comes from the tool (brush, or crosshair when views exist); the frame
        // zones below can override it.
        Cursor cursor = Cursor.getDefaultCursor();
        if (app.selectTool.brushButton.isSelected())
        {
            cursor = app.selectTool.brushCursor;
        }
        else if (app.getViewCount() != 0)
        {
            cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }

        if (activeBounds != null)
        {
            // The handle zone is twice the handle size and centred on the bottom-right corner,
            // larger than the drawn square, so it is easier to grab.
            Rectangle handleBounds = new Rectangle(activeBounds.x
                            + activeBounds.width
                            - app.getPageHeightPx(),
                            activeBounds.y
                                            + activeBounds.height
                                            - app
                                                            .getPageHeightPx(),
                            app.getPageHeightPx() * 2, app
                                            .getPageHeightPx() * 2);
            // The border ring lies between the frame grown by h on all sides and the inner
            // rectangle shifted in by h at top-left. With the frame (100,50,80,40) and h = 4, the
            // outer rectangle is (96,46,88,48) and the inner one runs from (104,54) to (180,90).
            Rectangle borderBounds = new Rectangle(activeBounds.x
                            - app.getPageHeightPx(),
                            activeBounds.y
                                            - app.getPageHeightPx(),
                            activeBounds.width
                                            + app.getPageHeightPx()
                                            * 2, activeBounds.height
                                            + app
                                                            .getPageHeightPx()
                                            * 2);
            Rectangle selectionBounds = new Rectangle(activeBounds.x
                            + app.getPageHeightPx(),
                            activeBounds.y
                                            + app.getPageHeightPx(),
                            activeBounds.width
                                            - app.getPageHeightPx(),
                            activeBounds.height
                                            - app.getPageHeightPx());
            // The handle is tested first, so the corner shows the crosshair rather than the move
            // cursor.
            if (handleBounds.contains(e.getPoint()))
            {
                cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            }
            else if (borderBounds.contains(e.getPoint())
                            && !selectionBounds.contains(e.getPoint()))
            {
                cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
            }
        }
        setCursor(cursor);
        // The tooltip always shows the reference of the cell under the pointer.
        setToolTipText(host.model.cellAtPoint(e.getPoint()).toReference());

    }

    /**
     * Does nothing in this view; moves are handled through the move cursor in mouseReleased.
     */
    public void moveSelectedItems(int offsetX, int offsetY, int direction,
                    boolean exclusiveCopy)
    {

    }

    public void keyTyped(KeyEvent e)
    {
        // Key chars are compared with VK constants, whose values for Enter, Tab, Escape, Backspace
        // and Delete equal those control characters.
        char c = e.getKeyChar();
        if (c == KeyEvent.VK_ENTER)
        {
            // Enter opens the editor on the caret cell without typing into it.
            CellPoint p = host.model.getCaret();
            selectCell(p.row, p.col);

        }
        else if (c != KeyEvent.VK_TAB && !e.isControlDown() && !e.isAltDown()
                        && c != KeyEvent.VK_ESCAPE && c != KeyEvent.VK_BACK_SPACE
                        && c != KeyEvent.VK_DELETE)
        {
            // Any other plain character opens the editor and forwards the key, so typing starts
            // editing at once.
            CellPoint p = host.model.getCaret();
            selectCell(p.row, p.col);
            // Read before forwarding: when the cell had no editable content, the top bar's current
            // settings are applied after the first key.
            boolean editable=editor.hasEditableContent();
            editor.onKeyTyped(e);
            if(!editable) app.topBar.applyToElement(editor);
        }
    }

    public void keyPressed(KeyEvent e)
    {

        int code = e.getKeyCode();
        if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT
                        || code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN
                        || code == KeyEvent.VK_HOME|| code == KeyEvent.VK_END)
        {
            // Arrows move the caret by one cell and Home jumps to (0,0). End passes the test but
            // changes nothing, so it reselects the caret cell.
            CellPoint point = host.model.getCaret();
            if (code == KeyEvent.VK_LEFT)
                point.col--;
            else if (code == KeyEvent.VK_RIGHT)
                point.col++;
            else if (code == KeyEvent.VK_UP)
                point.row--;
            else if (code == KeyEvent.VK_DOWN)
                point.row++;
            else if (code == KeyEvent.VK_HOME)
            {
                point.row = 0;
                point.col = 0;
            }
            // Row and column are clamped at 0; there is no upper bound, so Right and Down can keep
            // moving outward.
            if (point.row < 0)
            {
                point.row = 0;
            }
            if (point.col < 0)
            {
                point.col = 0;
            }
            host.model.selectRange(0, new CellRange(point.row, point.col, 1, 1));
            host.repaint();
        }
    }

    public void keyReleased(KeyEvent e)
    {

    }

    @Override
    protected void paintChildren(Graphics g)
    {
        // Only the editor is drawn here; super.paintChildren is not called. The inner area (the
        // bounds minus the handle margin on each side) is cleared to white so grid content doesn't
        // show through.
        if (editor != null)
        {
        	Rectangle bounds=editor.getBounds();
            editor.hovered = false;
            g.setColor(Color.WHITE);
            g.fillRect(bounds.x+app.getPageHeightPx(),
                            bounds.y+app.getPageHeightPx(),
                            bounds.width- 2 * app.getPageHeightPx(),
                            bounds.height- 2 * app.getPageHeightPx());
            // hovered is cleared before each paint, and the editor paints into a child graphics
            // placed at its own bounds.
            editor.paint(g.create(bounds.x, bounds.y,bounds.width,bounds.height));
        }
    }

    /**
     * Each of these three sends the property through a different model method (setProperty,
     * setSelectionProperty, setCaretProperty) and repaints this view.
     */
    public void applyPropertyToSelection(String propertyName, Object value)
    {
        host.model.setProperty(propertyName, value);
        repaint();
    }
    
    public void setPropertyOnSelection(String propertyName, Object value)
    {
    	host.model.setSelectionProperty(propertyName, value);
    	repaint();
    }

    public void applyPropertyAtCaret(String propertyName, Object value)
    {
        host.model.setCaretProperty(propertyName, value);
        repaint();
    }

    public void copyToClipboard()
    {
        // The model-side copy runs before the inherited clipboard copy.
        host.model.copySelection();
        super.copyToClipboard();
    }

    /**
     * The parameters are not used. The table is the first child of the first section of the
     * model's selection content, cast to Sheet and wrapped in a TableCanvas.
     */
    public ResizableElement extractSelection(DocData doc, boolean copy,
                    boolean row)
    {
        Sheet table = (Sheet) ((Group) host.model.selectionContent().sections
                        .get(0)).children.get(0);
        return new TableCanvas(app, table);
    }

	/**
	 * Always reports a selection; the grid has one at all times here.
	 */
	public boolean hasActiveSelection() 
    {
        return true;
    }

 

    /**
     * The drop point (0,0) is not used by the grid's insert helpers (insertText, pasteTable,
     * replaceWithCell), which place content at the model's caret.
     */
    public void paste()
    {
        Transferable trans = Toolkit.getDefaultToolkit().getSystemClipboard()
                        .getContents(null);
        dropTransferable(trans, new Point(0, 0));
        host.refreshScale();
        host.repaint();

    }

    

    /**
     * Row and column structure changes repaint the host window; fillRight repaints only this view.
     */
    public void insertRow()
    {
        host.model.insertRowBelow();
        host.repaint();
    }
    public void insertColumn()
    {
        host.model.insertColumnRight();
        host.repaint();
    }
    public void removeRow()
    {
        host.model.removeRow();
        host.repaint();
    }
    public void fillRight()
    {
    	host.model.fillRight();
    	repaint();
    }
    public  void selectAll()
    {
    	// Mode 3 with a null range selects everything.
    	host.model.selectRange(3, (CellRange) null);
    	repaint();
    }

    public void deleteSelectionAndRemove()
    {
        host.model.deleteSelectedCells();
        // The repaint target follows the model mode, as in extendSelection.
        if (host.model.mode == 0)
            repaint();
        else
            host.repaint();

    }

    public void dragOver(DropTargetDragEvent dtde)
    {
        // While dragging over the view, the selection follows the pointer one cell at a time.
        CellPoint p = host.model.cellAtPoint(dtde.getLocation());
        host.model.selectRange(0, new CellRange(p.row, p.col, 1,1 ));
        repaint();
    }

    public void dragEnter(DropTargetDragEvent dtde)
    {

    }

    protected void insertText(String text)
    {
        CellPoint p=host.model.getCaret();

        // The text is split into rows of column strings and written from the caret, creating cells
        // as needed. For example, [[a,b],[c]] at caret (2,3) fills (2,3)=a, (2,4)=b and (3,3)=c; a
        // cell that fails is skipped.
        List rows = StringUtil.splitTable(text);
        for (int i = 0; i < rows.size(); i++)
        {
            List cols = (List) rows.get(i);
            for (int j = 0; j < cols.size(); j++)
            {
                try
                {
                    Box.setText(host.model.cellAtOrCreate(p.row+i, p.col+j, true),(String) cols.get(j));
                }
                catch (Exception ex)
                {
                }
            }

        }
    }

    /**
     * The source table's size comes from its rowHeights and colWidths lengths. Each inner element
     * is deep-copied into this document at the caret offset, targets covered by a span are
     * skipped, and spans larger than 1 are recreated.
     */
    protected void pasteTable(TableCanvas item)
    {
        CellPoint p=host.model.getCaret();
        for (int i = 0; i < item.rowHeights.length; i++)
        {
            for (int j = 0; j < item.colWidths.length; j++)
            {
                try
                {
                    if(host.model.isCovered(p.row+i, p.col+j)) continue;
                    host.model.setCell(p.row+i, p.col+j, (Box) ContainerNode.deepCopy(
                                    getDefaultDocument(), item.cells[i][j].getInnerElement()));
                    
                    if(item.cells[i][j].rowSpan>1 ||item.cells[i][j].colSpan>1 )
                    host.model.setSpan(p.row+i, p.col+j,(item.cells[i][j].rowSpan),(item.cells[i][j].colSpan));
                }
                catch (Exception ex)
                {
                }
            }

        }
        // Column widths and row heights are copied after the cells, starting at the caret's column
        // and row.
        for (int i = 0; i < item.colWidths.length; i++)
        {
            host.model.setColWidth(p.col + i, item.colWidths[i]);
        }
        for (int i = 0; i < item.rowHeights.length; i++)
        {
            host.model.setRowHeight(p.row + i, item.rowHeights[i]);

        }


    }

    /**
     * Unlike moveDown2, this selects the cell below the caret without committing an open editor.
     */
    protected void moveDown()
    {
        CellPoint p=host.model.getCaret();
        getModel().selectRange(0, new CellRange(p.row+1, p.col, 1 ,1    ));
    }

   

    protected void replaceWithCell(ResizableElement item)
    {
        // Special items (checked by isSpecialItem) are passed to handleSpecialItem as an
        // ExportRequest and never enter the grid.
        if (isSpecialItem(item))
        {
            handleSpecialItem((ExportRequest) item.model);
            
            return;
        }

        CellPoint p=host.model.getCaret();
        Box cell = (Box) item.syncModel();

        // A blank or unnamed item inherits the attributes of the cell it replaces.
        if (item.getName().equals("__blank") || item.getName().length()==0)
        {
        	Box oldCell=host.model.cellAt(p.row, p.col);
            if (oldCell != null)
            {
                cell.applyAttributes(oldCell.getAttributes());
            }
        }
        cell.gridRow = p.row;
        cell.gridCol = p.col;
        // A ReportBase is stored as a plain Cell that carries over its attributes, sql, connection
        // name and the same child objects.
        if(cell instanceof ReportBase)
        {
        	
        	Cell cellCopy= new Cell(cell.context);
        	cellCopy.applyAttributes(cell.getAttributes());
        	cellCopy.sql=((ReportBase)cell).sql;
        	cellCopy.connection=((ReportBase)cell).connName;
        	cellCopy.children.addAll(cell.children);
        	cell=cellCopy;
        }
        host.model.setCell(p.row, p.col, cell);
    }

    /**
     * Routing: a single wrapped item becomes a table paste or one cell; several roots or own
     * content place the whole item as one cell; a single root places that root. The point p is not
     * used.
     */
    public void addItemAtCaret(ResizableElement item, Point p)
    {
        if (item.floatingItemsRoot.size() == 0
                        && item.floatingItems.size() == 1
                        && ((ItemBlock) item.floatingItems.get(0)).items.size() == 1
                        && ((ItemBlock) item.floatingItems.get(0)).items
                                        .get(0) instanceof ResizableElement)
        {
            ResizableElement reportItem = (ResizableElement) ((ItemBlock) item.floatingItems
                            .get(0)).items.get(0);
            if (reportItem instanceof TableCanvas)
            {
                pasteTable((TableCanvas) reportItem);
            }
            else
                replaceWithCell(reportItem);
        }

        else if (item.floatingItemsRoot.size() > 1 || item.hasContent())
        {
            replaceWithCell(item);
            
        }
        else if (item.floatingItemsRoot.size() == 1)
        {
            ResizableElement reportItem = (ResizableElement) item.floatingItemsRoot
                            .get(0);
            if (reportItem instanceof TableCanvas)
            {
                pasteTable((TableCanvas) reportItem);
            }
            else
                replaceWithCell(reportItem);
        }
       

    }

    protected void insertDocument(DocData doc, Point p)
    {
        // A document holding exactly one Sheet and no body elements is pasted as a table.
        if (doc.bodyElements.size() == 0 && doc.sections.size() == 1
                        && ((Group) doc.sections.get(0)).children.size() == 1
                        && ((Group) doc.sections.get(0)).children.get(0) instanceof Sheet)
        {
            ItemData table = (ItemData) ((Group) doc.sections
                            .get(0)).children.get(0);
            pasteTable((TableCanvas) ResizableElement.createFor(app, table));
        }
        else
        {
            // This local anchor shadows the field; the field stays untouched. Sections and body
            // elements are gathered into one box, copied into this document and routed through
            // addItemAtCaret.
            Box anchor = new Box(doc);
            anchor.children.addAll(doc.sections);
            anchor.children.addAll(doc.bodyElements);
            ResizableElement element = new ResizableElement(app,
                            (Box) ElementFactory.copyElement(
                                            getDefaultDocument(), anchor));

            addItemAtCaret(element, p);

        }

    }

    public void setElementType(String type)
    {
    	Box element = null;
    	String key = null;
    	// "textfield:key" is split so that, for example, "textfield:abc" gives key "abc" and type
    	// "textfield"; the key is later used as the text area type.
    	if(type.startsWith("textfield:"))
        {
        	key=type.substring("textfield:".length());
        	type="textfield";
        }
        List list = host.model.selectedCells();
        for (int j = 0; j < list.size(); j++)
        {
            Box source = (Box) list.get(j);
            HashMap map = source.getAttributes();
            // The branch taken depends on the type's position in TYPE_NAMES, so each index must
            // keep matching the class built for it. The new element is created from the source's
            // attribute map.
            for (int i = 0; i < TYPE_NAMES.length; i++)
            {
                if (TYPE_NAMES[i].equals(type))
                {
                    if (i == 0)
                    {
                        element = new BoxElement(getDefaultDocument(), map);
                    }
                    else if (i == 1)
                    {
                        element = new Box(getDefaultDocument(), map);
                    }
                    else if (i == 2)
                    {
                        element = new LineElement(getDefaultDocument(), map);
                    }
                    else if (i == 3)
                    {
                        // The source's shape is converted to a path string, and "Z" is appended to
                        // close it.
                        Shape shouldBeShape = source
                                        .createShape(((Graphics2D) getGraphics()));
                        element = new Note(getDefaultDocument(), map);
                        element.setAttribute("path", GraphicsUtil
                                        .shapeToPath(shouldBeShape)
                                        + "Z");

                    }
                    else if (i == 4)
                    {
                        element = new ParagraphElement(getDefaultDocument(),
                                        map);
                    }
                    else if (i == 5)
                    {
                        element = new IfBox(getDefaultDocument(), map);
                    }
                    else if (i == 6)
                    {
                        element = new ListElement(getDefaultDocument(), map);
                    }
                    else if (i == 7)
                    {
                        element = new TableCellElement(getDefaultDocument(),
                                        map);
                    }
                    else if (i == 8)
                    {
                        element = new ReportBase(getDefaultDocument(), map);
                    }
                    else if (i == 9)
                    {
                        element = new FrameElement(getDefaultDocument(), map);
                    }
                    else if (i == 10)
                    {
                        element = new SelectElement(getDefaultDocument(), map);
                    }
                    else if (i == 11)
                    {
                        element = new CheckboxElement(getDefaultDocument(), map);
                    }
                    else if (i == 12)
                    {
                        element = new GroupReport(
                                        getDefaultDocument(), map);
                    }
                    else if (i == 13)
                    {
                        element = new Sheet(getDefaultDocument(), map);
                        ((Sheet) element).setGridSize(1, 1);
                    }
                    else if (i == 14)
                    {
                        // The source is rendered to an image and stored as a data URI.
                        element = new ImageNode(getDefaultDocument(), map);
                        ((ImageNode) element).source = GraphicsUtil
                                        .toDataUri((Image) ItemData
                                                        .toImage((ItemData) source));
                    }
                    else if (i == 15)
                    {
                        element = new Picture2(getDefaultDocument(), map);
                    }
                    else if (i == 16)
                    {
                        element = new ExportRequest(getDefaultDocument(), map);
                    }
                    else if (i == 17)
                    {
                        element = new HeaderElement(getDefaultDocument(), map);
                    }
                    else if (i == 18)
                    {
                        // The source is serialised to XML and kept as the SVG markup.
                        element = new SvgElement(getDefaultDocument(), map);
                        ((SvgElement) element).xml = DocXml
                                        .toXmlDocument(source).asXML();
                    }
                    else if (i == 19)
                    {
                        element = new TextBoxElement(getDefaultDocument(), map);
                    }
                    else if (i == 20)
                    {
                    	element = new TextAreaElement(getDefaultDocument(), map);
                    	
                        // The value is taken from the source's toString unless it is already a
                        // text area. With no key, the type becomes "textarea" when the colFormats
                        // entry at the source's gridRow exceeds 48; the length check guards that
                        // index.
                        if (!(source instanceof TextAreaElement))
                            ((TextAreaElement) element).value = source.toString();
                        if(key==null)
                        {
                        if (source.gridRow<getModel().colFormats.length  && getModel().colFormats[source.gridRow] > 48)
                            ((TextAreaElement) element).type = "textarea";
                        }
                        else
                        {
                        	((TextAreaElement) element).type = key;
                        }
                        
                    }
                    else if (i == 21)
                    {
                        element = new Cell(getDefaultDocument(), map);
                    }

                    // Children carry over except for the two types whose content was just derived
                    // from the source.
                    if (!(element instanceof TextAreaElement || element instanceof SvgElement))
                        element.children.addAll(source.children);
                    host.model.setCell(source.gridRow, source.gridCol, element);
                    break;
                }

            }
        }

        // The panel is bound to the first selected cell as read back from the model after the
        // replacement.
        if (list.size() > 0)
            app.propertyPanel
                            .bindElement(((Box) host.model
                                            .selectedCells().get(0)));
        app.refreshCurrentDocument();
        repaint();
    }

    /**
     * Shorthand for host.model; the paint loop and several helpers use this accessor.
     */
    public SheetModel getModel()
    {
        return host.model;
    }

    /**
     * Always returns the origin; the mode and position are not used.
     */
    public Point locateCell(DocCanvas.Position2 position, int mode)
    {
        return new Point(0, 0);

    }

    

    public void typeString(String string)
    {
        
    }
    /**
     * Selects the cell, takes focus back from any editor and repaints the host.
     */
    private void showCell(CellPoint p)
    {
        host.model.selectRange(0, new CellRange(p.row, p.col, 1,1));
        requestFocus();
        host.repaint();
    }

    /**
     * Each of these caret moves commits the editor first. Left and Up stop at 0; Right and Down
     * have no upper limit.
     */
    protected void moveLeft()
    {
        commitEditor();
    	CellPoint p = host.model.getCaret();
        if(p.col>0) p.col--;
        showCell(p);
    }

    protected void moveRight()
    {
        commitEditor();
    	CellPoint p = host.model.getCaret();
        p.col++;
        showCell(p);
    }

    protected void moveUp()
    {
        commitEditor();
        CellPoint p = host.model.getCaret();
        if(p.row>0) p.row--;
        showCell(p);
    }

    protected void moveDown2()
    {
        commitEditor();
        CellPoint p = host.model.getCaret();
        p.row++;
        showCell(p);        
    }
    
    
    
}
