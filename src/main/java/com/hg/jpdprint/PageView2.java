/*
 * Lays out a document's pages as a grid of equally sized cells inside its own JScrollPane and
 * paints the visible cells, each with a shadow and a border, at the current scale.
 * getPreferredSize recomputes the columns, the rows and the horizontal centring offset from the
 * viewport width, and it refits the scale first when autoFit is set. paintComponent,
 * getCellLocation and getCellAt all depend on those values, so layout must have run before points
 * are mapped to pages. Input arrives through handleClick, handleMouseMove and handleKey, which
 * follow links, highlight them and move between pages through the shared page text field.
 * Positions travel as int triples of page index and unscaled in-page x and y.
 */
package com.hg.jpdprint;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Displays a zoomable and scrollable view of a document's pages.
 */
public class PageView2 extends JComponent {
    
    /** The distance between two pages */
    public static final int CELL_GAP = 10;
    /** The distance between page and component border */
    public static final int PAGE_PADDING = 10;
    /** The scroll pane containing this view */
    public JScrollPane scrollPane;
    /** The parent ViewerToolbar */
    protected ViewerToolbar viewer;
    /**
     * Yellow boxed label that setDocument adds as a child; showTooltip positions it, and setScale,
     * setDocument and hideTooltip hide it.
     */
    private JLabel tooltipLabel;
    /** The document to be displayed */
    protected PageDocument document;
    /**
     * Grid state written by getPreferredSize: the number of columns (never below 1), the number of
     * rows, and the extra left margin that centres the row of cells.
     */
    private int columns = 1;
    private int rows = 0;
    private int offsetX = 0;
    /** Whether page numbers are drawn on the pages */
    public boolean showPageNumbers = false;
    /** Whether the scale is refitted to the render mode on every layout */
    public boolean autoFit = false;
    
    /**
     * Render modes read by fitScale. Free leaves the scale alone, fixed width scales a page to
     * fixedWidth pixels, fit width fills the viewport width minus padding, and fit page fits the
     * whole page into the viewport.
     */
    public static final int MODE_FREE = 0;
    public static final int MODE_FIXED_WIDTH = 1;
    public static final int MODE_FIT_WIDTH = 2;
    public static final int MODE_FIT_PAGE = 3;
    
    /**
     * The mode takes effect only when fitScale runs, either on every layout when autoFit is set or
     * when it is called directly.
     */
    public int renderMode = MODE_FIT_WIDTH;
    /**
     * Pixels per internal page unit; every cell size and every coordinate conversion multiplies or
     * divides by it.
     */
    public double scale = 1.0;
    /**
     * Target page width in pixels for MODE_FIXED_WIDTH; for example, 100 with a 500-unit-wide page
     * gives a scale of 0.2.
     */
    public int fixedWidth = 100;
    public JPopupMenu popupMenu;
    public JTextField pageField;
    /**
     * The link under the mouse, stored as {Integer page index, link array}. handleMouseMove sets
     * it and paintComponent draws element 1 of the link array as a Shape highlight.
     */
    private Object[] selection;
    
    /**
     * Creates a new PageView2 to be displayed by the given viewer.
     */
    public PageView2(ViewerToolbar viewer) {
        this.viewer = viewer;
        // The view creates and wraps itself in its own scroll pane, so getParent() in
        // refreshLayout returns that pane's viewport.
        this.scrollPane = new JScrollPane(this);
        // One scroll step moves 20 pixels vertically.
        this.scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        this.scrollPane.setMinimumSize(new Dimension(0, 0));
        this.tooltipLabel = new JLabel();
        this.tooltipLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        this.tooltipLabel.setOpaque(true);
        this.tooltipLabel.setBackground(new Color(255, 255, 192));
        this.tooltipLabel.setVisible(false);
    }
    
    /**
     * Returns an array containing the location of the currently visible cell, with
     * [0]=page number, [1]=in-page x, [2]=in-page y, all coordinates are unmodified
     * internal page coordinates.
     */
    public int[] getVisibleCell() {
        // Maps the top-left corner of the visible area to a page triple; setScale uses it to keep
        // the same content in view.
        return getCellAt(getVisibleRect().getLocation());
    }
    
    /** Sets the page scale to be used for rendering pages */
    public void setScale(double scale) {
        // The visible cell is captured before the scale changes, because getCellAt divides by the
        // scale. After relayout, the same page point is scrolled back to the top-left corner.
        int[] cell = getVisibleCell();
        this.scale = scale;
        this.tooltipLabel.setVisible(false);
        // The tooltip font follows the zoom: 12 points at scale 1 and 6 at scale 0.5. Style 0 is
        // plain.
        this.tooltipLabel.setFont(new Font(this.tooltipLabel.getFont().getName(), 0, (int)(12 * scale)));
        refreshLayout();
        scrollToCell(cell);
    }
    
    /** Calculates the ideal size for this component */
    public Dimension getPreferredSize() {
        if (this.document != null) {
            // With autoFit, the scale is recomputed from the render mode on every layout pass, so
            // a change in viewport size changes the zoom.
            if (this.autoFit) fitScale();
            double rowWidth = getViewportWidth() - PAGE_PADDING * 2;
            // When more than one cell plus its gap fits, columns is the whole number of cells that
            // fit. For example, a 1000 px viewport gives rowWidth 980; with cells 300 wide plus a
            // gap of 10 that is 3.16, so 3 columns. The leftover 0.16 cell (50 px) is halved,
            // giving an offsetX of 25.
            if (rowWidth > getCellWidth() + CELL_GAP) {
                double columnsDouble = rowWidth / (getCellWidth() + CELL_GAP);
                this.columns = (int) Math.floor(columnsDouble);
                // A single page is instead centred by its own width: with rowWidth 980 and a 300
                // px cell, offsetX is 340.
                if (this.document.pageCount == 1) {
                    this.offsetX = (int) ((rowWidth - getCellWidth()) / 2d);
                    if (this.offsetX < 0) this.offsetX = 0;
                }
                else {
                    this.offsetX = (int) ((columnsDouble - this.columns) * (getCellWidth() + CELL_GAP) / 2d);
                }
            }
            else {
                // If the row is too narrow for one cell, the layout uses one column with no
                // offset, and the preferred width exceeds the viewport.
                this.offsetX = 0;
                this.columns = 1;
            }
            // This also guards the division below; for example, 7 pages in 3 columns give 3 rows.
            if (this.columns <= 0) this.columns = 1;
            this.rows = (int) Math.ceil((double) this.document.pageCount / (double) this.columns);
            // Each item of each page receives its cell's origin in component coordinates together
            // with the current scale. This is skipped when page numbers are shown or the document
            // has no data.
            if (!this.showPageNumbers && this.document.hasData) {
                for (int i=0; i<this.document.pageCount; i++) {
                    ArrayList c = this.document.getItems(i, true);
                    if (c != null) {
                        for (int k=0; k<c.size(); k++) {
                            ((Item)c.get(k)).setLocation(this, this.offsetX + PAGE_PADDING + i % this.columns * (getCellWidth() + CELL_GAP), PAGE_PADDING + i / this.columns * (getCellHeight() + CELL_GAP), this.scale);
                        }
                    }
                }
            }
            return new Dimension(PAGE_PADDING + this.columns * (getCellWidth() + CELL_GAP), PAGE_PADDING + this.rows * (getCellHeight() + CELL_GAP));
        }
        else return new Dimension(0, 0);
    }
    
    protected void paintComponent(Graphics g) {
        // Only the viewport's visible rectangle is cleared and tested against cells, so off-screen
        // pages are not drawn.
        Rectangle r = this.scrollPane.getViewport().getViewRect();
        
        // Drawing goes to a copy so that colour, font and hint changes do not leak into the
        // caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create(0, 0, getWidth(), getHeight());
        g2.setColor(UIManager.getColor("Label.background"));
        g2.fill(r);

        if (this.showPageNumbers) g2.setFont(new Font("", Font.PLAIN, 18));
        PageDocument.setRenderHints(g2);
        // Fixed-width mode overrides the shared hints with speed-oriented rendering.
        if (this.renderMode == MODE_FIXED_WIDTH) g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        // Each paint writes the first page of the topmost visible row into the page field. For
        // example, cell height 500, gap 10, 2 columns and a view top of 1100 give row 2, so page
        // 5. This overwrites what goToPage wrote once the view repaints.
        if (this.pageField != null) this.pageField.setText(String.valueOf(r.y / (getCellHeight() + CELL_GAP) * this.columns + 1));
        
        Color baseColor = g2.getColor();
        for (int y=0; y<this.rows; y++) {
            for (int x=0; x<this.columns; x++) {
                // The second condition skips the empty cells at the end of the last row.
                if (
                    r.intersects(this.offsetX + PAGE_PADDING + x * (getCellWidth() + CELL_GAP), PAGE_PADDING + y * (getCellHeight() + CELL_GAP), getCellWidth(), getCellHeight()) 
                    && y * this.columns + x < this.document.pageCount
                ) {
                    // The gray rectangle, shifted 4 px right and down, is the drop shadow. The
                    // same rectangle is then moved back onto the cell, filled white and finally
                    // outlined.
                    Rectangle pageRect = new Rectangle(this.offsetX + PAGE_PADDING + x * (getCellWidth() + CELL_GAP) + 4, PAGE_PADDING + y * (getCellHeight() + CELL_GAP) + 4, getCellWidth(), getCellHeight()); 
                    g2.setColor(Color.GRAY);
                    g2.fill(pageRect);
                    pageRect.setFrame(pageRect.getX() - 4, pageRect.getY() - 4, pageRect.getWidth(), pageRect.getHeight());
                    g2.setColor(Color.WHITE);
                    g2.fill(pageRect);
                    g2.setColor(baseColor);
                    // The page draws into a child graphics whose origin is the cell corner and
                    // whose clip is the cell. After scaling, page code works in unscaled internal
                    // units.
                    Graphics2D pg = (Graphics2D) g2.create(this.offsetX + PAGE_PADDING + x * (getCellWidth() + CELL_GAP), PAGE_PADDING + y * (getCellHeight() + CELL_GAP), getCellWidth(), getCellHeight());
                    pg.scale(this.scale, this.scale);
                    // The optional document background image is drawn under every page before its
                    // content.
                    if (this.document.getBackground() != null) pg.drawImage(this.document.getBackground(), null, 0, 0);
                    this.document.getPage(y * this.columns + x).drawPage(pg, false);
                    g2.setColor(Color.DARK_GRAY);
                    g2.draw(pageRect);
                    if (this.showPageNumbers) {
                        g2.setColor(Color.GRAY);
                        g2.drawString(String.valueOf(y * this.columns + x + 1), pageRect.x + g.getFont().getSize() / 4, pageRect.y + pageRect.height / 2 + g.getFont().getSize() / 2);
                    }
                }
            }
        }
        // The highlight is anchored at the selected page's cell origin and scaled like the page.
        if (this.selection != null) {
            Object[] objects = (Object[]) this.selection[1];
            BoxNode.drawHighlight(g2, (Shape)objects[1], getCellLocation(new int[]{((Integer) this.selection[0]).intValue(), 0, 0}), this.scale, this.scale);
        }
    }
    
    /** Sets zoom level to fit document to current viewport size. */
    public void fitScale() {
        if (this.renderMode == MODE_FIXED_WIDTH) {
            // For example, fixedWidth 100 and pageWidth 400 give a scale of 0.25.
            this.scale = this.fixedWidth / (double) this.document.pageWidth;
        }
        else if (this.renderMode == MODE_FIT_WIDTH) {
            // For example, a viewport width of 820 and a page width of 400 give (820 - 20) / 400 =
            // 2.0.
            this.scale = (getViewportWidth() - 2 * PAGE_PADDING) / (double) this.document.pageWidth;
        }
        else if (this.renderMode == MODE_FIT_PAGE) {
            Dimension d = getViewportSize();
            // This compares aspect ratios: a page relatively wider than the viewport is fitted by
            // width, otherwise by height. The margin term 2 * PAGE_PADDING / 2 evaluates to 10.
            if ((double) this.document.pageWidth / (double) this.document.pageHeight > (double) d.width / (double) d.height) {
                this.scale = (d.width - 2 * PAGE_PADDING / 2) / (double) this.document.pageWidth;
            }
            else {
                this.scale = (d.height - 2 * PAGE_PADDING / 2) / (double) this.document.pageHeight;
            }
        }
    }
    
    private int getViewportWidth() {
        return (int)getViewportSize().getWidth();
    }
    
    private Dimension getViewportSize() {
        Dimension d = this.scrollPane.getViewport().getSize();
        // The scroll bar's thickness is subtracted only while the bar is hidden. When it is
        // visible the viewport is already narrower, so in both cases the size excludes the bar.
        if (!this.scrollPane.getVerticalScrollBar().isVisible()) d.width -= this.scrollPane.getVerticalScrollBar().getWidth();
        if (!this.scrollPane.getHorizontalScrollBar().isVisible()) d.height -= this.scrollPane.getHorizontalScrollBar().getHeight();
        return d;
    }
    
    private int getCellHeight() {
        // Cell sizes are truncated to whole pixels; for example, 297 units at scale 1.5 give 445.
        return (int)(this.document.pageHeight * this.scale);
    }
    
    private int getCellWidth() {
        return (int)(this.document.pageWidth * this.scale);
    }

    /** Sets the document to be displayed */
    public void setDocument(PageDocument document) {
        this.document = document;
        // removeAll drops any previous children, and the tooltip label is re-added hidden, so it
        // stays the only child.
        removeAll();
        this.tooltipLabel.setVisible(false);
        add(this.tooltipLabel);
        refreshLayout();
    }
    
    public void refreshLayout() {
        // Laying out the viewport asks getPreferredSize again, which recomputes the columns, rows
        // and offset before scrolling uses them.
        getParent().doLayout();
        this.scrollPane.updateUI();
    }
    
    /** 
     * Scrolls the view so the given cell comes to rest at the top-left corner of it.
     * @param cell An array containing the location of the cell to be scrolled to, with
     * [0]=page number, [1]=in-page x, [2]=in-page y, all coordinates are unmodified
     * internal page coordinates.
     */
    public void scrollToCell(int[] cell) {
        Point l = getCellLocation(cell);
        // Requesting a viewport-sized rectangle that starts at the point makes the viewport scroll
        // so the point sits at its top-left corner, as far as the content allows.
        scrollRectToVisible(new Rectangle(l.x, l.y, this.scrollPane.getViewport().getWidth(), this.scrollPane.getViewport().getHeight()));
    }
    
    /**
     * Returns the location of the given cell in component coordinates.
     * @param cell An array containing the location of the cell, with
     * [0]=page number, [1]=in-page x, [2]=in-page y, all coordinates are unmodified
     * internal page coordinates.
     */
    public Point getCellLocation(int[] cell) {
        int page = cell[0];
        Point r = new Point();
        // For example, page 4 in 3 columns with 300x400 cells, offsetX 25, scale 1 and in-page
        // point (10, 20) gives x = 310 + 25 + 10 + 10 = 355 and y = 410 + 10 + 20 = 440.
        r.x = (page % this.columns) * (getCellWidth() + CELL_GAP) + this.offsetX + PAGE_PADDING + (int)(cell[1] * this.scale);
        r.y = (page / this.columns) * (getCellHeight() + CELL_GAP) + PAGE_PADDING + (int)(cell[2] * this.scale);
        return r;
    }
    
    /**
     * Returns an array containing the location of the cell at given point, with
     * [0]=page number, [1]=in-page x, [2]=in-page y, all coordinates are unmodified
     * internal page coordinates.
     */
    protected int[] getCellAt(Point location) {
        // This is the inverse of getCellLocation. With the same layout, point (355, 440) gives r =
        // (320, 430), page 1 * 3 + 1 = 4, and remainders (10, 20). Callers compare element 0 with
        // pageCount before using it.
        Point r = new Point(location.x - this.offsetX - PAGE_PADDING, location.y - PAGE_PADDING);
        int pageNumber = r.y / (getCellHeight() + CELL_GAP) * this.columns + r.x / (getCellWidth() + CELL_GAP);
        r.x = r.x % (getCellWidth() + CELL_GAP);
        r.y = r.y % (getCellHeight() + CELL_GAP);
        return new int[]{
            pageNumber,
            (int)(r.x / this.scale),
            (int)(r.y / this.scale),
        };
    }
    
    /**
     * Missing or non-numeric link parts count as 0.
     */
    private static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s);
        }
        catch (Exception x) {
            return 0;
        }
    }
    
    public void handleClick(Point p) {
        requestFocus();
        int[] cell = getCellAt(p);
        if (cell[0] < this.document.pageCount) {
            Object[] link = this.document.getPage(cell[0]).findLinkAt(cell[1], cell[2]);
            if (link != null) {
                String dest = (String) link[0];
                // "#page,x,y" jumps inside the document, "#:name" jumps to a named target, and any
                // other destination is handed to the viewer's go.
                if (dest.startsWith("#")) {
                    if (!dest.startsWith("#:")) {
                        // For example, "#3,40" gives {3, 40, 0}, and the decrement below turns the
                        // 1-based page 3 into index 2.
                        String[] parts = dest.substring(1).split(",");
                        int[] c = new int[3];
                        for (int i=0; i<c.length; i++) {
                            if (parts.length > i) c[i] = parseIntOrZero(parts[i]);
                        }
                        if (c[0] > 0) c[0]--;
                        scrollToCell(c);
                    }
                    else {
                        // The viewer resolves the name. The column's size, scale and precision
                        // fields are used as page, x and y, and an unknown name does nothing.
                        Column column = this.viewer.findColumn(dest.substring(2));
                        if (column != null) scrollToCell(new int[]{column.size, column.scale, column.precision});
                    }
                }
                else {
                    this.viewer.viewer.go(dest);
                }
            }
        }
    }
    
    public void handleMouseMove(Point p) {
        int[] cell = getCellAt(p);
        if (cell[0] < this.document.pageCount) {
            Page page = this.document.getPage(cell[0]);
            Object[] link = page.findLinkAt(cell[1], cell[2]);
            if (link != null) {
                // A new selection and a repaint happen only when a different link object (compared
                // by reference) is under the mouse, so movement within one link does not repaint
                // on each event.
                if (this.selection == null || this.selection[1] != link) {
                    this.selection = new Object[]{new Integer(cell[0]), link};
                    repaint();
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            else {
                if (this.selection != null) {
                    this.selection = null;
                    repaint();
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            
            // The tooltip shows element 0 of the hit, escaped because escapeHtml wraps it as HTML.
            // With no hit, the tooltip is cleared.
            Object[] hit = page.findHit(cell[1], cell[2]);
            if (hit != null) {
                setToolTipText(escapeHtml((String) hit[0]));
            }
            else {
                setToolTipText(null);
            }
        }
    }
    
    private String escapeHtml(String s) {
        // The <html> prefix makes Swing render the tooltip as HTML, which is why characters with
        // HTML meaning must be replaced below.
        StringBuffer r = new StringBuffer("<html><body>");
        // Parallel arrays: c[k] is replaced by e[k]. Each character is handled once, so inserted
        // entities are never escaped again. Spaces become &nbsp; so runs of spaces survive in the
        // HTML tooltip.
        char[] c = new char[]{'<', '>', ' ', '&', '\n'};
        String[] e = new String[]{"&lt;", "&gt;", "&nbsp;", "&amp;", "<br>"};
        for (int i=0; i<s.length(); i++) {
            boolean appended = false;
            for (int k=0; k<c.length; k++) {
                if (s.charAt(i) == c[k]) {
                    r.append(e[k]);
                    appended = true;
                    break;
                }
            }
            if (!appended) r.append(s.charAt(i));
        }
        r.append("</body></html>");
        return r.toString();
    }

    public void showPopup(Point p) {
        this.popupMenu.show(this, p.x, p.y);
    }
    
    /**
     * Field text that is not a number counts as page 1, so previous then clamps to 1 and next goes
     * to 2.
     */
    private int getPageFromField() {
        try {
            return Integer.parseInt(this.pageField.getText());
        }
        catch (Exception x) {}
        return 1;
    }
    
    public void previousPage() {
        goToPage(getPageFromField() - 1);
    }
    
    public void nextPage() {
        goToPage(getPageFromField() + 1);
    }
    
    public void firstPage() {
        goToPage(1);
    }
    
    public void lastPage() {
        goToPage(this.document.pageCount);
    }
    
    public void goToFieldPage() {
        goToPage(getPageFromField());
    }

    public void goToPage(int pageNumber) {
        // The number is clamped to 1..pageCount (0 becomes 1, and 9 with 7 pages becomes 7). The
        // clamped number is shown, then the view scrolls to the top-left of page index pageNumber
        // - 1.
        if (pageNumber <= 0) pageNumber = 1;
        if (pageNumber > this.document.pageCount) pageNumber = this.document.pageCount;
        this.pageField.setText(String.valueOf(pageNumber));
        scrollToCell(new int[]{pageNumber - 1, 0, 0});
    }

    protected void handleKey(KeyEvent e) {
        int k = e.getKeyCode();
        // Only Home, End, '=' and '-' are handled; zooming is delegated to the viewer.
        if (k == KeyEvent.VK_HOME) firstPage(); 
        else if (k == KeyEvent.VK_END) lastPage(); 
        else if (k == KeyEvent.VK_EQUALS) viewer.zoomIn();
        else if (k == KeyEvent.VK_MINUS) viewer.zoomOut();
    }

    public void hideTooltip() {
        this.tooltipLabel.setVisible(false);
    }

    public void showTooltip(String tip, JComponent component) {
        if (tip != null) {
            this.tooltipLabel.setText(tip);
            this.tooltipLabel.setSize(this.tooltipLabel.getPreferredSize());
            // The label is placed just above the given component, using that component's x and y,
            // which are relative to its parent.
            this.tooltipLabel.setLocation(component.getX(), component.getY() - this.tooltipLabel.getHeight());
        }
        // A null tip hides the label and leaves its last text and position in place.
        this.tooltipLabel.setVisible(tip != null);
    }
}
