/*
 * Implements an editable document canvas as a Swing component. Paragraphs are ItemBlock objects in
 * floatingItems, and they are split into laid-out Row2 lines in rows; each row's items are
 * FlowItem text runs or inline ResizableElement children, while other ResizableElement children
 * sit at free positions in floatingItemsRoot. Keyboard, mouse and drag events move a Position2
 * caret and a Selection over rows, and editing methods change row items and then call
 * ensureCaretRowListed, rebuildRow or rebuildFromRows so that blocks and rows agree again before
 * painting. setupListeners must run before use, since it creates the first empty paragraph, the
 * rubber band and every listener. Paste and drop share dropTransferable, which picks a handler by
 * data flavor, and the tool mode from app.getViewCount() decides whether a mouse release selects
 * or creates an element.
 */
package com.app.doc;

import com.hg.data.RowSet;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ListTransferable;
import com.sollatec.swing.StringValue;
import com.hg.util.CharsetDetector;
import com.hg.util.ValueConverter;
import com.hg.util.RowSetXml;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.Reflect;
import com.hg.util.SystemProperties;
import com.hg.util.FileUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.dom4j.io.SAXReader;

/**
 * Acts as its own drop target, drag source listener and drag gesture listener, and exposes its
 * paragraph text through getValue and setValue for StringValue. Subclasses supply the document,
 * paddings, item margin, paging height, vertical alignment and nesting rule through the protected
 * hooks, which return fixed defaults in this class.
 */
public class DocCanvas extends JComponent implements DropTargetListener, DragSourceListener, DragGestureListener, StringValue
{
    /**
     * Owning editor; it supplies the tool mode, toolbars, panels, zoom, grid step and the item
     * margin that most geometry in this class adds or subtracts.
     */
    protected DocBuilder app;
    /**
     * Element type codes; each value is the index of its name in TYPE_NAMES, and
     * createItemFromTemplate matches a requested name by that position.
     */
    public final static int TYPE_ELLIPSE = 0;
    public final static int TYPE_RECTANGLE = 1;
    public final static int TYPE_POLYGON = 2;
    public final static int TYPE_PATH = 3;
    public final static int TYPE_TEXT = 4;
    public final static int TYPE_IF = 5;
    public final static int TYPE_FOR = 6;
    public final static int TYPE_WHILE = 7;
    public final static int TYPE_TABLE = 8;
    public final static int TYPE_COLUMN = 9;
    public final static int TYPE_PAGESET = 10;
    public final static int TYPE_CROSSTABLE = 11;
    public final static int TYPE_GROUP = 12;
    public final static int TYPE_TABLE2 = 13;
    public final static int TYPE_IMG = 14;
    public final static int TYPE_CHART = 15;
    public final static int TYPE_XDOC = 16;
    public final static int TYPE_EXTELE = 17;
    public final static int TYPE_GSHAPE = 18;
    public final static int TYPE_HTML = 19;
    public final static int TYPE_TEXTFIELD = 20;
    public final static int TYPE_CROSS = 21;
    public final static int TYPE_BARCODE = 22;
    public final static int TYPE_DIC = 23;
    public final static int TYPE_SWITCH = 24;

    /**
     * Ordered ItemBlock paragraphs; layoutRows splits each one into Row2 lines, and getPlainText,
     * rebuilds and caretToPoint read this list rather than rows.
     */
    public ArrayList floatingItems = new ArrayList();
    /**
     * Free-positioned ResizableElement children, which are also Swing children; list order is
     * their stacking order, and relayoutFloatingItems restores the child order from it.
     */
    public ArrayList floatingItemsRoot = new ArrayList();
    /**
     * ResizableElement children that also sit inside some row's items and flow with the text;
     * taking one out of a row without removeEmbeddedItem leaves it as a child component.
     */
    public ArrayList embeddedItems = new ArrayList();
    /**
     * Laid-out lines in top-to-bottom order; each Row2 carries its block, items, index, y and
     * height, and the caret, anchor and selection positions index into this list.
     */
    public ArrayList rows = new ArrayList();
    /**
     * Point of the last mouse press or plain move; mouseDragged does not update it, so during a
     * drag it stays the press point that bands and ranges start from.
     */
    protected Point mousePoint;
    /**
     * Set to the current pointer on every drag and release; a release at exactly mousePoint counts
     * as a plain click in onMouseReleased.
     */
    protected Point dragStartPoint;
    protected Selection selection = new Selection();
    /**
     * Caret as row line, item index and offset; caretAnchor is the fixed end that Shift extends a
     * selection from, and most moves copy the caret into it.
     */
    protected Position2 caret = new Position2();
    protected Position2 caretAnchor = new Position2();
    public SelectionHandler rubberBand;
    /**
     * Selection flag that parent canvases read and set on element instances; free and inline
     * elements are marked selected through it.
     */
    public boolean selected = false;
    /**
     * Component from app.getRecentMenu(), attached while this canvas has focus and moved to the
     * caret bounds; it is null while unfocused, which makes refreshEditorBounds request focus.
     */
    protected DocMenuHelper focusOverlay;
    /**
     * True after a press inside an existing text range, so the following drag moves that text
     * instead of starting a new range; dragGestureRecognized resets it.
     */
    protected boolean dragging = false;
    /**
     * Direction codes handed to moveSelection for Ctrl with an arrow key.
     */
    protected static int ALIGN_LEFT = 0;
    protected static int ALIGN_RIGHT = 1;
    protected static int ALIGN_TOP = 2;
    protected static int ALIGN_BOTTOM = 3;
    protected static int ALIGN_CENTER = 4;
    protected static int ALIGN_MIDDLE = 5;
    /**
     * Paired by position with CLOSE_BRACKETS: typing a character found here inserts it together
     * with the character at the same index there, and Backspace between such a pair removes both.
     * The first three characters pair with themselves.
     */
    public final static String OPEN_BRACKETS = "#'\"<{([\u3016\u3010\u300a\uff08";
    public final static String CLOSE_BRACKETS = "#'\">})]\u3017\u3011\u300b\uff09";
    /**
     * Page spans of the paged layout: each Point holds a page's first row index in x and its last
     * row index in y.
     */
    protected ArrayList lineBreakPoints = new ArrayList();
    /**
     * Index of the last choice in askPasteMode, offered as the default next time; it is static, so
     * it is shared by every canvas.
     */
    private static int lastPasteChoice = 0;
    /**
     * True while a drag hovers over this canvas; dragExit and drop clear it.
     */
    protected boolean dropHighlight = false;
    /**
     * Last pointer location seen by dragOver, so the caret is recomputed only when the pointer
     * really moves.
     */
    private Point lastDropPoint = new Point(0, 0);
    /**
     * Names by type code; index 25, "line", has no TYPE_ constant and createItemFromTemplate
     * matches it by the number 25.
     */
    protected static String[] TYPE_NAMES = { "ellipse", "rectangle", "polygon", "path", "text", "if", "for", "while", "table", "column", "pageset", "crosstable", "group", "table2", "img", "chart", "xdoc", "extele", "gshape", "html", "textfield", "cross", "barcode", "dic", "switch", "line" };

        /**
         * Vertical placement of the rows when not paged; any value other than "top" lets
         * layoutRowsWrapped shift all rows for "center" or "bottom".
         */
        protected String getVerticalAlign()
        {
            return "top";
        }

        /**
         * Appends a free element to the stacking list and the children, then rebuilds the child
         * order so it follows the list.
         */
        public void addFloatingItem(ResizableElement item)
        {
            floatingItemsRoot.add(item);
            this.add(item);
            this.relayoutFloatingItems();
        }

        /**
         * Removes every free element and re-adds them from last to first, so they follow all other
         * children and the list's first entry ends up as the last child added.
         */
        private void relayoutFloatingItems()
        {
            for (int i = 0; i < floatingItemsRoot.size(); i++)
            {
                this.remove((Component) floatingItemsRoot.get(i));
            }
            for (int i = floatingItemsRoot.size() - 1; i >= 0; i--)
            {
                this.add((Component) floatingItemsRoot.get(i));
            }
            this.repaint();
        }

        /**
         * Registers an inline element and makes it a child; the caller must also put it into a
         * row's items, as insertItemAtCaret and addItemAtCaret do.
         */
        public void addEmbeddedItem(ResizableElement item)
        {
            embeddedItems.add(item);
            this.add(item);
            this.repaint();
        }

        /**
         * Takes a free element out of the stacking list and the children.
         */
        public void removeFloatingItem(ResizableElement item)
        {
            floatingItemsRoot.remove(item);
            this.remove(item);
            this.repaint();
        }

        /**
         * Unregisters an inline element and removes the child; callers take it out of its row's
         * items themselves.
         */
        public void removeEmbeddedItem(ResizableElement item)
        {
            embeddedItems.remove(item);
            this.remove(item);
            this.repaint();
        }

        /**
         * Applies new bounds to the focused item, snapped to the grid step. A ShapeItem is first
         * told the raw size, sign included, before negative sizes are normalized below.
         */
        public void moveResizeItem(ItemFocus focus, int nx, int ny, int nw, int nh)
        {
            if (focus.item instanceof ShapeItem)
            {
                ((ShapeItem) focus.item).resize(nw, nh);
            }

            // A negative width means the item was dragged past its left edge: the width turns
            // positive and x moves left by it, so x 100 with width -30 becomes x 70 with width 30;
            // height works the same way for y.
            if (nw < 0)
            {
                nw = Math.abs(nw);
                nx -= nw;
            }
            if (nh < 0)
            {
                nh = Math.abs(nh);
                ny -= nh;
            }
            // Each of the four values is divided by app.getStepPx(), rounded with Math.round and
            // multiplied back, so with a step of 5 an x of 72 becomes 70.
            focus.setBounds((int) (Math.round(nx / app.getStepPx()) * app.getStepPx()), (int) (Math.round(ny / app.getStepPx()) * app.getStepPx()), (int) (Math.round(nw / app.getStepPx()) * app.getStepPx()), (int) (Math.round(nh / app.getStepPx()) * app.getStepPx()));
        }

    /**
     * Only stores the editor; setupListeners builds the first paragraph, the rubber band and the
     * listeners and must be called before the canvas is used.
     */
    public DocCanvas(DocBuilder app)
    {
        this.app = app;
    }

    protected void setupListeners()
    {
        // Null layout: children keep the bounds set by layoutRows, moveResizeItem and explicit
        // setBounds calls.
        this.setLayout(null);
        // Empty traversal key sets keep Tab and Shift+Tab inside the canvas, so onKeyTyped
        // receives them and can indent the selected paragraphs.
        this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet());
        this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new HashSet());
        // A canvas with no paragraphs gets one block holding an empty FlowItem, so after layout
        // the caret has a row and an item to point at.
        if (this.floatingItems.size() == 0)
        {
            ItemBlock block = new ItemBlock(app, getDefaultDocument());
            FlowItem flowItem = new FlowItem(block, getDefaultDocument());
            block.items.add(flowItem);
            this.floatingItems.add(block);
        }
        // Rows are laid out before the rubber band exists; layoutRows does nothing while the
        // component is narrower than 40 pixels.
        this.layoutRows();

        // Rubber band used both for area selection of free elements and as the outline of an
        // element being drawn or dropped.
        this.rubberBand = new SelectionHandler(this, false);
        this.addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent e)
            {
                onKeyTyped(e);
            }

            public void keyPressed(KeyEvent e)
            {
                onKeyPressed(e);
            }

            public void keyReleased(KeyEvent e)
            {
            }
        });
        this.setFocusable(true);
        this.addFocusListener(new FocusListener()
        {
            // On focus the shared caret component moves into this canvas and is placed at the
            // caret, and the editor records this canvas as focused; an element canvas also loads
            // its properties into the bottom panel.
            public void focusGained(FocusEvent e)
            {
                focusOverlay = app.getRecentMenu();
                DocCanvas.this.add(focusOverlay);
                refreshEditorBounds();
                repaint();
                app.setFocusedItem((DocCanvas) e.getSource());
                if (DocCanvas.this instanceof ResizableElement)
                    app.bottomPanel.load((ResizableElement) DocCanvas.this);
            }

            // Detaching the shared caret component lets the next focused canvas attach it.
            public void focusLost(FocusEvent e)
            {
                repaint();
                focusOverlay = null;
                DocCanvas.this.remove(app.getRecentMenu());
            }
        });
        this.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A single click selects this canvas first when it is not selected yet; the right
                // button then opens the context menu instead of the click hook, while a double
                // click selects the text fragments at the caret.
                if (e.getClickCount() == 1)
                {
                    if (!selected)
                    {
                        selectOnClick(e);
                    }
                    if (e.getButton() == MouseEvent.BUTTON3)
                    {
                        showContextMenu(e);
                    } else
                    {
                        onMouseClicked(e.getX(), e.getY(), e);
                    }
                } else if (e.getClickCount() == 2)
                {
                    onDoubleClick(e);
                }
            }

            public void mousePressed(MouseEvent e)
            {
                // Right-button presses and releases are ignored so the context menu does not move
                // the caret or start a rubber band.
                if (e.getButton() != MouseEvent.BUTTON3)
                    onMousePressed(e.getX(), e.getY(), e);
            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.getButton() != MouseEvent.BUTTON3)
                    onMouseReleased(e.getX(), e.getY(), e);
            }

            public void mouseEntered(MouseEvent e)
            {
                onMouseEntered(e);
            }

            public void mouseExited(MouseEvent e)
            {
                onMouseExited(e);
            }
        });
        this.addMouseMotionListener(new MouseMotionListener()
        {
            public void mouseDragged(MouseEvent e)
            {
                onMouseDragged(e.getX(), e.getY(), e);
            }

            public void mouseMoved(MouseEvent e)
            {
                // Plain moves update mousePoint and the cursor; a later press overwrites the
                // point, and a drag keeps the press point.
                mousePoint = new Point(e.getX(), e.getY());
                updateCursor(e);
            }
        });
        // Registers this canvas as drop target and as drag gesture source for copy or move; the
        // events come back to the listener methods of this class.
        new DropTarget(this, this);
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);

    }

    protected void onMouseClicked(int x, int y, MouseEvent e)
    {
    }

    protected void onMouseEntered(MouseEvent e)
    {
    }

    protected void onMouseExited(MouseEvent e)
    {
    }

    /**
     * Shows or hides entries of the shared context menu by fixed offsets from start: the entries
     * at start, start+8, start+9 and start+11. Changing the order of the menu's components breaks
     * this mapping.
     */
    protected void configureMenuItems(JPopupMenu menu, int start)
    {
        JMenuItem item = (JMenuItem) menu.getComponent(start);
        if (this instanceof ResizableElement && this.getParent() != null && this.getParent() instanceof DocCanvas)
        {
            // True when this element is not among the parent's free items, so it flows inline; the
            // label of the entry at start is picked from this flag.
            boolean floatingItem = !((DocCanvas) this.getParent()).floatingItemsRoot.contains(this);
            item.setVisible(true);
            item.setText(floatingItem ? "\u6d6e\u52a8" : "\u5d4c\u5165");
            // SVG views show the entry at start+9 in place of the one at start+8, and the entry at
            // start+11 shows only for inline elements.
            boolean svgShape = this instanceof SvgView;
            menu.getComponent(start + 8).setVisible(!svgShape);
            menu.getComponent(start + 9).setVisible(svgShape);
            menu.getComponent(start + 11).setVisible(floatingItem);
        } else
        {
            // A canvas that is not an element inside another canvas hides the element entries;
            // start+11 stays visible unless this is the page view.
            item.setVisible(false);
            menu.getComponent(start + 8).setVisible(false);
            menu.getComponent(start + 9).setVisible(false);
            menu.getComponent(start + 11).setVisible(!(this instanceof PageLayoutView));
        }

    }

    protected void showContextMenu(MouseEvent e)
    {
        this.configureMenuItems(app.menuFactory, 0);
        app.menuFactory.show(this, e.getX(), e.getY());
    }

    /**
     * Moves the caret component to the caret's bounds and syncs the toolbars with the paragraph
     * and with the run or element under the caret.
     */
    protected void refreshEditorBounds()
    {
        try
        {
            // With no rows or an out-of-range line this throws, and the empty catch below leaves
            // everything unchanged.
            Row2 row = (Row2) this.rows.get(this.caret.line);
            // Without the caret component the method only asks for focus; focusGained then
            // attaches it and calls back here.
            if (focusOverlay == null)
                requestFocus();
            if (focusOverlay != null)
            {
                focusOverlay.setBounds(row.caretBounds(this.caret.item, this.caret.offset));
                // Caret bounds come from the row, so the item margin is added to x to match the
                // row's drawing position.
                focusOverlay.setLocation(focusOverlay.getX() + this.getItemMargin(), focusOverlay.getY());
                Object item = this.getCurrentItem();

                app.topBarHandler.readFrom(row.block);
                if (item instanceof FlowItem)
                {
                    // A run with text pushes its style into the toolbar; an empty run takes the
                    // toolbar's current style instead, so text typed next gets what the toolbar
                    // shows.
                    if (((FlowItem) item).getText().length() > 0)
                        app.topBar.loadStyle((FlowItem) item);
                    else
                        app.topBar.saveStyle((FlowItem) item);
                } else if (item instanceof ResizableElement)
                {
                    app.topBar.loadFromElement((ResizableElement) item);
                }
            }
        } catch (Exception ex)
        {
        }
    }

    protected void onDoubleClick(MouseEvent e)
    {
        // A double click on text selects the adjacent same-styled runs, narrowed to a {% %}
        // expression when the caret is inside one.
        if (this.getCurrentItem() instanceof FlowItem)
        {
            this.collectFragmentsAtCaret(true);
        }
    }

    /**
     * Handles a left-button press. In select mode, tool mode 0, it focuses, starts a text drag or
     * a rubber band, and places the caret; in a drawing mode it only starts the rubber band, and
     * the element is created on release.
     */
    protected void onMousePressed(int x, int y, MouseEvent e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            int viewMode = app.getViewCount();
            mousePoint = new Point(x, y);
            if (!selected)
            {
                selectOnClick(e);
            }

            if (viewMode == 0)
            {
                // An inline element first becomes the parent's selected one-unit range, so
                // keyboard edits in the parent act on it.
                if (this.isEmbedded())
                {
                    ((DocCanvas) this.getParent()).selectItemInRow(this);
                }
                this.requestFocus();
                if (focusOverlay == null)
                {
                    focusOverlay = app.getRecentMenu();
                    this.add(app.getRecentMenu());
                }
                if (this.isSelectable())
                {
                    dragging = false;
                    // A press inside a non-empty text range arms dragging so that range can be
                    // moved; anywhere else the range is cleared and a zero-size rubber band starts
                    // at the press point.
                    if (selection.isRangeNonEmpty())
                    {
                        Position2 position = positionAtPoint(e.getPoint());
                        if (position != null && position.compareTo(selection.start) >= 0 && position.compareTo(selection.end) <= 0)
                        {
                            dragging = true;
                        }
                    }
                    if (!dragging)
                    {
                        this.clearSelection();
                        rubberBand.setBounds(x, y, 0, 0);
                        rubberBand.setActive(true);
                        // The index runs over free elements and then inline elements; each
                        // selected one is deselected unless Shift is held, so Shift adds to the
                        // element selection.
                        for (int i = 0; i < this.floatingItemsRoot.size() + this.embeddedItems.size(); i++)
                        {

                            DocCanvas item = null;
                            if (i < this.floatingItemsRoot.size())
                            {
                                item = (ResizableElement) this.floatingItemsRoot.get(i);
                            } else
                            {
                                item = (ResizableElement) this.embeddedItems.get(i - this.floatingItemsRoot.size());
                            }
                            if (!e.isShiftDown() && item.selected)
                            {
                                item.selected = false;
                                item.repaint();
                            }
                        }
                    }
                }
            } else
            {
                rubberBand.setBounds(x, y, 0, 0);
                rubberBand.setActive(true);
            }
            // The caret goes to the pressed position; with Shift the range from the old anchor to
            // here becomes the selection, otherwise the anchor follows the caret.
            Position2 position = positionAtPoint(mousePoint);

            if (position != null)
            {
                caret = position;
                if (e.isShiftDown())
                {
                    this.setSelectionRange(caret, caretAnchor);
                } else
                {
                    caretAnchor.copyFrom(caret);
                }
                this.refreshEditorBounds();
            }
            this.repaint();
        }
    }

    /**
     * Selects an inline element as a one-unit range: offsets 0 to 1 in its row mark the element as
     * selected and put the caret before it.
     */
    protected void selectItemInRow(DocCanvas item)
    {
        for (int i = 0; i < this.rows.size(); i++)
        {
            Row2 row = (Row2) this.rows.get(i);
            if (row.items.contains(item))
            {
                Position2 pointer = new Position2();
                Position2 anchor = new Position2();
                pointer.line = i;
                pointer.item = row.items.indexOf(item);
                pointer.offset = 0;

                anchor.line = i;
                anchor.item = row.items.indexOf(item);
                anchor.offset = 1;
                caret = pointer;
                this.setSelectionRange(pointer, anchor);
                return;
            }
        }
    }

    /**
     * Creates the element for the current tool mode and resets the design tab state afterwards.
     */
    protected ResizableElement createItemAtCursor()
    {
        ResizableElement item = createItemOfType(app.getViewCount());
        app.designTabs.reset();
        return item;
    }

    /**
     * Builds a new element for a tool mode, sizes it from the rubber band or a per-type default,
     * snaps it to the grid with margins, and then asks the user for data some types need. Modes
     * without a branch here give null.
     */
    protected ResizableElement createItemOfType(int viewMode)
    {
        ResizableElement item = null;
        if (viewMode == 3)
        {
            item = new ResizableElement(app, getDefaultDocument());
        } else if (viewMode == 4)
        {
            item = new PolygonShape(app, getDefaultDocument());
        } else if (viewMode == 1)
        {
            item = new ShapeItem(app, getDefaultDocument());
        } else if (viewMode == 2)
        {
            item = new BoxView(app, getDefaultDocument());
        } else if (viewMode == 7)
        {
            item = new IfBlock(app, getDefaultDocument());
        } else if (viewMode == 8)
        {
            item = new ForShape(app, getDefaultDocument());
            // A new loop element starts with "to" set to "4".
            item.setProperty("to", "4");
        } else if (viewMode == 9)
        {
            item = new WhileItemEditor(app, getDefaultDocument());
        } else if (viewMode == 14)
        {
            item = new GroupNode(app, getDefaultDocument());
        } else if (viewMode == 13)
        {
            item = new CrossTableItem(app, getDefaultDocument());
        } else if (viewMode == 12)
        {
            item = new PageSetNode(app, getDefaultDocument());
        } else if (viewMode == 10)
        {
            item = new TableItemEditor(app, getDefaultDocument());
            item.setProperty("sql", "from split('X,D,O,C')");
            item.setPlainText("{%$.F1%}");
        } else if (viewMode == 11)
        {
            item = new ColumnItem(app, getDefaultDocument());
        } else if (viewMode == 15)
        {
            Sheet doc = new Sheet(getDefaultDocument());
            if (rubberBand != null)
            {
                // rows x cols come from the palette's grid menu; the cell size is derived from the
                // rubber band, with a minimum of 10. A 400x300 band on a 3x5 grid gives rows of
                // max(300/3,10)=100 and columns of max(400/5,10)=80.
                doc.init(ElementPalette.gridSize[0], ElementPalette.gridSize[1], Math.max(rubberBand.height / ElementPalette.gridSize[0], 10), Math.max(rubberBand.width / ElementPalette.gridSize[1], 10));
            } else
            {
                // Without a rubber band the grid gets fixed sizes: 24 for each row and 96 for each
                // column.
                doc.init(ElementPalette.gridSize[0], ElementPalette.gridSize[1], 24, 96);
            }
            item = new TableCanvas(app, doc);
        } else if (viewMode == 16)
        {
            item = new ClickableImageView(app, getDefaultDocument());
        } else if (viewMode == 6)
        {
            item = new ParagraphView(app, getDefaultDocument());
            item.model.color = Color.BLACK;
        } else if (viewMode == 5)
        {
            item = new PathItemEditor(app, getDefaultDocument());
        } else if (viewMode == 17)
        {
            item = new ChartItem(app, getDefaultDocument());
        } else if (viewMode == 18)
        {
            item = new LinkItem(app, getDefaultDocument());
            ((ExportRequest) item.model).tarType = "content";
        } else if (viewMode == 19)
        {
            item = new HtmlDoc(app, getDefaultDocument());
            ((TextBoxElement) item.model).targetType = "content";
        } else if (viewMode == 20)
        {
            // Text field elements take their kind from app.designTabs.inputType; check and radio
            // kinds ask for option text first, and a null answer leaves the option unset.
            item = new TextUtil(app, getDefaultDocument());
            HashMap values = new HashMap();
            values.put("type", app.designTabs.inputType);
            if (app.designTabs.inputType.equals("check") || app.designTabs.inputType.equals("radio"))
            {
                String s = ErrorHandler.inputTextWithListener(null, "\u6587\u672c", "\u9009\u9879", AutoCloseKeyListener.forEditor(app));
                if (s != null)
                {
                    item.setProperty("option", s);
                }
            }

            if (app.designTabs.inputType.equals("check") || app.designTabs.inputType.equals("radio") ||
                    app.designTabs.inputType.equals("button") || app.designTabs.inputType.equals("label") ||
                    app.designTabs.inputType.equals("image") || app.designTabs.inputType.equals("sign"))
            {
                // These kinds start with an empty color value.
                values.put("color", "");
            }

            if (app.designTabs.inputType.equals("text") || app.designTabs.inputType.equals("password") || app.designTabs.inputType.equals("date"))
            {
                // Text, password and date inputs get the "line" value "0001".
                values.put("line", "0001");
            }

            item.model.applyAttributes(values);
        } else if (viewMode == 21)
        {
            item = new ExtraTextElement(app, getDefaultDocument());
            HashMap values = new HashMap();
            values.put("xname", app.designTabs.extName);
            // 文字图像的字形是它的外形, 由线条颜色画出
            if (app.designTabs.extName.equals("textimg"))
                values.put("strokeColor", "#000000");
            item.model.applyAttributes(values);
        } else if (viewMode == 22)
        {
            item = new BarcodeField(app, getDefaultDocument());
            // QRCode when the zxing library is available, Code128 otherwise.
            item.model.setAttribute("type", Reflect.isAvailable("zxing") ? "QRCode" : "Code128");
        } else if (viewMode == 23)
        {
            item = new DicView(app, getDefaultDocument());
            // A new lookup element starts with the text "1".
            item.setPlainText("1");
        } else if (viewMode == 24)
        {
            item = new SwitchView(app, getDefaultDocument());
        }
        if (item != null)
        {
            app.bottomPanel.load(item);
            // Tables and shapes start with no fill color.
            if (item instanceof TableCanvas || item instanceof ShapeItem)
            {
                item.setProperty("fillColor", "");
            }
            if (rubberBand != null)
            {
                Rectangle rect = rubberBand.getBounds();
                // A band no larger than two item margins in both directions counts as a click, not
                // a drag, and the element gets a default size for its type instead. Unit sizes go
                // through app.scaleToPx, so they follow the zoom.
                if (rect.width <= app.getItemMargin() * 2 && rect.height <= app.getItemMargin() * 2)
                {
                    if (item instanceof TableCanvas)
                    {
                        // A click-created table spans one page-size pixel width per column and one
                        // page-size pixel height per row.
                        rect.setSize(app.getPageSizePx().width * ((TableCanvas) item).colWidths.length, app.getPageSizePx().height * ((TableCanvas) item).rowHeights.length);
                    } else if (item instanceof BarcodeField)
                    {
                        rect.setSize(app.scaleToPx(120.0), app.scaleToPx(120.0));
                    } else if (item instanceof ShapeItem)
                    {
                        // A shape defaults to the full page width and one item margin of height,
                        // which moveResizeItem then pads with margins.
                        rect.setSize(app.scaleToPx(item.model.context.getPageLayout().getPageWidth()), app.getItemMargin());
                    } else if (item instanceof ChartItem || item instanceof SwitchView || item instanceof TableItemEditor || item instanceof PageSetNode || item instanceof CrossTableItem || item instanceof GroupNode || item instanceof WhileItemEditor || item instanceof ForShape || item instanceof IfBlock)
                    {
                        rect.setSize(app.scaleToPx(300.0), app.scaleToPx(200.0));
                    } else if (item instanceof BoxView || item instanceof PolygonShape || item instanceof HtmlDoc || item instanceof ExtraTextElement || item instanceof PathItemEditor)
                    {
                        rect.setSize(app.scaleToPx(120.0), app.scaleToPx(120.0));
                    } else if (item instanceof ParagraphView)
                    {
                        rect.setSize(app.scaleToPx(200.0), app.scaleToPx(100.0));
                    } else if (item instanceof ClickableImageView)
                    {
                        rect.setSize(app.scaleToPx(120.0), app.scaleToPx(120.0));
                    } else if (item instanceof LinkItem)
                    {
                        rect.setSize(app.scaleToPx(120.0), app.scaleToPx(160.0));
                    } else if (item instanceof TextUtil)
                    {
                        // Text fields size by kind; "textarea" spans the page width, and kinds not
                        // listed get the page size.
                        String itemType = ((TextAreaElement) item.model).type;
                        if (itemType.equals("textarea"))
                        {
                            rect.setSize(app.scaleToPx(item.model.context.getPageLayout().getPageWidth()), app.scaleToPx(100.0));
                        } else if (itemType.equals("list"))
                        {
                            rect.setSize(app.scaleToPx(160.0), app.scaleToPx(100.0));
                        } else if (itemType.equals("image"))
                        {
                            rect.setSize(app.scaleToPx(200.0), app.scaleToPx(200.0));
                        } else if (itemType.equals("sign"))
                        {
                            rect.setSize(app.scaleToPx(200.0), app.scaleToPx(100.0));
                        } else if (itemType.equals("audio"))
                        {
                            rect.setSize(app.scaleToPx(200.0), app.getPageSizePx().height);
                        } else if (itemType.equals("video"))
                        {
                            rect.setSize(app.scaleToPx(300.0), app.scaleToPx(200.0));
                        } else
                        {
                            rect.setSize(app.getPageSizePx());
                        }
                    } else
                        rect.setSize(app.getPageSizePx());
                }
                // The band is in this canvas's coordinates, so it becomes the element's bounds
                // directly.
                item.setBounds(rect);
            }
            Rectangle rect = item.getBounds();

            // For a shape, a side no longer than four item margins collapses to 0, so a short drag
            // across one axis gives a zero-width or zero-height shape.
            if (viewMode == 1)
            {
                if (rect.width <= app.getItemMargin() * 4)
                    rect.width = 0;

                if (rect.height <= app.getItemMargin() * 4)
                    rect.height = 0;
            }
            // Bounds grow by one item margin on every side before snapping; with a margin of 4, a
            // band at (100,50) sized 200 by 120 becomes (96,46) sized 208 by 128, and each value
            // is then rounded to the grid step.
            moveResizeItem(new ItemFocus(item), rect.x - app.getItemMargin(), rect.y - app.getItemMargin(), rect.width + app.getItemMargin() * 2, rect.height + app.getItemMargin() * 2);

            // An element that holds paragraphs loads its first paragraph's settings into the
            // paragraph toolbar.
            if (item.floatingItems.size() > 0)
            {
                app.topBarHandler.readFrom((ItemBlock) item.floatingItems.get(0));
            }
            app.setFocusedItem((DocCanvas) item);
            item.requestFocus();
            // After placement, some modes ask for data: a path file, an image, chart data, a
            // linked document, text, a barcode value, a polygon side count or a button target. A
            // null answer keeps the defaults set above.
            if (viewMode == 5)
            {
                String fileName = app.resolveShape("");
                if (fileName != null)
                    item.setProperty("path", fileName);
            } else if (viewMode == 16)
            {
                String fileName = app.getImageLib().getSelectedFile();
                if (fileName != null)
                {
                    item.setProperty("url", GraphicsUtil.embedFileAsDataUri(fileName));
                    // Autosize lets adjustSize read the image's natural size into the model's
                    // width and height; the element is resized to that plus margins, and the mode
                    // is set back to "normal".
                    item.model.sizeMode = "autosize";
                    item.model.adjustSize();
                    item.setSize(app.scaleToPx(item.model.width) + app.getItemMargin() * 2, app.scaleToPx(item.model.height) + app.getItemMargin() * 2);
                    item.model.sizeMode = "normal";
                }
            } else if (viewMode == 17)
            {
                // Pie sample data is set before the dialog, so a cancelled dialog still leaves a
                // chart with data, and a conversion failure after confirming also keeps the
                // sample.
                item.setProperty("data", ChartDataDialog.getSampleXml("pie"));
                ChartDataDialog cb = new ChartDataDialog(app);
                cb.show((RowSet) null, "pie");
                if (cb.confirmed)
                {
                    try
                    {
                        item.setProperty("data", RowSetXml.toXml(cb.getData()));
                        item.setProperty("chartType", cb.getSelectedType());
                    } catch (Exception ex)
                    {

                    }
                    // A map chart also asks the image library for a fill image, embedded as a data
                    // URI.
                    if (((Picture2) item.model).chartType.equals("map"))
                    {
                        String fillImg = app.getImageLib().getSelectedFile();
                        if (fillImg != null)
                            item.setProperty("fillImg", GraphicsUtil.embedFileAsDataUri(fillImg));
                    }
                }
            } else if (viewMode == 18)
            {
                String fileName = FileDialogs.openFileDialog(app, ElementFactory.fileFilters(), ElementFactory.defaultTemplate());
                if (fileName != null)
                {
                    item.setProperty("url", fileName);
                    item.setProperty("format", DocumentIO.getFileType(fileName));
                }
            } else if (viewMode == 6)
            {
                item.setProperty("fontName", app.topBar.fontNameBox.getSelectedItem());
                String value = ErrorHandler.inputTextWithListener(null, "\u6587\u672c", "XDOC", AutoCloseKeyListener.forEditor(app));
                if (value != null)
                {
                    item.setProperty("text", value);
                }
            } else if (viewMode == 22)
            {
                String value = ErrorHandler.inputTextWithListener(null, "\u6587\u672c", "XDOC", AutoCloseKeyListener.forEditor(app));
                if (value != null)
                {
                    item.setProperty("value", value);
                }
            } else if (viewMode == 4)
            {
                // A count under 3 is ignored, and the polygon keeps its default points.
                int count = ErrorHandler.inputInt(app, "\u8fb9\u6570", 3);
                if (count >= 3)
                    item.setProperty("points", String.valueOf(count));
            } else if (viewMode == 20 && app.designTabs.inputType.equals("button"))
            {
                FileDialogs.editHyperlinkTarget(app, (TextAreaElement) item.model);
                ((TextUtil) item).reloadModel();
            }
        }
        return item;
    }

    /**
     * Completes a press. In select mode it finishes rubber-band selection of free elements or
     * hands a text or element drag to onSelectionDrag; in a drawing mode it creates, inserts and
     * selects the new element.
     */
    protected void onMouseReleased(int x, int y, MouseEvent e)
    {
        // Reattaches the caret component when another canvas has taken it.
        if (app.getRecentMenu().getParent() != this)
            this.add(app.getRecentMenu());
        dragStartPoint = new Point(x, y);
        if (app.getViewCount() == 0)
        {
            // Rubber-band selection applies only when the canvas is selectable, Ctrl is up and
            // there is editable content; otherwise the release ends a selection drag, with Ctrl
            // meaning copy.
            if (this.isSelectable() && !e.isControlDown() && this.hasEditableContent())
            {
                boolean firstFound = true;
                // Each free element lying entirely inside the band toggles its selection, and the
                // first one newly selected loads into the bottom panel; elements outside lose
                // selection unless Shift is held.
                for (int i = 0; i < this.floatingItemsRoot.size(); i++)
                {
                    ResizableElement itemEle = (ResizableElement) this.floatingItemsRoot.get(i);

                    if (rubberBand.getBounds().contains(itemEle.getBounds()))
                    {
                        if (firstFound && !itemEle.selected)
                        {
                            app.bottomPanel.load(itemEle);
                            firstFound = false;
                        }
                        itemEle.selected = !itemEle.selected;
                        itemEle.repaint();
                    } else if (!e.isShiftDown() && itemEle.selected)
                    {
                        itemEle.selected = false;
                        itemEle.repaint();
                    }
                }
                rubberBand.setActive(false);
                // No movement since the press and no Shift means a plain click, which clears the
                // text range.
                if (this.mousePoint.equals(this.dragStartPoint) && !e.isShiftDown())
                {
                    this.clearSelection();
                }
            } else
            {
                this.onSelectionDrag(false, e.isControlDown());
                app.refreshCurrentDocument();
            }
            // The select tool's applyStyle runs after every select-mode release.
            app.selectTool.applyStyle();
        } else
        {
            // The rubber band still holds the drawn area here, so createItemAtCursor sizes the new
            // element from it; toolbar style is applied before insertion.
            ResizableElement newItem = this.createItemAtCursor();
            app.topBar.applyToElement(newItem);
            this.insertItem(newItem);
            newItem.requestFocus();
            // selected alone, as a click selects it, so a click on another element clears it
            newItem.selected = true;
            this.clearOtherSelections(newItem);
            app.refreshCurrentDocument();
        }
        rubberBand.setActive(false);
        repaint();
    }

    /**
     * Runs a link element whose run value names an action instead of inserting it. "__template"
     * opens the URL with the third openFile argument true or adds the cached document; "__param"
     * loads the document into the parameter panel; "__back" and "__front" apply it to the current
     * view, passing true for "__back". A URL takes precedence over a cached document, and a load
     * error is shown with nothing applied.
     */
    protected void handleSpecialItem(ExportRequest link)
    {
        if (link.run.equals("__template"))
        {
            if (link.url.length() > 0)
            {
                app.openFile(link.url, link.format, true);
            } else if (link.cachedDoc != null)
            {
                app.addDocument(link.cachedDoc);
            }
        } else if (link.run.equals("__param"))
        {
            DocData child = null;
            if (link.url.length() > 0)
            {
                try
                {
                    child = ElementFactory.loadDoc(link.url, link.format);
                } catch (Exception ex)
                {
                    ErrorHandler.showError(ex);
                }
            } else if (link.cachedDoc != null)
            {
                child = link.cachedDoc;
            }
            if (child != null)
            {
                app.paramPanel.setDocument(child);
            }
        } else if (link.run.equals("__back") || link.run.equals("__front"))
        {
            DocData child = null;
            if (link.url.length() > 0)
            {
                try
                {
                    child = ElementFactory.loadDoc(link.url, link.format);
                } catch (Exception ex)
                {
                    ErrorHandler.showError(ex);
                }
            } else if (link.cachedDoc != null)
            {
                child = link.cachedDoc;
            }
            if (child != null)
            {
                app.getCurrentView().applyTemplate(child, link.run.equals("__back"));
            }

        }

    }

    /**
     * Places a new element. Action links run instead; elements named "__blank", as
     * extractSelection makes them, or unnamed ones on a nesting canvas have their contents spliced
     * in at the caret; non-nesting canvases add a free element; otherwise it goes inline at the
     * caret.
     */
    protected void insertItem(ResizableElement item)
    {
        if (this.isSpecialItem(item))
        {
            this.handleSpecialItem((ExportRequest) item.model);
        } else if (item.getName().equals("__blank") || (this.isNestingAllowed() && item.getName().length() == 0))
        {
            this.addItemAtCaret(item, this.getCursorPoint());
        } else if (!this.isNestingAllowed())
        {
            this.addFloatingItem(item);
        } else
        {
            this.insertItemAtCaret(item);
            // A new check or radio field right after another field of the same kind copies that
            // field's name. The new element is last in embeddedItems, so the one added before it
            // sits at size minus 2.
            if (item instanceof TextUtil)
            {
                TextAreaElement itemEle = (TextAreaElement) item.model;
                if ((itemEle.type.equals("check") || itemEle.type.equals("radio")) && embeddedItems.size() > 1 && (embeddedItems.get(embeddedItems.size() - 2) instanceof TextUtil))
                {
                    TextAreaElement lastEle = (TextAreaElement) ((TextUtil) embeddedItems.get(embeddedItems.size() - 2)).model;
                    if (itemEle.type.equals(lastEle.type))
                        itemEle.name = lastEle.name;
                }
            }
        }
    }

    protected boolean isSpecialItem(ResizableElement item)
    {
        if (item instanceof LinkItem)
        {
            ExportRequest link = (ExportRequest) item.model;
            if (link.run.equals("__template") || link.run.equals("__param") || link.run.equals("__back") || link.run.equals("__front"))
                return true;
        }
        return false;
    }

    /**
     * Nesting is allowed in this class; a subclass returning false makes insertItem add free
     * elements and acceptsDrop refuse element flavors.
     */
    protected boolean isNestingAllowed()
    {
        return true;
    }

    /**
     * Moves the caret offset out of a {…} expression in the given run, so a split at the caret
     * keeps the expression whole. Despite their names, right holds the index of '{' and left the
     * index of '}'.
     */
    private void clampToExpression(FlowItem item)
    {
        String s = item.run.text;
        int right = s.indexOf("{", this.caret.offset);
        int left = s.indexOf("}", this.caret.offset);
        // A '}' ahead with no '{' before it means the caret is inside an expression, so it jumps
        // past the '}'. In "ab{x}cd" with the caret at 3, the '}' is at 4 and the caret moves to
        // 5.
        if (left > 0 && (right < 0 || right > left))
            this.caret.offset = left + 1;
        // Then, when the last '{' before the caret is not closed before it, the caret moves back
        // onto that '{'; in "ab{xy" a caret at 4 moves to 2.
        if (this.caret.offset > 0)
        {
            s = s.substring(0, this.caret.offset);
            right = s.lastIndexOf("{");
            left = s.lastIndexOf("}");
            if (right >= 0 && (left < 0 || left < right))
                this.caret.offset = right;
        }
    }

    /**
     * Inserts an element inline at the caret. The element is registered first, the row's items
     * then get it next to the item at the caret, and ensureCaretRowListed re-splits the paragraph.
     * The caret itself does not move.
     */
    public void insertItemAtCaret(ResizableElement item)
    {
        this.addEmbeddedItem(item);
        Object inserted = this.getCurrentRow().items.get(this.caret.item);
        // Next to another element, offset 0 inserts before it and offset 1 after it.
        if (inserted instanceof ResizableElement)
        {
            this.getCurrentRow().items.add(caret.item + caret.offset, item);
        } else
        {
            // Inside text, the run is copied, the caret is clamped out of any expression, and the
            // run is split: the original keeps the text before the caret, the copy the text after
            // it, and the element sits between them.
            FlowItem item2 = new FlowItem((FlowItem) inserted);
            this.clampToExpression(item2);
            ((FlowItem) inserted).setText(item2.getText().substring(0, caret.offset));
            item2.setText(item2.getText().substring(caret.offset));
            this.getCurrentRow().items.add(caret.item + 1, item);
            this.getCurrentRow().items.add(caret.item + 2, item2);
        }
        this.ensureCaretRowListed();
    }

    /**
     * True only when the parent is a canvas that lists this among its inline elements; free
     * elements give false.
     */
    protected boolean isEmbedded()
    {
        boolean result = false;
        if (this.getParent() instanceof DocCanvas)
        {
            result = ((DocCanvas) this.getParent()).embeddedItems.contains(this);
        }
        return result;
    }

    /**
     * Extends a press into a drag. In select mode without a text drag it updates the band and the
     * text range from the press point to here; on a selected range, with Ctrl, or without content
     * it calls onSelectionDrag; in a drawing mode it only resizes the band.
     */
    protected void onMouseDragged(int x, int y, MouseEvent e)
    {
        int viewMode = app.getViewCount();
        dragStartPoint = new Point(x, y);
        if (viewMode == 0)
        {
            if (this.isSelectable() && !e.isControlDown() && this.hasEditableContent())
            {
                if (!dragging)
                {
                    Position2 position = this.positionAtPoint(dragStartPoint);
                    // No position means there are no rows, so nothing changes.
                    if (position == null)
                        return;
                    // The band is normalized from the press point and the current point: a press
                    // at (50,80) and a pointer at (20,100) give x 20, y 80, width 30 and height
                    // 20.
                    rubberBand.setBounds(mousePoint.x < x ? mousePoint.x : x, mousePoint.y < y ? mousePoint.y : y, Math.abs(mousePoint.x - x),
                                         Math.abs(mousePoint.y - y));
                    this.setSelectionRange(this.positionAtPoint(mousePoint), position);
                    caret = position;
                    this.refreshEditorBounds();
                    this.repaint();
                }

            } else
            {
                this.onSelectionDrag(true, e.isControlDown());
            }
        } else
        {
            if (rubberBand != null)
            {
                rubberBand.setBounds(mousePoint.x < x ? mousePoint.x : x, mousePoint.y < y ? mousePoint.y : y, Math.abs(mousePoint.x - x),
                                     Math.abs(mousePoint.y - y));
            }
            this.repaint();
        }
    }

    /**
     * Picks the pointer: the brush cursor while the brush tool is on, a crosshair in drawing
     * modes, a move cursor over a selected text range, and a text cursor otherwise. The status
     * line gets a message in the middle two cases and is cleared otherwise.
     */
    protected void updateCursor(MouseEvent e)
    {
        String status = "";
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        if (app.selectTool.brushButton.isSelected())
        {
            cursor = app.selectTool.brushCursor;
        } else if (app.getViewCount() != 0)
        {
            cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            status = "\u7ed8\u56fe";
        } else if (this.selection.isRangeNonEmpty())
        {
            Position2 position = this.positionAtPoint(e.getPoint());
            if (position != null && position.compareTo(selection.start) >= 0 && position.compareTo(selection.end) <= 0)
            {
                cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                if (e.isControlDown())
                {
                    status = "\u62d6\u62fd\u590d\u5236\u9009\u4e2d\u5185\u5bb9";
                } else
                {
                    status = "\u62d6\u62fd\u9009\u4e2d\u5185\u5bb9";
                }
            }
        }
        app.showStatus(status);
        setCursor(cursor);
    }

    /**
     * The default click only marks this canvas as the focused item.
     */
    protected void selectOnClick(MouseEvent e)
    {
        app.setFocusedItem(this);
    }

    /**
     * Hooks for Ctrl with arrows and for the caret leaving a child canvas at an edge; they do
     * nothing in this class.
     */
    protected void moveSelection(int direction, boolean conversive)
    {

    }

    protected void moveDown()
    {

    }

    protected void moveUp()
    {

    }

    protected void moveRight()
    {

    }

    protected void moveLeft()
    {

    }

    /**
     * Handles navigation and editing keys. Arrows, Home and End move the caret and extend or reset
     * the selection; Backspace and Delete remove text, with special cases for bracket pairs and {%
     * %} expressions; Ctrl+minus and Ctrl+equals change "zoom" at the caret; Page Up and Page Down
     * go to hooks.
     */
    protected void onKeyPressed(KeyEvent e)
    {
        int code = e.getKeyCode();
        // Ctrl+1 opens the function completion list just below the caret component.
        if (e.isControlDown() && code == KeyEvent.VK_1)
        {
            new CompletionPopup(app).show(this, "__FUNC_LIST__", this.focusOverlay.getX(),
                                       this.focusOverlay.getY() + this.focusOverlay.getHeight());
            return;
        }

        // Escape turns the brush tool off and, inside a table cell editor, stops editing and gives
        // focus back to the table.
        if (code == KeyEvent.VK_ESCAPE)
        {
            if (app.selectTool.brushButton.isSelected())
            {
                app.selectTool.brushButton.doClick();
            }
            if (this.getParent() instanceof TableCanvas)
            {
                TableCanvas canvas = (TableCanvas) this.getParent();
                canvas.stopEditing();
                canvas.requestFocus();
                canvas.repaint();
            }
            return;
        }

        if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN || code == KeyEvent.VK_HOME || code == KeyEvent.VK_END)
        {
            this.clearSelection();
            // A line equal to the row count points past the rows after edits removed some; the
            // caret then restarts at the beginning.
            if (this.caret.line == this.rows.size())
            {
                this.caret.line = 0;
                this.caret.item = 0;
                this.caret.offset = 0;
            }
            Row2 currentRow = (Row2) this.rows.get(this.caret.line);
            if (code == KeyEvent.VK_LEFT)
            {
                if (e.isControlDown())
                {
                    moveSelection(ALIGN_LEFT, e.isShiftDown());
                    return;
                }
                // At the very start, Left passes to the parent canvas so the caret can leave this
                // element.
                if (this.caret.line == 0 && this.caret.item == 0 && this.caret.offset == 0)
                {
                    if (this.getParent() instanceof DocCanvas)
                    {
                        ((DocCanvas) this.getParent()).moveLeft();
                    }
                } else
                {
                    this.moveCaretLeft();
                }
            } else if (code == KeyEvent.VK_RIGHT)
            {
                if (e.isControlDown())
                {
                    moveSelection(ALIGN_RIGHT, e.isShiftDown());
                    return;
                }
                // Right passes to the parent only at the very end: last row, last item, and offset
                // 1 for an element or the text length for a run.
                if (this.caret.line == this.rows.size() - 1 && this.caret.item == this.getCurrentRow().items.size() - 1)
                {
                    Object current = this.getCurrentItem();
                    if ((current instanceof ResizableElement && this.caret.offset == 1) ||
                            (current instanceof FlowItem && this.caret.offset == ((FlowItem) current).getText().length()))
                    {
                        if (this.getParent() instanceof DocCanvas)
                            ((DocCanvas) this.getParent()).moveRight();

                    } else
                    {
                        this.moveCaretRight();
                    }
                } else
                {
                    this.moveCaretRight();
                }
            } else if (code == KeyEvent.VK_UP)
            {
                if (e.isControlDown())
                {
                    moveSelection(ALIGN_TOP, e.isShiftDown());
                    e.consume();
                    return;
                }
                // Up and Down keep item and offset where they can, and clampCaret fits them to the
                // new row; at the first or last row the parent handles the move.
                if (this.caret.line > 0)
                {
                    this.caret.line--;
                    clampCaret();
                } else
                {
                    if (this.getParent() instanceof DocCanvas)
                    {
                        ((DocCanvas) this.getParent()).moveUp();
                    }
                }
            } else if (code == KeyEvent.VK_DOWN)
            {
                if (e.isControlDown())
                {
                    moveSelection(ALIGN_BOTTOM, e.isShiftDown());
                    return;
                }
                if (this.caret.line < this.rows.size() - 1)
                {
                    this.caret.line++;
                    clampCaret();
                } else
                {
                    if (this.getParent() instanceof DocCanvas)
                    {
                        ((DocCanvas) this.getParent()).moveDown();
                    }
                }
            } else if (code == KeyEvent.VK_HOME)
            {
                this.caret.item = 0;
                this.caret.offset = 0;
            } else if (code == KeyEvent.VK_END)
            {
                // End goes after the last item of the row: offset 1 for an element, the text
                // length for a run.
                this.caret.item = currentRow.items.size() - 1;
                Object obj = currentRow.items.get(currentRow.items.size() - 1);
                if (obj instanceof ResizableElement)
                {
                    this.caret.offset = 1;
                } else
                    this.caret.offset = ((FlowItem) obj).getText().length();
            }

            // With Shift the range from the anchor to the new caret is selected; otherwise the
            // anchor follows, so the next Shift move starts here.
            if (e.isShiftDown())
                setSelectionRange(caret, caretAnchor);
            else
                caretAnchor.copyFrom(caret);
            refreshEditorBounds();
            repaint();
            e.consume();
        } else if (code == KeyEvent.VK_BACK_SPACE)
        {
            // Without a selection, Backspace first builds one covering what it should remove, and
            // the shared code below deletes it.
            if (!selection.isRangeNonEmpty())
            {
                caretAnchor.copyFrom(caret);
                boolean handled = false;

                Object caretItem = this.getCurrentItem();
                if (caretItem instanceof FlowItem)
                {
                    FlowItem flowItem = (FlowItem) caretItem;
                    // A caret between a matching pair, as in "f()" at offset 2 where ')' at 2
                    // pairs with '(' at 1, selects offsets 1 to 3 so both brackets go together.
                    if (caret.offset > 0 && caret.offset < flowItem.run.text.length() && DocCanvas.CLOSE_BRACKETS.indexOf(flowItem.run.text.charAt(caret.offset)) >= 0 && DocCanvas.CLOSE_BRACKETS.indexOf(flowItem.run.text.charAt(caret.offset)) == DocCanvas.OPEN_BRACKETS.indexOf(flowItem.run.text.charAt(caret.offset - 1)))
                    {
                        caretAnchor = new Position2(caret.line, caret.item, caret.offset - 1);
                        caret = new Position2(caret.line, caret.item, caret.offset + 1);
                        setSelectionRange(caret, caretAnchor);
                        handled = true;
                    }
                    // Right after "%}" the caret steps inside and the whole {% %} expression is
                    // selected, so one Backspace removes it.
                    if (!handled && caret.offset > 3 && flowItem.run.text.substring(caret.offset - 2, caret.offset).equals("%}"))
                    {
                        caret.offset--;
                        this.collectFragmentsAtCaret(true);
                        handled = true;
                    }
                }
                if (!handled)
                {
                    // Otherwise one unit to the left is selected.
                    moveCaretLeft();
                    setSelectionRange(caret, caretAnchor);
                }
            }
            // After deletion the caret starts at the former selection start and is pulled back
            // into range: past the last row it goes to the end of the last row, past the last item
            // to the end of that item, and a run offset is capped at the run length.
            caret.copyFrom(selection.start);
            deleteSelectedText();
            if (caret.line >= rows.size())
            {
                caret.line = rows.size() - 1;
                caret.item = this.getCurrentRow().items.size() - 1;
                Object item = this.getCurrentItem();
                if (item instanceof FlowItem)
                    caret.offset = ((FlowItem) item).getText().length();
            }
            if (caret.item >= this.getCurrentRow().items.size())
            {
                caret.item = this.getCurrentRow().items.size() - 1;
                Object item = this.getCurrentItem();
                if (item instanceof FlowItem)
                    caret.offset = ((FlowItem) item).getText().length();
                else
                    caret.offset = 1;
            } else
            {
                Object item = this.getCurrentItem();
                if (item instanceof FlowItem)
                {
                    if (((FlowItem) item).getText().length() < caret.offset)
                    {
                        caret.offset = ((FlowItem) item).getText().length();
                    }
                } else
                    caret.offset = 1;
            }
            refreshEditorBounds();
            repaint();
            e.consume();
        } else if (code == KeyEvent.VK_DELETE)
        {
            // Delete goes to the parent canvas when Ctrl is held or this element has no editable
            // content, so the element itself can be removed.
            if (this.getParent() instanceof DocCanvas && (e.isControlDown() || !this.hasEditableContent()))
            {
                ((DocCanvas) this.getParent()).deleteSelectionOrItem();
            } else
            {
                this.deleteSelectionOrItem();
            }
            e.consume();
        } else if (code == KeyEvent.VK_MINUS && e.isControlDown())
        {
            // Zoom steps of -2 and 2 go through applyPropertyAtCaret, so they act on the selection
            // or on the same-styled runs at the caret.
            this.applyPropertyAtCaret("zoom", "-2");
            e.consume();
        } else if (code == KeyEvent.VK_EQUALS && e.isControlDown())
        {
            this.applyPropertyAtCaret("zoom", "2");
            e.consume();
        } else if (code == KeyEvent.VK_PAGE_UP)
        {
            onPageUp(e);
            e.consume();
        } else if (code == KeyEvent.VK_PAGE_DOWN)
        {
            onPageDown(e);
            e.consume();
        }
    }

    /**
     * Fits the caret to its row after a line change: item into 0 to size minus 1, offset up to the
     * run length or up to 1 for an element, and never below 0. From item 5 offset 12 to a row
     * whose second item is "abc", it becomes item 1, offset 3.
     */
    private void clampCaret()
    {
        Row2 currentRow = (Row2) this.rows.get(this.caret.line);
        if (this.caret.item >= currentRow.items.size())
        {
            this.caret.item = currentRow.items.size() - 1;
        }
        if (this.caret.item < 0)
        {
            this.caret.item = 0;
        }
        if (currentRow.items.get(this.caret.item) instanceof FlowItem)
        {
            FlowItem item = (FlowItem) currentRow.items.get(this.caret.item);
            if (this.caret.offset >= item.run.text.length())
                this.caret.offset = item.run.text.length();
        } else if (this.caret.offset > 1)
        {
            this.caret.offset = 1;
        }
        if (this.caret.offset < 0)
            this.caret.offset = 0;
    }

    protected void onPageDown(KeyEvent e)
    {

    }

    protected void onPageUp(KeyEvent e)
    {

    }

    /**
     * Forward delete. Selected free elements or a text range are removed; with neither, the unit
     * after the caret is selected first. At the start of "{%" with more than two characters left,
     * the caret steps inside and the whole expression is selected instead.
     */
    protected void deleteSelectionOrItem()
    {
        boolean itemSelected = false;
        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            ResizableElement item = (ResizableElement) this.floatingItemsRoot.get(i);
            if (item.selected)
            {
                itemSelected = true;
                break;
            }
        }
        if (!selection.isRangeNonEmpty() && !itemSelected)
        {
            caretAnchor.copyFrom(caret);
            boolean handled = false;
            Object caretItem = this.getCurrentItem();
            if (caretItem instanceof FlowItem)
            {
                FlowItem flowItem = (FlowItem) caretItem;
                if (flowItem.run.text.length() - caret.offset > 2 && flowItem.run.text.substring(caret.offset, caret.offset + 2).equals("{%"))
                {
                    caret.offset++;
                    this.collectFragmentsAtCaret(true);
                    handled = true;
                }
            }
            if (!handled)
            {
                moveCaretRight();
                setSelectionRange(caret, caretAnchor);
            }
        }
        // Both deletions run: selected text first, then selected free elements.
        caret.copyFrom(selection.start);
        deleteSelectionAndRemove();
        app.refreshCurrentDocument();
        refreshEditorBounds();
        repaint();
    }

    /**
     * Handles typed characters: Enter splits the paragraph, Tab on a selection indents it, and
     * printable characters are inserted with bracket pairing and completion popups. Characters
     * typed with Ctrl or Alt, and the escape, backspace and delete characters, are left to
     * onKeyPressed.
     */
    protected void onKeyTyped(KeyEvent e)
    {
        if (this.rows.size() == 0)
            return;

        char c = e.getKeyChar();
        // Enter creates a new block after the current one with a copy of its settings; the caret
        // is clamped out of any expression, and splitAt moves the items after the caret into a new
        // row for the new block.
        if (c == '\n')
        {
            Row2 currentRow = this.getCurrentRow();

            ItemBlock block2 = new ItemBlock(app, this.getDefaultDocument());
            ItemBlock block1 = currentRow.block;

            this.floatingItems.add(this.floatingItems.indexOf(block1) + 1, block2);
            block2.copyFrom(block1);
            Row2 nextRow = new Row2(block2);
            Object currItem = this.getCurrentItem();
            if (currItem instanceof FlowItem)
                this.clampToExpression((FlowItem) currItem);
            nextRow.items = currentRow.splitAt(this.caret.item, this.caret.offset);

            // When the new paragraph is empty, a heading style is not carried on: it gets a plain
            // font, left alignment, and heading level 0.
            if (nextRow.items.size() == 1 && (nextRow.items.get(0) instanceof FlowItem) && ((FlowItem) nextRow.items.get(0)).run.text.length() == 0)
            {
                if (block1.group.level > 0)
                {
                    TextRun2 firstRun = ((FlowItem) nextRow.items.get(0)).run;
                    firstRun.font = new Font(firstRun.font.getName(), 0, TextRun2.defaultFontSize);
                    block2.group.align = "left";
                    app.topBar.loadStyle((FlowItem) nextRow.items.get(0));
                    block2.group.level = 0;
                }
            }

            // Later rows that still belong to the old block are the wrapped remainder after the
            // caret, so they move to the new block; rebuilding both blocks then re-splits them.
            this.rows.add(currentRow.index + 1, nextRow);
            for (int i = currentRow.index + 2; i < this.rows.size(); i++)
            {
                Row2 row2 = (Row2) this.rows.get(i);
                if (!row2.block.equals(block1))
                    break;
                row2.block = block2;
            }
            this.rebuildRow(block1);
            this.rebuildRow(block2);
            app.refreshCurrentDocument();
            this.repaint();
            // The caret goes to the start of the row after the split.
            this.caret.line++;
            this.caret.item = 0;
            this.caret.offset = 0;
        } else if (c == '\t' && selection.isRangeNonEmpty())
        {
            // Positions are saved as block index and character offset before indenting, because
            // re-splitting changes row and item indexes; they are restored afterwards.
            Point start = this.caretToPoint(selection.start);
            Point end = this.caretToPoint(selection.end);
            // Tab indents by 10 and Shift+Tab by -10, once per block even when a block spans
            // several selected rows. Without a selection, Tab falls to the next branch and is
            // typed as a character.
            int delta = 10;
            if (e.isShiftDown())
                delta = -10;
            HashSet blocks = new HashSet();
            for (int i = selection.start.line; i <= selection.end.line; i++)
            {
                if (!blocks.contains(((Row2) this.rows.get(i)).block))
                {
                    ItemBlock block = ((Row2) this.rows.get(i)).block;
                    block.setIndent(block.getIndent() + delta);
                    blocks.add(block);
                }
            }
            Iterator iter = blocks.iterator();
            while (iter.hasNext())
            {
                ItemBlock block = (ItemBlock) iter.next();
                this.rebuildRow(block);
            }
            blocks.clear();
            this.setSelectionRange(this.pointToPositionLocal(start), this.pointToPositionLocal(end));
            caret.copyFrom(this.selection.start);

            repaint();
        } else if (!e.isControlDown() && !e.isAltDown() && c != '\u001b' && c != '\b' && c != '\u007f')
        {
            // Typing replaces the selected text.
            this.deleteSelectedText();

            Object current = this.getCurrentItem();
            if (current instanceof FlowItem)
            {
                // An opening character inserts its pair, and the single moveCaretRight below
                // leaves the caret between them. '{' gives "{}" with the caret inside; '%' right
                // after '{' inserts "%%", so the caret ends inside "{%%}" between the two '%'. '#'
                // also opens the completion popup for '#'.
                if (DocCanvas.OPEN_BRACKETS.indexOf(c) >= 0)
                {
                    ((FlowItem) current).insertText(caret.offset, new StringBuffer(String.valueOf(String.valueOf(c))).append(DocCanvas.CLOSE_BRACKETS.charAt(DocCanvas.OPEN_BRACKETS.indexOf(c))).toString());
                    if (c == '#')
                    {
                        new CompletionPopup(app).show(this, "#", this.focusOverlay.getX(),
                                                   this.focusOverlay.getY() + this.focusOverlay.getHeight());
                    }
                } else if (c == '%' && this.caret.offset > 0 && ((FlowItem) current).getText().charAt(caret.offset - 1) == '{')
                {
                    ((FlowItem) current).insertText(caret.offset, "%%");
                } else if (c == '.')
                {
                    // '.' opens completion for the run's text before the caret, then inserts the
                    // dot.
                    new CompletionPopup(app).show(this, ((FlowItem) current).getText().substring(0, caret.offset), this.focusOverlay.getX(),
                                               this.focusOverlay.getY() + this.focusOverlay.getHeight());
                    ((FlowItem) current).insertText(caret.offset, ".");
                } else
                {
                    ((FlowItem) current).insertChar(caret.offset, c);
                }
                // The paragraph is re-split before the caret moves so the new character has a row
                // position.
                ensureCaretRowListed();
                app.refreshCurrentDocument();
                this.moveCaretRight();
            } else
            {
                // On an element, the character starts a new run after it at offset 1 or before it
                // at offset 0; in both cases the caret ends just after the character.
                Row2 currentRow = this.getCurrentRow();
                FlowItem flowItem = new FlowItem(currentRow.block, this.getDefaultDocument());
                flowItem.insertChar(0, e.getKeyChar());
                if (this.caret.offset == 1)
                {
                    currentRow.items.add(this.caret.item + 1, flowItem);
                    this.caret.item++;
                } else
                    currentRow.items.add(this.caret.item, flowItem);
                caret.offset = 1;
                ensureCaretRowListed();
                app.refreshCurrentDocument();
            }
            caretAnchor.copyFrom(caret);
            repaint();
        }
        this.refreshEditorBounds();
    }

    /**
     * Rebuilds floatingItems from rows: consecutive rows with the same block are merged back into
     * that block's items, blocks no longer in any row drop out, and then every block is laid out
     * and the rows are split again.
     */
    protected void rebuildFromRows()
    {
        this.floatingItems.clear();
        ItemBlock currentFloating = null;
        for (int i = 0; i < this.rows.size(); i++)
        {
            Row2 r = (Row2) this.rows.get(i);
            if (currentFloating != null && currentFloating.equals(r.block))
            {
                currentFloating.items.addAll(r.items);
            } else
            {
                currentFloating = r.block;
                currentFloating.items.clear();
                currentFloating.items.addAll(r.items);
                this.floatingItems.add(currentFloating);
            }
        }
        this.notifyRowsChanged();
        this.layoutRows();
    }

    /**
     * A negative value means no paging; a positive one is the page height used by
     * layoutRowsWrapped, and it also stops layoutRows from placing inline elements.
     */
    protected int getMaxRowHeight()
    {
        return -1;
    }

    /**
     * Makes sure the caret row's block is in floatingItems, then re-splits it. A new block goes
     * after the block of the nearest earlier row that has another block, or at index 0 when there
     * is none.
     */
    protected void ensureCaretRowListed()
    {
        Row2 currentRow = this.getCurrentRow();
        if (this.floatingItems.indexOf(currentRow.block) < 0)
        {
            int index = 0;
            for (int i = this.caret.line - 1; i >= 0; i--)
            {
                if (((Row2) this.rows.get(i)).block != currentRow.block)
                {
                    index = this.floatingItems.indexOf(((Row2) this.rows.get(i)).block);
                    index++;
                    break;
                }
            }
            this.floatingItems.add(index, currentRow.block);
        }
        this.rebuildRow(this.getCurrentRow().block);
    }

    /**
     * Re-splits one block: its rows, which must be consecutive and at least one, are gathered into
     * block.items and removed, the block is laid out and split at the row width, and the new rows
     * go where the first old one was. Inline elements are not repositioned here; layoutRows does
     * that.
     */
    protected void rebuildRow(ItemBlock block)
    {
        block.items.clear();
        int firstIndex = -1;
        for (int i = 0; i < this.rows.size(); i++)
        {
            Row2 row2 = (Row2) this.rows.get(i);
            if (row2.block == block)
            {
                if (firstIndex == -1)
                    firstIndex = i;
                block.items.addAll(row2.items);
                this.rows.remove(i);
                i--;
            } else if (firstIndex != -1)
            {
                // Stops at the first row after the block, so only its first run of rows is
                // gathered.
                break;
            }
        }
        block.layout(this);
        this.rows.addAll(firstIndex, block.split(this.getRowWidth()));
        this.layoutRowsWrapped();
    }

    /**
     * Rebuilds every row from floatingItems. Below 40 pixels of width nothing happens, so rows
     * keep their old content.
     */
    protected void layoutRows()
    {
        if (this.getWidth() < 40)
            return;
        this.rows.clear();
        // Rows stack from the top padding; each gets its list index and y.
        int y = this.getTopPadding();
        for (int i = 0; i < this.floatingItems.size(); i++)
        {
            ItemBlock block = (ItemBlock) this.floatingItems.get(i);
            block.canvas = this;
            ArrayList items = block.split(this.getRowWidth());
            for (int j = 0; j < items.size(); j++)
            {
                Row2 currentRow = (Row2) items.get(j);
                currentRow.index = this.rows.size();
                currentRow.y = y;
                y += currentRow.height;
                this.rows.add(currentRow);
                // When not paged, inline elements are placed along the row: x starts at indent
                // plus text offset plus margin, and each element advances x by its width less two
                // item margins, since its bounds include a margin on each side. caretLocation and
                // positionAtPoint follow the same rule.
                if (this.getMaxRowHeight() < 0)
                {
                    int x = currentRow.indent + currentRow.getTextOffset() + this.getItemMargin();
                    for (int k = 0; k < currentRow.items.size(); k++)
                    {
                        Object item = currentRow.items.get(k);
                        if (item instanceof ResizableElement)
                        {
                            ((ResizableElement) item).placeAt(x, y - currentRow.height, currentRow.height);
                            x += ((ResizableElement) item).getWidth() - app.getItemMargin() * 2;
                        } else if (item instanceof FlowItem)
                        {
                            x += ((FlowItem) item).getWidth2();
                        }
                    }
                }
            }
        }
        this.layoutRowsWrapped();
    }

    /**
     * Assigns final row positions. When paged, rows restart at y 0 on each page, a page breaks
     * when the next row would pass getMaxRowHeight() or after a breakable block, and
     * lineBreakPoints records each page's first and last row. When not paged, rows stack from the
     * top padding and may shift for vertical alignment.
     */
    private void layoutRowsWrapped()
    {
        if (this.getMaxRowHeight() > 0)
        {
            int y = this.getTopPadding();
            this.lineBreakPoints.clear();
            Point lastLine = new Point(0, 0);
            this.lineBreakPoints.add(lastLine);
            ItemBlock lastBlock = null;
            for (int i = 0; i < this.rows.size(); i++)
            {
                Row2 currentRow = (Row2) this.rows.get(i);
                currentRow.index = i;
                // Leaving a block whose isBreakable() is true starts a new page.
                if (lastBlock != null && currentRow.block != lastBlock && lastBlock.isBreakable())
                {
                    y = 0;
                    lastLine.y = i - 1;
                    if (i < this.rows.size())
                    {
                        lastLine = new Point(i, 0);
                        this.lineBreakPoints.add(lastLine);
                    }
                }
                if (y + currentRow.height > this.getMaxRowHeight())
                {
                    // A row holding only a table with several grid rows is cut into one table per
                    // page instead of moving whole.
                    if (currentRow.items.size() == 1 && currentRow.items.get(0) instanceof TableCanvas && ((TableCanvas) currentRow.items.get(0)).rowHeights.length > 1)
                    {
                        // split a multi-row table across pages
                        TableCanvas table = ((TableCanvas) currentRow.items.get(0));
                        this.removeEmbeddedItem(table);
                        Sheet sheet = (Sheet) table.syncModel();

                        int rheight = 0;
                        ArrayList added2 = new ArrayList();
                        int fromRow = 0;
                        StringBuffer rowHeights = new StringBuffer();
                        // Table rows are gathered while they fit, and the last one always closes
                        // the final piece. With four rows of 100 pixels, a page height of 250 and
                        // y at 0, rows 0 and 1 form one piece, a page break follows, and rows 2
                        // and 3 form the next.
                        for (int ry = 0; ry < table.rowHeights.length; ry++)
                        {
                            if (y + rheight + table.rowHeights[ry] <= this.getMaxRowHeight() && ry != table.rowHeights.length - 1)
                            {
                                rheight += table.rowHeights[ry];
                            } else
                            {
                                if (rheight != 0 || y + table.rowHeights[ry] <= this.getMaxRowHeight())
                                {
                                    if (rheight == 0 && table.rowHeights[ry] > this.getMaxRowHeight() || ry == table.rowHeights.length - 1)
                                        ry++;
                                    Sheet added = new Sheet(sheet.context, sheet.getAttributes());
                                    for (int j = 0; j < sheet.children.size(); j++)
                                    {
                                        Box box = (Box) sheet.children.get(j);
                                        // Cells inside the piece's row span are cloned with their
                                        // children, and gridRow is rebased so each piece starts at
                                        // row 0.
                                        if (box.gridRow >= fromRow && box.gridRow < ry)
                                        {
                                            Box sbox = (Box) box.clone();
                                            sbox.children.addAll(box.children);
                                            sbox.gridRow = box.gridRow - fromRow;
                                            added.children.add(sbox);
                                        }
                                    }
                                    rowHeights.setLength(0);
                                    int itemh = 0;
                                    for (int j = fromRow; j < ry; j++)
                                    {
                                        if (j > fromRow)
                                            rowHeights.append(",");
                                        // Piece row heights are converted to units and joined with
                                        // commas, and their sum becomes the piece height.
                                        itemh += app.pxToUnit(table.rowHeights[j]);
                                        rowHeights.append(app.pxToUnit(table.rowHeights[j]));
                                    }
                                    // A span without any cells makes no piece.
                                    if (added.children.size() == 0)
                                        continue;

                                    added.columnWidths = rowHeights.toString();
                                    added.height = itemh;
                                    ArrayList rowItem = new ArrayList();

                                    TableCanvas tableCanvas = new TableCanvas(table.app, added);
                                    this.addEmbeddedItem(tableCanvas);
                                    rowItem.add(tableCanvas);

                                    // Each piece becomes its own row for the same block, sized
                                    // from its unit height.
                                    Row2 newRow = new Row2(currentRow.block, rowItem, app.scaleToPx(itemh));
                                    newRow.index = i + added2.size();
                                    newRow.y = y;
                                    added2.add(newRow);

                                    fromRow = ry;

                                    if (ry < table.rowHeights.length - 1)
                                    {
                                        rheight = 0;
                                        y = 0;
                                        lastLine.y = i + added2.size() - 1;
                                        lastLine = new Point(i + added2.size(), 0);
                                        this.lineBreakPoints.add(lastLine);
                                        continue;
                                    }
                                    y += itemh;
                                    continue;
                                }
                                y = 0;
                                lastLine.y = i - 1;
                                lastLine = new Point(i, 0);
                                this.lineBreakPoints.add(lastLine);
                            }
                        }
                        // The original row is replaced by the pieces, and the loop index skips
                        // over them.
                        this.rows.remove(i);
                        this.rows.addAll(i, added2);

                        i += added2.size() - 1;
                        if (i == this.rows.size() - 2)
                        {
                            this.lineBreakPoints.remove(this.lineBreakPoints.size() - 1);
                        }
                    } else
                    {

                        // A row taller than the page gets a negative y so its bottom meets the
                        // page bottom: page 1000 and row 1200 give y -200. Otherwise the row
                        // starts the new page at 0.
                        if (currentRow.height > this.getMaxRowHeight())
                        {
                            currentRow.y = this.getMaxRowHeight() - currentRow.height;
                        } else
                        {
                            currentRow.y = 0;
                        }
                        y = currentRow.height;
                        lastLine.y = i - 1;
                        lastLine = new Point(i, 0);
                        this.lineBreakPoints.add(lastLine);
                    }
                } else
                {
                    currentRow.y = y;
                    y += currentRow.height;
                }
                lastBlock = currentRow.block;
            }
            lastLine.y = this.rows.size() - 1;
        } else
        {
            // Unpaged, one break point spans all rows.
            this.lineBreakPoints.clear();
            Point lastLine = new Point(0, this.rows.size() - 1);
            this.lineBreakPoints.add(lastLine);
            int y = this.getTopPadding();
            for (int i = 0; i < this.rows.size(); i++)
            {
                Row2 currentRow = (Row2) this.rows.get(i);
                currentRow.index = i;
                currentRow.y = y;
                y += currentRow.height;
            }
            // Vertical alignment shifts all rows when the content ends above the component height.
            // With height 500, content ending at 300, top padding 20 and bottom padding 0,
            // "center" shifts by (500-300)/2-10 = 90 and "bottom" by 500-300-20 = 180.
            if (!this.getVerticalAlign().equals("top") && y < this.getHeight())
            {
                int offset = 0;
                if (this.getVerticalAlign().equals("center"))
                {
                    offset = (this.getHeight() - y - this.getBottomPadding()) / 2 - this.getTopPadding() / 2;
                } else if (this.getVerticalAlign().equals("bottom"))
                {
                    offset = this.getHeight() - y - this.getBottomPadding() - this.getTopPadding();
                }
                for (int i = 0; i < this.rows.size(); i++)
                {
                    Row2 currentRow = (Row2) this.rows.get(i);
                    currentRow.y += offset;
                }
            }
        }
        // A document that is a single empty run marks its row as not breakable.
        if (this.rows.size() == 1 && ((Row2) this.rows.get(0)).items.size() == 1 && (((Row2) this.rows.get(0)).items.get(0) instanceof FlowItem) && ((FlowItem) ((Row2) this.rows.get(0)).items.get(0)).run.text.length() == 0)
        {
            ((Row2) this.rows.get(0)).breakable = false;
        }
    }

    protected int getBottomPadding()
    {
        return 0;
    }

    /**
     * Lays out every block after its items were rebuilt from rows.
     */
    private void notifyRowsChanged()
    {
        for (int i = 0; i < floatingItems.size(); i++)
        {
            ItemBlock block = (ItemBlock) floatingItems.get(i);
            block.layout(this);
        }
    }

    /**
     * Applies an element property to every selected inline and free element; with none selected it
     * goes to this canvas when it is an element, or to the page view's front page unless the name
     * starts with "filter" or ":filter".
     */
    public void applyPropertyToSelection(String name, Object value)
    {
        boolean pointerApplied = false;
        for (int i = 0; i < this.embeddedItems.size(); i++)
        {
            ResizableElement add = (ResizableElement) this.embeddedItems.get(i);
            if (add.selected)
            {
                pointerApplied = true;
                DocCanvas.applyItemProperty(add, name, value);
            }
        }
        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            ResizableElement add = (ResizableElement) this.floatingItemsRoot.get(i);
            if (add.selected)
            {
                pointerApplied = true;
                DocCanvas.applyItemProperty(add, name, value);
            }
        }
        if (!pointerApplied)
        {
            if (this instanceof ResizableElement)
            {
                DocCanvas.applyItemProperty((ResizableElement) this, name, value);
            } else if (this instanceof PageLayoutView && !name.startsWith("filter") && !name.startsWith(":filter"))
            {
                DocCanvas.applyItemProperty(((PageLayoutView) this).frontPage, name, value);
            }
        }
        this.repaint();
    }

    /**
     * Maps a property name to element setters, with linked adjustments. Unknown names are ignored,
     * and a name starting with ':' is stored as the raw attribute named after the colon.
     */
    protected static void applyItemProperty(ResizableElement item, String name, Object value)
    {
        if (name.equals("color"))
        {
            // A color replaces any stroke image.
            item.model.strokeImage = "";
            item.setColor((java.awt.Color) value);
        } else if (name.equals("fillColor"))
        {
            // A fill color clears the background image unless that image starts with "$".
            if (!item.model.backImage.startsWith("$"))
                item.model.backImage = "";
            item.setFillColor((Color) value);
        } else if (name.equals("fillColor2"))
        {
            // A second fill color turns on gradient 1 when none is set and fills white when no
            // first color is set.
            item.setFillColor2((Color) value);
            if (item.getGradual() == 0)
                item.setGradual(1);
            String fillColor = (String) item.model.getAttribute("fillColor");
            if (fillColor == null || fillColor.length() == 0)
                item.setFillColor(Color.WHITE);
        } else if (name.equals("strokeStyle"))
        {
            String v = (String) value;
            item.setStrokeStyle(v);
            // Pattern strokes set a width when the width is below 10: a leading '~' sets 6, and
            // ':', '@', '#' or '$' set 10.
            if (v.length() > 0 && item.model.strokeWidth < 10)
            {
                char c = v.charAt(0);
                if (c == '~')
                    item.model.strokeWidth = 6;
                else if (c == ':' || c == '@' || c == '#' || c == '$')
                    item.model.strokeWidth = 10;
            }
        } else if (name.equals("strokeWidth"))
        {
            item.setStrokeWidth(Double.parseDouble((String) value));
        } else if (name.equals("sizeType"))
        {
            item.setSizeType((String) value);
        } else if (name.equals("align"))
        {
            // Alignment also re-splits the element's rows.
            item.setAlign((String) value);
            item.rebuildFromRows();
        } else if (name.equals("gradual"))
        {
            int g = ValueConverter.toInt(value);
            item.setGradual(g);
            // A gradient with no fill color gets light gray.
            if (g > 0)
            {
                String fillColor = (String) item.model.getAttribute("fillColor");
                if (fillColor == null || fillColor.length() == 0)
                    item.setFillColor(Color.LIGHT_GRAY);
            }
        } else if (name.equals("line"))
        {
            String v = (String) value;
            item.setLine((String) value);
            // A non-empty line setting removes corner rounding.
            if (v.length() > 0)
            {
                item.model.radius = 0;
            }
        } else if (name.equals("strokeImg"))
        {
            item.model.strokeImage = (String) value;
        } else if (name.equals("fillImg"))
        {
            item.setProperty("fillImg", value);
        } else if (name.equals("filter"))
        {
            item.model.filter = (String) value;
        } else if (name.equals("filterParam"))
        {
            item.model.filterParam = (String) value;
        } else if (name.equals("column"))
        {
            item.model.column = ValueConverter.toInt(value);
        } else if (name.equals("rotate"))
        {
            item.model.rotate = ValueConverter.toInt(value);
        } else if (name.equals("arc"))
        {
            item.model.radius = ValueConverter.toInt(value);
            // Rounded corners clear borderSides.
            if (item.model.radius > 0)
                item.model.borderSides = "";
        } else if (name.startsWith(":"))
            item.model.setAttribute(name.substring(1), value);
    }

    /**
     * Applies a paragraph property to the block of every row, then rebuilds blocks and rows from
     * rows; a block spanning several rows simply gets the same value again.
     */
    public void applyPropertyToRows(String name, Object value)
    {
        for (int i = 0; i < this.rows.size(); i++)
        {
            Row2 row = (Row2) this.rows.get(i);
            this.applyRowProperty(row.block, name, value);
        }
        this.rebuildFromRows();
        this.repaint();
    }

    /**
     * Paragraph-level setters; "backColor" sets both the group background and the style fill, and
     * ':' names become raw group attributes.
     */
    protected void applyRowProperty(ItemBlock block, String name, Object value)
    {
        if (name.equals("lineSpacing"))
        {
            block.setLineSpacing(ValueConverter.toInt((String) value));
        } else if (name.equals("indent"))
        {
            block.setIndent(ValueConverter.toInt((String) value));
        } else if (name.equals("align"))
        {
            block.setAlign((String) value);
        } else if (name.equals("breakPage"))
        {
            boolean breakPage = Boolean.valueOf(value.toString()).booleanValue();
            block.setBreakPage(breakPage);
        } else if (name.equals("heading"))
        {
            block.group.level = ValueConverter.toInt(value);
        } else if (name.equals("prefix"))
        {
            block.group.bullet = value.toString();
        } else if (name.equals("backColor"))
        {
            block.group.background = block.style.fillColor = (java.awt.Color) value;
        } else if (name.startsWith(":"))
        {
            block.group.setAttribute(name.substring(1), value);
        }
    }

    /**
     * Applies a character property. A text range is first widened so it does not cut a {…}
     * expression, then the runs at its edges are split so only the selected text changes. Selected
     * free elements get it across all their rows; with nothing selected it goes to the same-styled
     * runs around the caret or to the element at the caret.
     */
    public void applyPropertyAtCaret(String name, Object value)
    {
        boolean pointerApplied = false;
        if (this.selection.isRangeNonEmpty())
        {
            pointerApplied = true;
            Row2 firstRow = (Row2) this.rows.get(selection.start.line);
            if (firstRow.items.get(selection.start.item) instanceof FlowItem)
            {
                String anchor = ((FlowItem) firstRow.items.get(this.selection.start.item)).run.text;
                int ld = anchor.indexOf("{", this.selection.start.offset);
                int rd = anchor.indexOf("}", this.selection.start.offset);
                // A start inside an expression moves back to its '{'. In "ab{name}cd", a start at
                // 4 finds '}' at 7 before any '{' and moves to 2.
                if (rd > 0 && (ld < 0 || ld > rd) && anchor.substring(0, this.selection.start.offset).indexOf("{") >= 0)
                    this.selection.start.offset = anchor.substring(0, this.selection.start.offset).lastIndexOf("{");
            }
            Row2 lastRow = (Row2) this.rows.get(this.selection.end.line);
            if (lastRow.items.get(this.selection.end.item) instanceof FlowItem)
            {
                FlowItem anchor = (FlowItem) lastRow.items.get(this.selection.end.item);
                String pointer = anchor.run.text;
                int ld = pointer.indexOf("{", this.selection.end.offset);
                int rd = pointer.indexOf("}", this.selection.end.offset);
                // An end inside an expression moves past its '}': an end at 5 in the same text
                // moves to 8, so all of "{name}" is selected.
                if (rd > 0 && (ld < 0 || ld > rd))
                    this.selection.end.offset = anchor.run.text.indexOf("}", this.selection.end.offset) + 1;
            }

            // Endpoints are saved as block index and character offset because splitting runs
            // changes item indexes; they are restored at the end.
            Point lastStart = this.caretToPoint(selection.start);
            Point lastEnd = this.caretToPoint(selection.end);
            if (this.selection.start.line != this.selection.end.line)
            {
                // Across lines, the first run is split at the start, and its tail, inserted right
                // after it, gets the property; the items after that tail follow.
                firstRow = (Row2) this.rows.get(selection.start.line);
                if (firstRow.items.get(this.selection.start.item) instanceof FlowItem)
                {
                    FlowItem item = (FlowItem) firstRow.items.get(this.selection.start.item);
                    FlowItem newItem = new FlowItem(item);
                    newItem.setText(item.getText().substring(this.selection.start.offset));
                    firstRow.items.add(this.selection.start.item + 1, newItem);
                    newItem.setProperty(name, value);
                    item.setText(item.getText().substring(0, this.selection.start.offset));
                    item.normalize();
                }
                for (int j = this.selection.start.item + 2; j < firstRow.items.size(); j++)
                {
                    Object obj = firstRow.items.get(j);
                    if (obj instanceof ResizableElement)
                    {
                        ((ResizableElement) obj).applyPropertyAtCaret(name, value);
                    } else
                        ((FlowItem) obj).setProperty(name, value);
                }
                // In the last row the head of the end run becomes a styled copy inserted before
                // the rest, and the items before it are styled.
                lastRow = (Row2) this.rows.get(selection.end.line);
                if (lastRow.items.get(this.selection.end.item) instanceof FlowItem)
                {
                    FlowItem item = (FlowItem) lastRow.items.get(this.selection.end.item);
                    FlowItem newItem = new FlowItem(item);
                    newItem.setText(item.getText().substring(0, this.selection.end.offset));
                    newItem.setProperty(name, value);
                    lastRow.items.add(this.selection.end.item, newItem);
                    item.setText(item.getText().substring(this.selection.end.offset));
                }
                for (int j = 0; j < this.selection.end.item; j++)
                {
                    Object obj = lastRow.items.get(j);
                    if (obj instanceof ResizableElement)
                    {
                        ((ResizableElement) obj).applyPropertyAtCaret(name, value);
                    } else
                        ((FlowItem) obj).setProperty(name, value);
                }
                // Rows in between are styled whole.
                for (int j = this.selection.start.line + 1; j < this.selection.end.line; j++)
                {
                    Row2 currentRow = (Row2) this.rows.get(j);
                    for (int k = 0; k < currentRow.items.size(); k++)
                    {
                        Object obj = currentRow.items.get(k);
                        if (obj instanceof ResizableElement)
                        {
                            ((ResizableElement) obj).applyPropertyAtCaret(name, value);
                        } else
                            ((FlowItem) obj).setProperty(name, value);
                    }
                }

                // Each touched block is rebuilt once.
                HashSet blocks = new HashSet();
                for (int i = this.selection.start.line; i <= this.selection.end.line; i++)
                {
                    if (i < this.rows.size())
                    {
                        Row2 row = (Row2) this.rows.get(i);
                        if (!blocks.contains(row.block))
                        {
                            blocks.add(row.block);
                        }
                    }
                }
                Iterator iter = blocks.iterator();
                while (iter.hasNext())
                {
                    ItemBlock block = (ItemBlock) iter.next();
                    this.rebuildRow(block);
                }
                blocks.clear();
            } else
            {
                Row2 currentRow = (Row2) this.rows.get(selection.start.line);
                // On one line across items, the start run's tail is split off and styled; that
                // insertion shifts the end item by one, so the end run is found at end.item + 1
                // and its head is split off and styled.
                if (this.selection.start.item != this.selection.end.item)
                {
                    if (currentRow.items.get(this.selection.start.item) instanceof FlowItem)
                    {
                        FlowItem item = (FlowItem) currentRow.items.get(this.selection.start.item);
                        FlowItem newItem = new FlowItem(item);
                        newItem.setText(item.getText().substring(this.selection.start.offset));
                        newItem.setProperty(name, value);
                        item.setText(item.getText().substring(0, this.selection.start.offset));
                        currentRow.items.add(this.selection.start.item + 1, newItem);
                        item.normalize();
                    } else if (currentRow.items.get(this.selection.start.item) instanceof ResizableElement)
                    {
                        ((ResizableElement) currentRow.items.get(this.selection.start.item)).applyPropertyAtCaret(name, value);
                    }
                    if (this.selection.end.item + 1 < currentRow.items.size())
                    {
                        if (currentRow.items.get(this.selection.end.item + 1) instanceof FlowItem)
                        {
                            FlowItem item = (FlowItem) currentRow.items.get(this.selection.end.item + 1);
                            FlowItem newItem = new FlowItem(item);
                            newItem.setText(item.getText().substring(0, this.selection.end.offset));
                            newItem.setProperty(name, value);
                            item.setText(item.getText().substring(this.selection.end.offset));
                            currentRow.items.add(this.selection.end.item + 1, newItem);
                            item.normalize();
                        } else if (currentRow.items.get(this.selection.end.item + 1) instanceof ResizableElement)
                        {
                            ((ResizableElement) currentRow.items.get(this.selection.end.item + 1)).applyPropertyAtCaret(name, value);
                        }
                    }
                    // From the new tail through the shifted middle items, everything in between is
                    // styled.
                    for (int j = this.selection.start.item + 1; j < this.selection.end.item + 1; j++)
                    {
                        Object obj = currentRow.items.get(j);
                        if (obj instanceof ResizableElement)
                        {
                            ((ResizableElement) obj).applyPropertyAtCaret(name, value);
                        } else
                            ((FlowItem) obj).setProperty(name, value);
                    }
                } else
                {
                    // Within one run the text is cut in three and the middle copy is styled; the
                    // caret moves into the middle piece.
                    if (currentRow.items.get(this.selection.start.item) instanceof FlowItem)
                    {
                        FlowItem item = (FlowItem) currentRow.items.get(this.selection.start.item);
                        FlowItem newItem = new FlowItem(item);
                        newItem.setText(item.getText().substring(this.selection.start.offset, this.selection.end.offset));
                        newItem.setProperty(name, value);
                        FlowItem thirdItem = new FlowItem(item);
                        thirdItem.setText(item.getText().substring(this.selection.end.offset));
                        item.setText(item.getText().substring(0, this.selection.start.offset));
                        currentRow.items.add(this.selection.start.item + 1, newItem);
                        currentRow.items.add(this.selection.start.item + 2, thirdItem);
                        item.normalize();
                        this.caret.item++;
                        this.caret.offset -= this.caretAnchor.offset;
                    }
                }
                this.ensureCaretRowListed();
            }
            // The saved block positions restore the range over the new runs, and the caret goes to
            // its start.
            this.setSelectionRange(this.pointToPositionLocal(lastStart), this.pointToPositionLocal(lastEnd));
            this.caret.copyFrom(this.selection.start);
        }
        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            ResizableElement item = (ResizableElement) this.floatingItemsRoot.get(i);
            if (item.selected)
            {
                pointerApplied = true;
                item.setPropertyOnAllRows(name, value);
            }
        }
        if (!pointerApplied)
        {
            // Without a selection, all same-styled runs joined around the caret change together;
            // collecting them sets a selection, which is cleared again after styling.
            Object item = this.getCurrentItem();
            if (item instanceof FlowItem)
            {
                ArrayList added = this.getCaretFragments();
                for (int j = 0; j < added.size(); j++)
                {
                    ((FlowItem) added.get(j)).setProperty(name, value);
                }
                ensureCaretRowListed();
                this.clearSelection();
            } else if (item instanceof ResizableElement)
            {
                ((ResizableElement) item).applyPropertyAtCaret(name, value);
            }
        }
        this.repaint();
    }

    protected ArrayList getCaretFragments()
    {
        return this.collectFragmentsAtCaret(false);
    }

    // collects the adjacent same-styled text fragments around the caret; with select, expands to an enclosing {% %} expression
    protected ArrayList collectFragmentsAtCaret(boolean select)
    {

        // Starts with the run under the caret, fully selected.
        FlowItem item = (FlowItem) this.getCurrentItem();
        Position2 anchor = new Position2();
        anchor.copyFrom(this.caret);
        Position2 pointer = new Position2();
        pointer.copyFrom(this.caret);
        anchor.offset = 0;
        pointer.offset = item.run.text.length();
        this.setSelectionRange(anchor, pointer);
        this.repaint();
        ItemBlock block = this.getCurrentRow().block;
        ArrayList result = new ArrayList();
        // Neighbours are collected only when the run is first in its row, going backward, or last,
        // going forward; they must be runs of the same block with the same style, and the walk
        // stops at the first other item.
        if (caret.item == 0 && caret.line > 0)
        {
            boolean broken = false;
            for (int i = caret.line - 1; i >= 0; i--)
            {
                Row2 row = (Row2) this.rows.get(i);
                if (row.block == block && row.items.size() > 0)
                {
                    for (int j = row.items.size() - 1; j >= 0; j--)
                    {
                        if ((row.items.get(j) instanceof FlowItem) && ((FlowItem) row.items.get(j)).isSameStyle(item))
                        {
                            if (select)
                            {
                                anchor.line = i;
                                anchor.item = j;
                                anchor.offset = 0;
                            }
                            result.add(0, row.items.get(j));
                        } else
                        {
                            broken = true;
                            break;
                        }
                    }
                } else
                    break;
                if (broken)
                    break;
            }
        }
        result.add(item);
        if (caret.item == this.getCurrentRow().items.size() - 1 && caret.line < this.rows.size() - 1)
        {
            boolean broken = false;
            for (int i = caret.line + 1; i < this.rows.size(); i++)
            {
                Row2 row = (Row2) this.rows.get(i);
                if (row.block == block && row.items.size() > 0)
                {
                    for (int j = 0; j < row.items.size(); j++)
                    {
                        if ((row.items.get(j) instanceof FlowItem) && ((FlowItem) row.items.get(j)).isSameStyle(item))
                        {
                            if (select)
                            {
                                pointer.line = i;
                                pointer.item = j;
                                pointer.offset = ((FlowItem) row.items.get(j)).run.text.length();
                            }
                            result.add(row.items.get(j));
                        } else
                        {
                            broken = true;
                            break;
                        }
                    }
                } else
                    break;
                if (broken)
                    break;
            }
        }
        if (select)
        {
            // With select, the runs' texts are joined and each {% %} expression is checked in
            // order until one contains the caret.
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < result.size(); i++)
            {
                text.append(((FlowItem) result.get(i)).run.text);
            }
            String s = text.toString();
            int a = s.indexOf("{%");
            int z = s.indexOf("%}", a);
            if (a >= 0 && z > 0)
            {
                // total becomes the caret's character index in the joined text, counted from the
                // anchor position.
                int total = 0;
                for (int i = anchor.line; i <= this.caret.line; i++)
                {
                    Row2 row = (Row2) this.rows.get(i);
                    for (int j = i == anchor.line ? anchor.item : 0; j < (i == this.caret.line ? this.caret.item + 1 : row.items.size()); j++)
                    {
                        if (i < this.caret.line || j < this.caret.item)
                        {
                            total += ((FlowItem) row.items.get(j)).run.text.length();
                        } else
                        {
                            total += this.caret.offset;
                            break;
                        }
                    }
                }
                while (a >= 0 && z > 0 && total >= a)
                {
                    // The caret is inside when it lies strictly after the start of "{%" and before
                    // the end of "%}". For joined text "x{%a%}y" with the caret at 3, a is 1 and z
                    // is 4, so offsets 1 to 6 select "{%a%}".
                    if (total > a && total < z + 2)
                    {
                        int count = 0;
                        // Maps the expression's start and end back to row, item and offset by
                        // counting run lengths from the anchor.
                        for (int i = anchor.line; i <= pointer.line; i++)
                        {
                            Row2 row = (Row2) this.rows.get(i);
                            for (int j = i == anchor.line ? anchor.item : 0; j < (i == pointer.line ? pointer.item + 1 : row.items.size()); j++)
                            {
                                if (i == pointer.line && j == pointer.item)
                                {
                                    if (count < a && count + pointer.offset > a)
                                    {
                                        anchor.copyFrom(new Position2(i, j, a - count));
                                    }
                                    if (count < z + 2 && count + pointer.offset > z + 1)
                                    {
                                        pointer.copyFrom(new Position2(i, j, z + 2 - count));
                                    }
                                    else
                                    {
                                        count += pointer.offset;
                                    }
                                    break;
                                } else
                                {
                                    int allOffset = ((FlowItem) row.items.get(j)).run.text.length();
                                    if (count < a && count + allOffset > a)
                                    {
                                        anchor.copyFrom(new Position2(i, j, a - count));
                                    }
                                    if (count < z && count + allOffset > z + 1)
                                    {
                                        pointer.copyFrom(new Position2(i, j, z + 2 - count));
                                        break;
                                    }
                                    count += allOffset;
                                }
                            }
                        }
                        break;
                    }
                    a = s.indexOf("{%", z + 2);
                    z = s.indexOf("%}", a);
                }
            }

            this.setSelectionRange(anchor, pointer);
            this.repaint();
        }
        // Returns the runs in document order; the selection stays set.
        return result;
    }

    /**
     * Applies a paragraph property. "breakPage" affects only the caret's paragraph; other names go
     * to the block of every selected row, to selected free elements, or, with neither, to the
     * caret's paragraph.
     */
    public void setPropertyOnSelection(String name, Object value)
    {
        if (name.equals("breakPage"))
        {
            this.getCurrentRow().block.setBreakPage(Boolean.valueOf(value.toString()).booleanValue());
            ensureCaretRowListed();
        } else
        {
            boolean pointerApplied = false;
            if (this.selection.isRangeNonEmpty())
            {
                pointerApplied = true;
                Point lastStart = this.caretToPoint(selection.start);
                Point lastEnd = this.caretToPoint(selection.end);

                // Rows are rebuilt one by one inside the loop, and the endpoints are saved as
                // block and character positions so the selection can be restored afterwards.
                for (int i = this.selection.start.line; i <= this.selection.end.line; i++)
                {
                    if (i < this.rows.size())
                    {
                        Row2 row = (Row2) this.rows.get(i);
                        this.applyRowProperty(row.block, name, value);
                        this.rebuildRow(row.block);
                    }
                }
                this.setSelectionRange(pointToPositionLocal(lastStart), pointToPositionLocal(lastEnd));
                this.caret.copyFrom(this.selection.start);
            }
            for (int i = 0; i < this.floatingItemsRoot.size(); i++)
            {
                ResizableElement item = (ResizableElement) this.floatingItemsRoot.get(i);
                if (item.selected)
                {
                    pointerApplied = true;
                    item.applyPropertyToRows(name, value);
                }
            }
            if (!pointerApplied)
            {
                Row2 currentRow = this.getCurrentRow();
                applyRowProperty(currentRow.block, name, value);
                ensureCaretRowListed();
            }
        }
        this.repaint();
    }

    /**
     * Applies a character property to every item in every row, then rebuilds blocks and rows.
     */
    public void setPropertyOnAllRows(String name, Object value)
    {
        for (int i = 0; i < this.rows.size(); i++)
        {
            Row2 row = (Row2) this.rows.get(i);
            for (int k = 0; k < row.items.size(); k++)
            {
                Object obj = row.items.get(k);
                if (obj instanceof ResizableElement)
                {
                    ((ResizableElement) obj).applyPropertyAtCaret(name, value);
                } else
                    ((FlowItem) obj).setProperty(name, value);
            }
        }
        this.rebuildFromRows();
        this.repaint();
    }

    /**
     * Sets the text range between two positions given in either order, marking runs and elements
     * so they paint as selected; earlier marks are cleared first.
     */
    protected void setSelectionRange(Position2 from, Position2 to)
    {
        this.clearSelection();
        if (from.compareTo(to) > 0)
        {
            Position2 swap = to;
            to = from;
            from = swap;
        }
        this.selection.start.copyFrom(from);
        this.selection.end.copyFrom(to);
        // Across lines: the first item from its offset, the rest of the first row, whole middle
        // rows, the items before the end in the last row, and the end run up to its offset. An
        // element at the end is selected only at offset 1.
        if (from.line != to.line)
        {
            Row2 firstRow = (Row2) this.rows.get(from.line);
            Object first = firstRow.items.get(from.item);
            if (first instanceof ResizableElement)
            {
                ((ResizableElement) first).selected = true;
            } else
                ((FlowItem) first).selectFrom(from.offset);
            for (int i = from.item + 1; i < firstRow.items.size(); i++)
            {
                Object obj = firstRow.items.get(i);
                if (obj instanceof ResizableElement)
                {
                    ((ResizableElement) obj).selected = true;
                } else
                    ((FlowItem) obj).selectAll();
            }
            for (int i = from.line + 1; i < to.line; i++)
            {
                Row2 row = (Row2) this.rows.get(i);
                for (int j = 0; j < row.items.size(); j++)
                {
                    Object obj = row.items.get(j);
                    if (obj instanceof ResizableElement)
                    {
                        ((ResizableElement) obj).selected = true;
                    } else
                        ((FlowItem) obj).selectAll();
                }
            }
            Row2 lastRow = (Row2) this.rows.get(to.line);
            for (int i = 0; i < to.item; i++)
            {
                Object obj = lastRow.items.get(i);
                if (obj instanceof ResizableElement)
                {
                    ((ResizableElement) obj).selected = true;
                } else
                    ((FlowItem) obj).selectAll();
            }
            Object last = lastRow.items.get(to.item);
            if (last instanceof ResizableElement)
            {
                if (to.offset == 1)
                    ((ResizableElement) last).selected = true;
                return;
            }
            ((FlowItem) last).select(0, to.offset);
            return;
        }
        // On one line across items, an end element is selected whatever its offset.
        if (from.item != to.item)
        {
            Row2 row = (Row2) this.rows.get(from.line);
            Object first = row.items.get(from.item);
            if (first instanceof ResizableElement)
            {
                ((ResizableElement) first).selected = true;
            } else
                ((FlowItem) first).selectFrom(from.offset);
            for (int i = from.item + 1; i < to.item; i++)
            {
                Object obj = row.items.get(i);
                if (obj instanceof ResizableElement)
                {
                    ((ResizableElement) obj).selected = true;
                } else
                    ((FlowItem) obj).selectAll();
            }
            Object last = row.items.get(to.item);
            if (last instanceof ResizableElement)
            {
                ((ResizableElement) last).selected = true;
                return;
            }
            ((FlowItem) last).select(0, to.offset);
            return;
        }
        Object obj = ((Row2) this.rows.get(from.line)).items.get(from.item);
        if (obj instanceof ResizableElement)
        {
            ((ResizableElement) obj).selected = true;
        } else
            ((FlowItem) obj).select(from.offset, to.offset);
    }

    /**
     * Clears the marks on all items of the rows the selection spans and collapses it to its end;
     * free elements keep their flags.
     */
    private void clearSelection()
    {
        if (this.selection.isRangeNonEmpty())
        {
            for (int i = this.selection.start.line; i <= this.selection.end.line && i < this.rows.size(); i++)
            {
                Row2 row = (Row2) this.rows.get(i);
                for (int j = 0; j < row.items.size(); j++)
                {
                    Object obj = row.items.get(j);
                    if (obj instanceof ResizableElement)
                    {
                        ((ResizableElement) obj).selected = false;
                    } else
                        ((FlowItem) obj).resetSelection();
                }
            }
            this.selection.collapseRange();
        }
    }

    /**
     * Marks every item and free element and spans the selection from the start to the end of the
     * last item; it needs at least one row.
     */
    public void selectAll()
    {
        for (int i = 0; i < this.rows.size(); i++)
        {
            Row2 row = (Row2) this.rows.get(i);
            for (int j = 0; j < row.items.size(); j++)
            {
                Object obj = row.items.get(j);
                if (obj instanceof ResizableElement)
                {
                    ((ResizableElement) obj).selected = true;
                } else
                    ((FlowItem) obj).selectAll();
            }
        }
        this.selection.start.line = 0;
        this.selection.start.item = 0;
        this.selection.start.offset = 0;
        this.selection.end.line = this.rows.size() - 1;
        Row2 lastRow = (Row2) this.rows.get(this.selection.end.line);
        this.selection.end.item = lastRow.items.size() - 1;
        Object last = lastRow.items.get(this.selection.end.item);
        if (last instanceof ResizableElement)
        {
            this.selection.end.offset = 1;
        } else
            this.selection.end.offset = ((FlowItem) last).getText().length();
        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            ((ResizableElement) this.floatingItemsRoot.get(i)).selected = true;
        }
        this.repaint();
    }

    /**
     * Removes the text range and merges what remains. Across lines, the start row keeps what is
     * before the start and the end row what is after the end; the end row's remainder joins the
     * start row, and its paragraph joins the start paragraph. Deleting from offset 2 of "Hello"
     * through offset 3 of a following "World" leaves one paragraph reading "Held".
     */
    public void deleteSelectedText()
    {
        if (this.selection.isRangeNonEmpty())
        {
            Position2 start = this.selection.start;
            Position2 end = this.selection.end;
            if (start.line != end.line)
            {
                int from = start.item + 1;
                Row2 firstRow = (Row2) this.rows.get(start.line);
                if (firstRow.items.get(start.item) instanceof FlowItem)
                {
                    FlowItem item = (FlowItem) firstRow.items.get(start.item);
                    item.setText(item.getText().substring(0, start.offset));
                    item.normalize();
                } else if (start.offset == 0)
                {
                    ResizableElement element = (ResizableElement) firstRow.items.get(start.item);
                    firstRow.items.remove(start.item);
                    this.removeEmbeddedItem(element);
                    from--;
                }
                while (from < firstRow.items.size())
                {
                    if (firstRow.items.get(from) instanceof ResizableElement)
                        this.removeEmbeddedItem((ResizableElement) firstRow.items.get(from));
                    firstRow.items.remove(from);
                }
                Row2 lastRow = (Row2) this.rows.get(end.line);
                // When the start row is left as one empty run at the beginning of its paragraph,
                // that paragraph takes the end paragraph's settings.
                if (firstRow.items.size() == 1 && firstRow.items.get(0) instanceof FlowItem && ((FlowItem) firstRow.items.get(0)).run.text.length() == 0
                        && (start.line == 0 || ((Row2) this.rows.get(start.line - 1)).block != firstRow.block))
                {
                    firstRow.block.copyFrom(lastRow.block);
                }
                if (lastRow.items.get(end.item) instanceof FlowItem)
                {
                    FlowItem item = (FlowItem) lastRow.items.get(end.item);
                    item.setText(item.getText().substring(end.offset));
                    item.normalize();
                } else if (end.offset == 1)
                {
                    ResizableElement element = (ResizableElement) lastRow.items.get(end.item);
                    lastRow.items.remove(end.item);
                    this.removeEmbeddedItem(element);
                }
                for (int i = 0; i < end.item; i++)
                {
                    if (lastRow.items.get(0) instanceof ResizableElement)
                        this.removeEmbeddedItem((ResizableElement) lastRow.items.get(0));
                    lastRow.items.remove(0);
                }
                // The end paragraph's block disappears, and its rows after the end now belong to
                // the start block.
                this.floatingItems.remove(lastRow.block);
                firstRow.items.addAll(lastRow.items);
                for (int i = end.line + 1; i < this.rows.size() && ((Row2) this.rows.get(i)).block == lastRow.block; i++)
                {
                    ((Row2) this.rows.get(i)).block = firstRow.block;
                }
                // Rows after the start through the end are removed, each pass taking the row now
                // at start+1. Inline elements in middle rows are unregistered; the end row's were
                // handled above or moved to the start row.
                for (int i = start.line + 1; i <= end.line; i++)
                {
                    Row2 row = (Row2) this.rows.get(start.line + 1);
                    this.floatingItems.remove(row.block);
                    for (int j = 0; j < row.items.size(); j++)
                    {
                        if (row.items.get(j) instanceof ResizableElement && i < end.line)
                            this.removeEmbeddedItem((ResizableElement) row.items.get(j));
                    }
                    this.rows.remove(start.line + 1);
                }
            } else
            {
                Row2 row = (Row2) this.rows.get(start.line);
                // On one line across items, removing an element at the start shifts the end index
                // down by one.
                if (start.item != end.item)
                {
                    int from = start.item + 1;
                    if (row.items.get(start.item) instanceof FlowItem)
                    {
                        FlowItem item = (FlowItem) row.items.get(start.item);
                        item.setText(item.getText().substring(0, start.offset));
                        item.normalize();
                    } else
                    {
                        ResizableElement element = (ResizableElement) row.items.get(start.item);
                        row.items.remove(start.item);
                        this.removeEmbeddedItem(element);
                        end.item--;
                        from--;
                    }
                    if (row.items.get(end.item) instanceof FlowItem)
                    {
                        FlowItem item = (FlowItem) row.items.get(end.item);
                        item.setText(item.getText().substring(end.offset));
                        item.normalize();
                    } else
                    {
                        ResizableElement element = (ResizableElement) row.items.get(end.item);
                        row.items.remove(end.item);
                        this.removeEmbeddedItem(element);
                    }
                    for (int i = from; i < end.item; i++)
                    {
                        if (row.items.get(from) instanceof ResizableElement)
                            this.removeEmbeddedItem((ResizableElement) row.items.get(from));
                        row.items.remove(from);
                    }
                } else if (row.items.get(start.item) instanceof FlowItem)
                {
                    FlowItem item = (FlowItem) row.items.get(start.item);
                    // Offsets are clamped to the run before the text between them is cut out.
                    if (start.offset < 0)
                        start.offset = 0;
                    if (end.offset > item.getText().length())
                        end.offset = item.getText().length();
                    item.setText(new StringBuffer(String.valueOf(item.getText().substring(0, start.offset))).append(item.getText().substring(end.offset)).toString());
                    item.normalize();
                } else
                {
                    ResizableElement element = (ResizableElement) row.items.get(start.item);
                    row.items.remove(start.item);
                    this.removeEmbeddedItem(element);
                    if (end.item >= row.items.size())
                        end.item = row.items.size() - 1;
                }
            }
            // Caret and anchor go to the start, and ensureCaretRowListed re-splits the merged
            // paragraph.
            this.caret.copyFrom(this.selection.start);
            this.caretAnchor.copyFrom(this.caret);
            this.ensureCaretRowListed();
            this.selection.collapseRange();
            this.refreshEditorBounds();
        }
    }

    public void deleteSelectionAndRemove()
    {
        this.deleteSelectedText();
        this.removeSelectedItems();
        this.repaint();
    }

    /**
     * Removes selected free elements; the index steps back after each removal because the list
     * shrinks.
     */
    public void removeSelectedItems()
    {
        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            ResizableElement item = (ResizableElement) this.floatingItemsRoot.get(i);
            if (item.selected)
            {
                this.removeFloatingItem(item);
                i--;
            }
        }
    }

    /**
     * Copies the selection into a new detached element named "__blank", so insertItem splices its
     * contents in instead of adding a box. Paragraphs become new blocks with the source block
     * settings, cut runs are trimmed and elements cloned; selected free elements are cloned and
     * placed relative to the selection's top-left corner.
     */
    public ResizableElement extractSelection(DocData doc, boolean withText, boolean withItems)
    {
        DocData data = new DocData();
        ResizableElement result = new ResizableElement(app, new Box(data));
        result.model.name = "__blank";
        result.floatingItems.clear();
        result.setSize(200, 200);
        result.model.strokeColor = null;
        if (withText && this.selection.isRangeNonEmpty())
        {
            Position2 start = this.selection.start;
            Position2 end = this.selection.end;
            if (start.line != end.line)
            {
                Row2 firstRow = (Row2) this.rows.get(start.line);
                ItemBlock block = new ItemBlock(app, this.getDefaultDocument());
                block.copyFrom(firstRow.block);
                result.floatingItems.add(block);
                ItemBlock currentBlock = firstRow.block;
                Object first = firstRow.items.get(start.item);
                if (first instanceof ResizableElement)
                {
                    block.items.add(((ResizableElement) first).clone());
                } else
                {
                    FlowItem flowItem = new FlowItem((FlowItem) first);
                    flowItem.setText(((FlowItem) first).getText().substring(start.offset));
                    block.items.add(flowItem);
                }
                for (int i = start.item + 1; i < firstRow.items.size(); i++)
                {
                    Object obj = firstRow.items.get(i);
                    if (obj instanceof ResizableElement)
                    {
                        block.items.add(((ResizableElement) obj).clone());
                    } else
                        block.items.add(((FlowItem) obj).clone());
                }
                // A new block starts whenever the source block changes, so paragraph breaks inside
                // the selection survive.
                for (int i = start.line + 1; i < end.line; i++)
                {
                    Row2 row = (Row2) this.rows.get(i);
                    if (row.block != currentBlock)
                    {
                        block = new ItemBlock(app, this.getDefaultDocument());
                        block.copyFrom(row.block);
                        result.floatingItems.add(block);
                        currentBlock = row.block;
                    }
                    for (int j = 0; j < row.items.size(); j++)
                    {
                        Object obj = row.items.get(j);
                        if (obj instanceof ResizableElement)
                        {
                            block.items.add(((ResizableElement) obj).clone());
                        } else
                            block.items.add(((FlowItem) obj).clone());
                    }
                }
                Row2 lastRow = (Row2) this.rows.get(end.line);
                if (lastRow.block != currentBlock)
                {
                    block = new ItemBlock(app, this.getDefaultDocument());
                    block.copyFrom(lastRow.block);
                    result.floatingItems.add(block);
                }
                for (int i = 0; i < end.item; i++)
                {
                    Object obj = lastRow.items.get(i);
                    if (obj instanceof ResizableElement)
                    {
                        block.items.add(((ResizableElement) obj).clone());
                    } else
                        block.items.add(((FlowItem) obj).clone());
                }
                Object last = lastRow.items.get(end.item);
                if (last instanceof ResizableElement)
                {
                    block.items.add(((ResizableElement) last).clone());
                } else
                {
                    FlowItem flowItem = new FlowItem((FlowItem) last);
                    flowItem.setText(((FlowItem) last).getText().substring(0, end.offset));
                    block.items.add(flowItem);
                }
            } else if (start.item != end.item)
            {
                Row2 row = (Row2) this.rows.get(start.line);
                ItemBlock block = new ItemBlock(app, this.getDefaultDocument());
                block.copyFrom(row.block);
                result.floatingItems.add(block);
                Object first = row.items.get(start.item);
                if (first instanceof ResizableElement)
                {
                    block.items.add(((ResizableElement) first).clone());
                } else
                {
                    FlowItem flowItem = new FlowItem((FlowItem) first);
                    flowItem.setText(((FlowItem) first).getText().substring(start.offset));
                    block.items.add(flowItem);
                }
                for (int i = start.item + 1; i < end.item; i++)
                {
                    Object obj = row.items.get(i);
                    if (obj instanceof ResizableElement)
                    {
                        block.items.add(((ResizableElement) obj).clone());
                    } else
                        block.items.add(((FlowItem) obj).clone());
                }
                Object last = row.items.get(end.item);
                if (last instanceof ResizableElement)
                {
                    block.items.add(((ResizableElement) last).clone());
                } else
                {
                    FlowItem flowItem = new FlowItem((FlowItem) last);
                    flowItem.setText(((FlowItem) last).getText().substring(0, end.offset));
                    block.items.add(flowItem);
                }
            } else
            {
                Row2 row = (Row2) this.rows.get(start.line);
                ItemBlock block = new ItemBlock(app, this.getDefaultDocument());
                block.copyFrom(row.block);
                result.floatingItems.add(block);
                Object obj = row.items.get(start.item);
                if (obj instanceof ResizableElement)
                {
                    block.items.add(((ResizableElement) obj).clone());
                } else
                {
                    FlowItem flowItem = new FlowItem((FlowItem) obj);
                    String text = ((FlowItem) obj).getText();
                    // A run whose offsets are out of range is copied whole.
                    if (start.offset < text.length() && end.offset <= text.length())
                        flowItem.setText(text.substring(start.offset, end.offset));
                    block.items.add(flowItem);
                }
            }
        }
        if (withItems)
        {
            Rectangle bounds = this.getSelectionBounds();
            for (int i = 0; i < this.floatingItemsRoot.size(); i++)
            {
                ResizableElement item = (ResizableElement) this.floatingItemsRoot.get(i);
                if (item.selected)
                {
                    ResizableElement copy = this.cloneForCopy((ResizableElement) item.clone());
                    // Copies sit relative to the inset selection bounds plus one margin, so the
                    // top-left selected element lands at the margin.
                    copy.setLocation(item.getLocation().x - bounds.x + app.getItemMargin(),
                                     item.getLocation().y - bounds.y + app.getItemMargin());
                    result.floatingItemsRoot.add(copy);
                }
            }
        }
        // All content is attached to the new document data, and autosize lets the box fit its
        // contents.
        ResizableElement.setStyleRecursive(result, data);
        result.model.sizeMode = "autosize";
        return result;
    }

    public ResizableElement extractSelection(boolean withText, boolean withItems)
    {
        return this.extractSelection(new DocData(), withText, withItems);
    }

    /**
     * Copies the selection in one format: "txt" as plain text, "xdoc" shares a new document built
     * from it instead of copying, "svg" needs the "fgio" library and shows an error without it,
     * "img" as an image, "imguri" as a data URI string, and any other value as the box's XML. Text
     * or image goes to the system clipboard.
     */
    public void copyAs(String format)
    {
        Box box = (Box) this.extractSelection(true, true).syncModel();
        box.adjustSize();
        BufferedImage image = null;
        String text = null;
        if (format.equals("txt"))
        {
            text = box.toString();
        } else if (format.equals("xdoc"))
        {
            DocData doc = new DocData();
            doc.attributes.put("title", "\u5206\u4eab");
            doc.attributes.put("author", app.userName);
            doc.attributes.put("createDate", DateUtil.now());
            doc.sections.addAll(box.getGroups());
            doc.bodyElements.addAll(box.getItems());
            FileDialogs.shareDocument(doc);
        } else if (format.equals("svg"))
        {
            try
            {
                Reflect.requireLibrary("fgio");
                text = DocumentExporter.toSvgString(box);
            } catch (HgException ex)
            {
                ErrorHandler.showErrorIn(app, ex);
            }
        } else if (format.equals("img"))
        {
            image = ItemData.toImage(box);
        } else if (format.equals("imguri"))
        {
            text = GraphicsUtil.toDataUri((Image) ItemData.toImage(box));
        } else
        {
            text = DocXml.toElement(box).asXML();
        }
        if (text != null)
        {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } else if (image != null)
        {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ListTransferable(image, DataFlavor.imageFlavor), null);
        }
    }

    /**
     * Copies the selected text and free elements as one box.
     */
    public void copyToClipboard()
    {
        DocTransferable.copyToClipboard((Box) this.extractSelection(true, true).syncModel());
    }

    /**
     * Hook for adjusting copied free elements; it clones in this class.
     */
    protected ResizableElement cloneForCopy(ResizableElement item)
    {
        return (ResizableElement) item.clone();
    }

    /**
     * Splices another element's contents in at the caret: its paragraphs enter the text, and its
     * free elements become free elements here, shifted by location and selected.
     */
    public void addItemAtCaret(ResizableElement source, Point location)
    {
        Object current = this.getCurrentItem();
        if (current instanceof FlowItem)
        {
            // The caret moves out of any expression unless the source is a single plain run with
            // the same style and no braces.
            boolean clamp = true;
            if (source.floatingItemsRoot.size() == 0 && source.floatingItems.size() == 1 && ((ItemBlock) source.floatingItems.get(0)).items.size() == 1
                    && ((ItemBlock) source.floatingItems.get(0)).items.get(0) instanceof FlowItem)
            {
                TextRun2 run = ((FlowItem) ((ItemBlock) source.floatingItems.get(0)).items.get(0)).run;
                if (run.sameStyleAs(((FlowItem) current).run) && run.text.indexOf("{") < 0 && run.text.indexOf("}") < 0)
                    clamp = false;
            }
            if (clamp)
                this.clampToExpression((FlowItem) current);
        }
        if (source.floatingItems.size() > 0)
        {
            Row2 currentRow = this.getCurrentRow();
            // Into an empty paragraph, the source paragraphs replace it: copies are inserted after
            // it in reverse, ending in source order, and the empty row is removed.
            if (currentRow.block.items.size() == 1 && currentRow.block.items.get(0) instanceof FlowItem
                    && ((FlowItem) currentRow.block.items.get(0)).run.text.length() == 0)
            {
                int index = this.floatingItems.indexOf(currentRow.block);
                if (index >= 0)
                    this.floatingItems.remove(index);
                for (int i = source.floatingItems.size() - 1; i >= 0; i--)
                {
                    ItemBlock sourceBlock = (ItemBlock) source.floatingItems.get(i);
                    ItemBlock block = new ItemBlock(app, this.getDefaultDocument());
                    block.copyFrom(sourceBlock);
                    Row2 row = new Row2(block);
                    for (int j = 0; j < sourceBlock.items.size(); j++)
                    {
                        Object obj = sourceBlock.items.get(j);
                        if (obj instanceof FlowItem)
                        {
                            row.items.add(((FlowItem) obj).clone());
                        } else
                        {
                            ResizableElement copy = (ResizableElement) ((ResizableElement) obj).clone();
                            this.addEmbeddedItem(copy);
                            row.items.add(copy);
                        }
                    }
                    this.rows.add(currentRow.index + 1, row);
                }
                this.rows.remove(currentRow.index);
                // One pasted paragraph only needs its new block listed; several need a full
                // rebuild.
                if (source.floatingItems.size() == 1)
                    this.ensureCaretRowListed();
                else
                    this.rebuildFromRows();
            } else if (source.floatingItems.size() == 1)
            {
                ItemBlock sourceBlock = (ItemBlock) source.floatingItems.get(0);
                Object caretItem = this.getCurrentItem();
                int shift = 0;
                if (this.caret.offset > 0)
                {
                    if (caretItem instanceof FlowItem)
                    {
                        FlowItem flowItem = (FlowItem) caretItem;
                        FlowItem tail = new FlowItem(flowItem);
                        tail.setText(flowItem.getText().substring(this.caret.offset));
                        flowItem.setText(flowItem.getText().substring(0, this.caret.offset));
                        currentRow.items.add(this.caret.item + 1, tail);
                    }
                    shift = 1;
                }
                for (int j = 0; j < sourceBlock.items.size(); j++)
                {
                    Object obj = sourceBlock.items.get(j);
                    if (obj instanceof FlowItem)
                    {
                        currentRow.items.add(this.caret.item + j + shift, ((FlowItem) obj).clone());
                    } else
                    {
                        ResizableElement copy = (ResizableElement) ((ResizableElement) obj).clone();
                        this.addEmbeddedItem(copy);
                        currentRow.items.add(this.caret.item + j + shift, copy);
                    }
                }
                this.ensureCaretRowListed();
            } else
            {
                ItemBlock block = new ItemBlock(app, this.getDefaultDocument());
                ItemBlock oldBlock = currentRow.block;
                Row2 nextRow = new Row2(block);
                nextRow.items = currentRow.splitAt(this.caret.item, this.caret.offset);
                ItemBlock firstBlock = (ItemBlock) source.floatingItems.get(0);
                for (int j = 0; j < firstBlock.items.size(); j++)
                {
                    Object obj = firstBlock.items.get(j);
                    if (obj instanceof FlowItem)
                    {
                        currentRow.items.add(this.caret.item + j, ((FlowItem) obj).clone());
                    } else
                    {
                        ResizableElement copy = (ResizableElement) ((ResizableElement) obj).clone();
                        this.addEmbeddedItem(copy);
                        currentRow.items.add(this.caret.item + j, copy);
                    }
                }
                ItemBlock lastBlock = (ItemBlock) source.floatingItems.get(source.floatingItems.size() - 1);
                for (int j = 0; j < lastBlock.items.size(); j++)
                {
                    Object obj = lastBlock.items.get(j);
                    if (obj instanceof FlowItem)
                    {
                        nextRow.items.add(((FlowItem) obj).clone());
                    } else
                    {
                        ResizableElement copy = (ResizableElement) ((ResizableElement) obj).clone();
                        this.addEmbeddedItem(copy);
                        nextRow.items.add(copy);
                    }
                }
                // Rows after the caret row that still belong to the old block now belong to the
                // split-off block.
                this.rows.add(currentRow.index + 1, nextRow);
                for (int i = currentRow.index + 2; i < this.rows.size(); i++)
                {
                    Row2 row = (Row2) this.rows.get(i);
                    if (!row.block.equals(oldBlock))
                        break;
                    row.block = block;
                }
                for (int i = source.floatingItems.size() - 2; i > 0; i--)
                {
                    ItemBlock sourceBlock = (ItemBlock) source.floatingItems.get(i);
                    ItemBlock middleBlock = new ItemBlock(app, this.getDefaultDocument());
                    middleBlock.copyFrom(sourceBlock);
                    Row2 row = new Row2(middleBlock);
                    for (int j = 0; j < sourceBlock.items.size(); j++)
                    {
                        Object obj = sourceBlock.items.get(j);
                        if (obj instanceof FlowItem)
                        {
                            row.items.add(((FlowItem) obj).clone());
                        } else
                        {
                            ResizableElement copy = (ResizableElement) ((ResizableElement) obj).clone();
                            this.addEmbeddedItem(copy);
                            row.items.add(copy);
                        }
                    }
                    this.rows.add(currentRow.index + 1, row);
                }
                this.rebuildFromRows();
            }
        }
        // The source elements' own locations are shifted by the point before cloning.
        for (int i = 0; i < source.floatingItemsRoot.size(); i++)
        {
            ResizableElement item = (ResizableElement) source.floatingItemsRoot.get(i);
            item.setLocation(item.getLocation().x + location.x, item.getLocation().y + location.y);
            ResizableElement copy = (ResizableElement) item.clone();
            copy.selected = true;
            this.addFloatingItem(copy);
        }
        this.repaint();
    }

    /**
     * Inserts text at the caret; newlines split it into paragraphs. The caret does not move.
     */
    protected void insertText(String text)
    {
        String[] lines = text.split("\n");
        // Text made only of newlines splits into no parts and inserts nothing.
        if (lines.length == 0)
            return;
        Row2 currentRow = this.getCurrentRow();
        // For "a\nb\nc" the current row is split at the caret, "a" is appended to it, "c" starts
        // the split-off row, and "b" gets its own block between them; new blocks and runs take the
        // toolbar styles.
        if (lines.length != 1)
        {
            ItemBlock block = new ItemBlock(app, this.getDefaultDocument());
            app.topBarHandler.readFrom(block);
            ItemBlock oldBlock = currentRow.block;
            Row2 nextRow = new Row2(block);
            nextRow.items = currentRow.splitAt(this.caret.item, this.caret.offset);
            TextRun2 firstRun = new TextRun2(this.getDefaultDocument());
            firstRun.text = lines[0];
            FlowItem firstItem = new FlowItem(block, firstRun);
            app.topBar.saveStyle(firstItem);
            currentRow.items.add(firstItem);
            TextRun2 lastRun = new TextRun2(this.getDefaultDocument());
            lastRun.text = lines[lines.length - 1];
            FlowItem lastItem = new FlowItem(block, lastRun);
            app.topBar.saveStyle(lastItem);
            nextRow.items.add(0, lastItem);
            this.rows.add(currentRow.index + 1, nextRow);
            for (int i = currentRow.index + 2; i < this.rows.size(); i++)
            {
                Row2 row = (Row2) this.rows.get(i);
                if (!row.block.equals(oldBlock))
                    break;
                row.block = block;
            }
            for (int i = lines.length - 2; i > 0; i--)
            {
                ItemBlock middleBlock = new ItemBlock(app, this.getDefaultDocument());
                app.topBarHandler.readFrom(middleBlock);
                Row2 row = new Row2(middleBlock);
                TextRun2 run = new TextRun2(this.getDefaultDocument());
                run.text = lines[i];
                FlowItem item = new FlowItem(middleBlock, run);
                app.topBar.saveStyle(item);
                row.items.add(item);
                this.rows.add(currentRow.index + 1, row);
            }
            this.rebuildFromRows();
        } else
        {
            Object current = this.getCurrentItem();
            if (current instanceof FlowItem)
            {
                // Text with braces moves the caret out of any expression first.
                if (text.indexOf("{") >= 0 || text.indexOf("}") >= 0)
                    this.clampToExpression((FlowItem) current);
                ((FlowItem) current).insertText(this.caret.offset, text);
            } else
            {
                TextRun2 run = new TextRun2(this.getDefaultDocument());
                run.text = text;
                FlowItem item = new FlowItem(currentRow.block, run);
                app.topBar.saveStyle(item);
                // On an element, offset 0 puts the new run before it and 1 after it.
                currentRow.items.add(this.caret.item + this.caret.offset, item);
            }
            this.ensureCaretRowListed();
        }
        this.repaint();
    }

    /**
     * Inserts an image as a picture element at the caret, sized to its pixel size and then fitted
     * into the page's printable area.
     */
    protected void insertImage(Image image, String path)
    {
        ImageNode element = new ImageNode(this.getDefaultDocument());
        BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        buffered.getGraphics().drawImage(image, 0, 0, null);
        buffered.getGraphics().dispose();
        // A file path is embedded from the file; otherwise the image copied into the ARGB buffer
        // is encoded.
        if (path.length() > 0)
        {
            element.source = GraphicsUtil.embedFileAsDataUri(path);
        } else
        {
            element.source = GraphicsUtil.toDataUri((Image) buffered);
        }
        element.width = image.getWidth(null);
        element.height = image.getHeight(null);
        PageLayout layout = element.context.getPageLayout();
        Box.fitInto(element, layout.getPrintWidth(), layout.getPrintHeight());
        ClickableImageView item = new ClickableImageView(app, element);
        app.bottomPanel.load(item);
        int width = element.width;
        int height = element.height;
        Point point = this.caretLocation(this.caret);
        // Bounds start one margin up and left of the caret and add a margin on each side.
        item.setBounds(point.x - app.getItemMargin(), point.y - app.getItemMargin(), app.scaleToPx(width) + app.getItemMargin() * 2, app.scaleToPx(height) + app.getItemMargin() * 2);
        this.insertItem(item);
    }

    /**
     * Asks how to paste a document, offering five choices with the last choice as default. Callers
     * treat 0 as open, 1 as insert content, 2 as a link element to the path, 3 as a link element
     * holding the loaded document, and 4 as openFile with its third argument true; -1 means
     * cancelled and is not remembered.
     */
    public static int askPasteMode(String name)
    {
        int choice = ErrorHandler.chooseRadio(null, new StringBuffer("\u7c98\u8d34:").append(name).toString(),
                new String[] { "\u6253\u5f00", "\u5185\u5bb9", "\u94fe\u63a5\u5b50\u6587\u6863",
                "\u5185\u7f6e\u5b50\u6587\u6863", "\u4f5c\u4e3a\u6a21\u677f\u521b\u5efa" }, lastPasteChoice);
        if (choice != -1)
            lastPasteChoice = choice;
        return choice;
    }

    /**
     * Pastes files one at a time: folders as their path text, image formats ImageIO can read as
     * images, document formats by the asked mode, and other files as text after confirmation.
     * beforeNextItem runs between files.
     */
    protected void pasteFiles(List files)
    {
        for (int i = 0; i < files.size(); i++)
        {
            File file = (File) files.get(i);
            if (file.isDirectory())
            {
                this.insertText(file.getPath());
                if (i < files.size() - 1)
                    this.beforeNextItem();
            } else
            {
                String ext = "";
                // The extension is what follows the last dot, lowercased; a name whose only dot is
                // at index 0 has none.
                if (file.getName().indexOf(".") > 0)
                    ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
                if (ImageIO.getImageReadersByFormatName(ext).hasNext())
                {
                    try
                    {
                        this.insertImage(ImageIO.read(file), file.getPath());
                    } catch (Exception ex)
                    {
                        ErrorHandler.showErrorIn(null, ex);
                    }
                } else if (ElementFactory.isDocFormat(ext))
                {
                    try
                    {
                        Point point = this.caretLocation(this.caret);
                        int mode = askPasteMode(file.getName());
                        if (mode == 0)
                        {
                            app.openFile(file.getPath(), "", false);
                        } else if (mode == 1)
                        {
                            this.insertDocument(ElementFactory.loadDocument(file.getPath()), point);
                        } else if (mode == 2)
                        {
                            // Link elements are placed at the caret with a size of 120 by 160.
                            ExportRequest link = new ExportRequest(this.getDefaultDocument());
                            link.url = file.getPath();
                            link.tarType = "content";
                            link.x = point.x;
                            link.y = point.y;
                            link.width = 120;
                            link.height = 160;
                            this.insertItem(new LinkItem(app, link));
                        } else if (mode == 3)
                        {
                            ExportRequest link = new ExportRequest(this.getDefaultDocument());
                            link.cachedDoc = ElementFactory.loadDocument(file.getPath());
                            link.tarType = "content";
                            link.x = point.x;
                            link.y = point.y;
                            link.width = 120;
                            link.height = 160;
                            this.insertItem(new LinkItem(app, link));
                        } else if (mode == 4)
                        {
                            app.openFile(file.getPath(), "", true);
                        }
                    } catch (Exception ex)
                    {
                        ErrorHandler.showErrorIn(null, ex);
                    }
                } else if (JOptionPane.showConfirmDialog(null,
                        new StringBuffer("\u6587\u4ef6:").append(file.getPath())
                        .append("\r\n\u683c\u5f0f\u4e0d\u53ef\u8bc6\u522b\uff0c\u662f\u5426\u7c98\u8d34\u4e3a\u6587\u672c?")
                        .toString(), "\u7c98\u8d34", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    try
                    {
                        // The charset is detected from the file content before the file is read as
                        // lines.
                        String charset = CharsetDetector.detect(new FileInputStream(file));
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file.getPath()), charset));
                        StringBuffer text = new StringBuffer();
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                            if (text.length() > 0)
                                text.append("\n");
                            text.append(line);
                            // stop after about one megabyte of text
                            if (text.length() > 1048576)
                                break;
                        }
                        reader.close();
                        this.insertText(text.toString());
                    } catch (Exception ex)
                    {
                        ErrorHandler.showError(ex);
                    }
                }
                if (i < files.size() - 1)
                    this.beforeNextItem();
            }
        }
    }

    /**
     * Pastes at the caret location.
     */
    public void paste()
    {
        this.pasteAt(this.getCursorPoint());
    }

    public Point getCursorPoint()
    {
        return this.caretLocation(this.caret);
    }

    /**
     * Pasted content replaces the selected text.
     */
    public void pasteAt(Point point)
    {
        this.deleteSelectedText();
        this.dropTransferable(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null), point);
    }

    /**
     * Inserts clipboard or drop content at a point, choosing by data flavor in passes: the
     * editor's own flavors and file lists, then HTML or RTF, then URLs, then plain text or an
     * image. Each pass runs only if earlier ones handled nothing. The document refreshes at the
     * end only when the current view is still the same one.
     */
    public void dropTransferable(Transferable transferable, Point point)
    {
        PageLayoutView view = app.getCurrentView();
        try
        {
            // Clears text and element selections so the inserted items are the only ones selected.
            this.resetDragState();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            boolean handled = false;
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavors[i] == DataFlavors.sRectXmlFlavor || flavors[i] == DataFlavors.sRectXmlTxtFlavor)
                {
                    this.addItemAtCaret(new ResizableElement(app, ElementFactory.parse(this.getDefaultDocument(), transferable.getTransferData(flavors[i]).toString())), point);
                    handled = true;
                    break;
                }
                if (flavors[i] == DataFlavors.mRectXmlFlavor || flavors[i] == DataFlavors.slideFlavor)
                {
                    // Several elements are stacked one page height apart: the j-th is placed j
                    // page heights below the point.
                    String[] data = (String[]) transferable.getTransferData(flavors[i]);
                    Dimension pageSize = app.getPageSizePx();
                    ArrayList items = new ArrayList();
                    for (int j = 0; j < data.length; j++)
                    {
                        String xml = data[j];
                        ResizableElement item = ResizableElement.createFor(app, ElementFactory.parse(this.getDefaultDocument(), xml));
                        item.selected = true;
                        item.setLocation(point.x - app.getItemMargin(), point.y - app.getItemMargin() + pageSize.height * j);
                        items.add(item);
                    }
                    this.insertItems(items);
                    handled = true;
                    break;
                }
                if (flavors[i] == DataFlavors.xdataFlavor)
                {
                    String[] data = (String[]) transferable.getTransferData(flavors[i]);
                    // Data-source items are stacked vertically, each starting where the previous
                    // one's content ends; heights include two margins, so two margins are
                    // subtracted.
                    int y = point.y - app.getItemMargin();
                    ArrayList items = new ArrayList();
                    for (int j = 0; j < data.length; j++)
                    {
                        ResizableElement item = app.dataPanel.createItem(this.getDefaultDocument(), data[j], point, this);
                        if (item != null)
                        {
                            // Tables inserted into a nesting canvas get direction 3.
                            if (this.isNestingAllowed() && item instanceof TableItemEditor)
                                ((ReportBase) item.model).direction = 3;
                            item.selected = true;
                            app.bottomPanel.load(item);
                            app.topBar.applyToElement(item);
                            item.setBounds(point.x - app.getItemMargin(), y, item.getWidth(), item.getHeight());
                            y += item.getHeight() - app.getItemMargin() * 2;
                            items.add(item);
                        }
                    }
                    this.insertItems(items);
                    handled = true;
                    break;
                }
                if (flavors[i] == DataFlavors.varTreeFlavor)
                {
                    String[] data = (String[]) transferable.getTransferData(flavors[i]);
                    ArrayList items = new ArrayList();
                    int y = point.y - app.getItemMargin();
                    for (int j = 0; j < data.length; j++)
                    {
                        ResizableElement item = app.libPanel.createElement(app, this.getDefaultDocument(), data[j]);
                        app.bottomPanel.load(item);
                        app.topBar.applyToElement(item);
                        item.selected = true;
                        item.setBounds(point.x - app.getItemMargin(), y, item.getWidth(), item.getHeight());
                        y += item.getHeight() - app.getItemMargin() * 2;
                        items.add(item);
                    }
                    this.insertItems(items);
                    handled = true;
                    break;
                }
                if (flavors[i] == DataFlavors.compTypeFlavor)
                {
                    // A component type arrives as a tool mode number in text, so createItemOfType
                    // builds it, sized to the page size plus margins.
                    ResizableElement item = this.createItemOfType(Integer.parseInt((String) transferable.getTransferData(flavors[i])));
                    app.bottomPanel.load(item);
                    app.topBar.applyToElement(item);
                    item.selected = true;
                    Dimension pageSize = app.getPageSizePx();
                    item.setBounds(point.x - app.getItemMargin(), point.y - app.getItemMargin(), pageSize.width + app.getItemMargin() * 2,
                                   pageSize.height + app.getItemMargin() * 2);
                    this.insertItem(item);
                    handled = true;
                    break;
                }
                if (flavors[i] == DataFlavors.docTreeParamFlavor)
                {
                    app.paramPanel.reloadSection("param");
                    handled = true;
                    break;
                }
                if (flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor))
                {
                    this.pasteFiles((List) transferable.getTransferData(flavors[i]));
                    handled = true;
                }
            }
            if (!handled)
            {
                for (int i = 0; i < flavors.length; i++)
                {
                    // HTML arriving as a Reader is parsed into a document; a parse error is shown
                    // and ends this pass.
                    if (flavors[i].getMimeType().startsWith("text/html"))
                    {
                        if (flavors[i].getRepresentationClass().equals(Reader.class))
                        {
                            try
                            {
                                DocData doc = HtmlDocumentParser.parse((Reader) transferable.getTransferData(flavors[i]));
                                FileDialogs.fixDocEntries(doc);
                                // unwrap a lone single-cell table
                                if (doc.bodyElements.size() == 0 && doc.sections.size() == 1 && ((Group) doc.sections.get(0)).children.size() == 1
                                        && ((Group) doc.sections.get(0)).children.get(0) instanceof Sheet
                                        && ((Sheet) ((Group) doc.sections.get(0)).children.get(0)).children.size() == 1
                                        && ((Sheet) ((Group) doc.sections.get(0)).children.get(0)).children.get(0) instanceof Box)
                                {
                                    Box box = (Box) ((Sheet) ((Group) doc.sections.get(0)).children.get(0)).children.get(0);
                                    doc.sections.clear();
                                    doc.sections.addAll(box.getGroups());
                                    doc.bodyElements.addAll(box.getItems());
                                }
                                this.insertDocument(doc, point);
                                handled = true;
                                break;
                            } catch (Throwable ex)
                            {
                                ErrorHandler.showError(new HgException("\u89e3\u6790HTML\u53d1\u751f\u9519\u8bef", ex));
                                break;
                            }
                        }
                    }
                    if (flavors[i].getMimeType().startsWith("text/rtf"))
                    {
                        if (flavors[i].getRepresentationClass().equals(InputStream.class))
                        {
                            try
                            {
                                this.insertDocument(RtfReader.readRtf((InputStream) transferable.getTransferData(flavors[i])), point);
                                handled = true;
                                break;
                            } catch (Throwable ex)
                            {
                                ErrorHandler.showError(new HgException("\u89e3\u6790RTF\u53d1\u751f\u9519\u8bef", ex));
                                break;
                            }
                        }
                    }
                }
            }
            if (!handled)
            {
                for (int i = 0; i < flavors.length; i++)
                {
                    // A file URL pastes the file; any other URL is fetched and pasted as a
                    // document by asked mode, as an image, or as the URL text. A failure quietly
                    // ends the pass.
                    if (flavors[i].getMimeType().equals("application/x-java-url; class=java.net.URL"))
                    {
                        try
                        {
                            URL url = (URL) transferable.getTransferData(flavors[i]);
                            if (url.getProtocol().equals("file"))
                            {
                                List files = new ArrayList();
                                files.add(new File(FileDialogs.getFilePath(url)));
                                this.pasteFiles(files);
                            } else
                            {
                                FileUtils resource = new FileUtils(url.toString());
                                InputStream stream = resource.openStream();
                                String format = ElementFactory.detectFormat(resource.url);
                                if (ElementFactory.isDocFormat(format))
                                {
                                    Point caretPoint = this.caretLocation(this.caret);
                                    int mode = askPasteMode(resource.url);
                                    if (mode == 0)
                                    {
                                        app.openFile(resource.url, "", false);
                                    } else if (mode == 1)
                                    {
                                        this.insertDocument(DocumentIO.readStreamWithCharset(stream, ElementFactory.detectFormat(resource.url), resource.url), caretPoint);
                                    } else if (mode == 2)
                                    {
                                        ExportRequest link = new ExportRequest(this.getDefaultDocument());
                                        link.tarType = "content";
                                        link.url = resource.url;
                                        link.x = caretPoint.x;
                                        link.y = caretPoint.y;
                                        this.insertItem(new LinkItem(app, link));
                                    } else if (mode == 3)
                                    {
                                        ExportRequest link = new ExportRequest(this.getDefaultDocument());
                                        link.cachedDoc = DocumentIO.readStreamWithCharset(stream, ElementFactory.detectFormat(resource.url), resource.url);
                                        link.tarType = "content";
                                        link.x = caretPoint.x;
                                        link.y = caretPoint.y;
                                        this.insertItem(new LinkItem(app, link));
                                    } else if (mode == 4)
                                    {
                                        app.openFile(resource.url, "", true);
                                    }
                                } else if (ImageIO.getImageReadersByFormatName(format).hasNext())
                                {
                                    this.insertImage(ImageIO.read(stream), "");
                                } else
                                {
                                    this.insertText(resource.url);
                                }
                            }
                            handled = true;
                            break;
                        } catch (Throwable ex)
                        {
                            break;
                        }
                    }
                }
            }
            if (!handled)
            {
                for (int i = 0; i < flavors.length; i++)
                {
                    if (flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor))
                    {
                        String text = transferable.getTransferData(flavors[i]).toString();
                        // On Linux the text may be a file list, which is pasted as files.
                        if (SystemProperties.getProperty("os.name").toLowerCase().indexOf("linux") != -1)
                        {
                            List files = FileDialogs.parseFileList(text);
                            if (files != null)
                            {
                                this.pasteFiles(files);
                                break;
                            }
                        }
                        DocData doc = null;
                        Box box = null;
                        try
                        {
                            // Text that begins like an HTML page can become a document after
                            // confirmation; text that starts with '<' and ends with '>' is tried
                            // as element XML inside a <rect> wrapper, unwrapped when it holds only
                            // a "__blank" box.
                            if (!text.startsWith("<html") && !text.startsWith("<!DOCTYPE html"))
                            {
                                if (text.startsWith("<") && text.endsWith(">"))
                                {
                                    box = ElementFactory.parse(this.getDefaultDocument(),
                                            new StringBuffer("<rect>").append(text).append("</rect>").toString());
                                    if (box.children.size() == 1 && box.children.get(0) instanceof Box
                                            && ((ContainerNode) box.children.get(0)).name.equals("__blank"))
                                    {
                                        box = (Box) box.children.get(0);
                                    }
                                }
                            } else if (JOptionPane.showConfirmDialog(null,
                                    "\u662f\u5426\u5c06\u6587\u672c\u8bc6\u522b\u4e3aHTML?", "\u6587\u672c\u8bc6\u522b",
                                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                            {
                                doc = HtmlDocumentParser.parse(new StringReader(text));
                                FileDialogs.fixDocEntries(doc);
                            }
                        } catch (Throwable ex)
                        {
                        }
                        if (doc != null)
                        {
                            this.insertDocument(doc, point);
                            break;
                        }
                        // Parsed XML is used only after confirmation; otherwise, and for any other
                        // text, it is inserted as plain text.
                        if (box != null && JOptionPane.showConfirmDialog(null,
                                "\u662f\u5426\u5c06\u6587\u672c\u8bc6\u522b\u4e3aXDOC?", "\u6587\u672c\u8bc6\u522b", JOptionPane.YES_NO_OPTION)
                                == JOptionPane.YES_OPTION)
                        {
                            this.addItemAtCaret(ResizableElement.createFor(app, box), point);
                            break;
                        }
                        this.insertText(text);
                        break;
                    }
                    if (flavors[i].isMimeTypeEqual(DataFlavor.imageFlavor))
                    {
                        this.insertImage((BufferedImage) transferable.getTransferData(flavors[i]), "");
                        break;
                    }
                }
            }
            return;
        } catch (Exception ex)
        {
            ErrorHandler.showError(ex);
        } finally
        {
            // Refreshing only the same view keeps a paste that opened another document from
            // refreshing the new one.
            if (app.getCurrentView() == view)
                app.refreshCurrentDocument();
        }
    }

    /**
     * Inserts elements in order, calling beforeNextItem between them.
     */
    private void insertItems(ArrayList items)
    {
        for (int i = 0; i < items.size(); i++)
        {
            this.insertItem((ResizableElement) items.get(i));
            if (i < items.size() - 1)
                this.beforeNextItem();
        }
    }

    /**
     * Hook run between several inserted items; it does nothing in this class.
     */
    protected void beforeNextItem()
    {
    }

    /**
     * Wraps a document's sections and body elements in a box, copies it into this canvas's
     * document and splices it in; the parameter panel then shows the pasted document.
     */
    protected void insertDocument(DocData doc, Point point)
    {
        Box box = new Box(doc);
        box.children.addAll(doc.sections);
        box.children.addAll(doc.bodyElements);
        this.addItemAtCaret(new ResizableElement(app, (Box) ElementFactory.copyElement(this.getDefaultDocument(), box)), point);
        app.paramPanel.setDocument(doc);
    }

    /**
     * Copies, then deletes the text range and the selected free elements.
     */
    public void cut()
    {
        this.copyToClipboard();
        this.caretAnchor.copyFrom(this.selection.start);
        this.deleteSelectionAndRemove();
    }

    /**
     * Clamps caret.line to the last row, changing the caret, before returning the row.
     */
    public Row2 getCurrentRow()
    {
        if (this.caret.line >= this.rows.size())
            this.caret.line = this.rows.size() - 1;
        return (Row2) this.rows.get(this.caret.line);
    }

    /**
     * Clamps caret.item to the row's last item, changing the caret.
     */
    protected Object getCurrentItem()
    {
        Row2 row = this.getCurrentRow();
        if (this.caret.item >= row.items.size())
            this.caret.item = row.items.size() - 1;
        return row.items.get(this.caret.item);
    }

    /**
     * Moves the caret one unit left. The end of one item and the start of the next count as one
     * stop: from the start of "cd" after "ab" it goes to offset 1 of "ab", not 2. A wrap inside
     * one paragraph is crossed the same way, while a paragraph boundary is a stop of its own.
     */
    private void moveCaretLeft()
    {
        if (this.caret.offset > 0)
        {
            this.caret.offset--;
        } else if (this.caret.item > 0)
        {
            this.caret.item--;
            Object item = this.getCurrentItem();
            if (item instanceof FlowItem)
                this.caret.offset = ((FlowItem) item).getText().length();
            else
                this.caret.offset = 1;
            this.moveCaretLeft();
        } else if (this.caret.line > 0)
        {
            this.caret.line--;
            this.caret.item = this.getCurrentRow().items.size() - 1;
            Object item = this.getCurrentItem();
            if (item instanceof FlowItem)
                this.caret.offset = ((FlowItem) item).getText().length();
            else
                this.caret.offset = 1;
            if (this.getCurrentRow().block.equals(((Row2) this.rows.get(this.caret.line + 1)).block))
                this.moveCaretLeft();
        }
    }

    /**
     * Moves one unit right with the same rules as moveCaretLeft: an element is one unit, and item
     * boundaries and wraps inside a paragraph count once.
     */
    private void moveCaretRight()
    {
        Object item = this.getCurrentItem();
        if (item instanceof ResizableElement && this.caret.offset == 0)
        {
            this.caret.offset++;
        } else if (item instanceof FlowItem && this.caret.offset < ((FlowItem) item).getText().length())
        {
            this.caret.offset++;
        } else if (this.caret.item < this.getCurrentRow().items.size() - 1)
        {
            this.caret.item++;
            this.caret.offset = 0;
            this.moveCaretRight();
        } else if (this.caret.line < this.rows.size() - 1)
        {
            this.caret.line++;
            this.caret.item = 0;
            this.caret.offset = 0;
            if (this.getCurrentRow().block.equals(((Row2) this.rows.get(this.caret.line - 1)).block))
                this.moveCaretRight();
        }
    }

    /**
     * Caret position in component coordinates.
     */
    public Point caretLocation(Position2 position)
    {
        return this.caretLocation(position, 0);
    }

    /**
     * x adds indent, text offset and margin, then each earlier item's width, elements less two
     * margins, then the width inside the item; y sits one pixel below the row top plus top
     * padding.
     */
    public Point caretLocation(Position2 position, int unused)
    {
        Row2 row = (Row2) this.rows.get(position.line);
        int x = this.getItemMargin() + row.indent + row.getTextOffset();
        int y = this.getTopPadding() + row.y + 1;
        for (int i = 0; i < position.item; i++)
        {
            Object obj = row.items.get(i);
            if (obj instanceof ResizableElement)
            {
                x += ((ResizableElement) obj).getWidth() - app.getItemMargin() * 2;
            } else if (obj instanceof FlowItem)
            {
                x = (int) (x + ((FlowItem) obj).getWidth2());
            }
        }
        Object obj = row.items.get(position.item);
        if (obj instanceof ResizableElement && position.offset == 1)
        {
            x += ((ResizableElement) obj).getWidth() - app.getItemMargin() * 2;
        } else if (obj instanceof FlowItem)
        {
            x += ((FlowItem) obj).measureRange(0, position.offset);
        }
        return new Point(x, y);
    }

    /**
     * Turns a point into a caret position. Left of the text start gives the row start, past the
     * last item gives its end, and null comes only when there are no rows.
     */
    protected Position2 positionAtPoint(Point point)
    {
        Position2 result = new Position2();
        Row2 row = this.rowAtPoint(point);
        if (row == null)
            return null;
        result.line = row.index;
        int x = row.indent + this.getItemMargin() + row.getTextOffset();
        if (x <= point.x)
        {
            Object obj = null;
            boolean found = false;
            int i = 0;
            while (i < row.items.size())
            {
                obj = row.items.get(i);
                if (obj instanceof ResizableElement)
                {
                    x += ((ResizableElement) obj).getWidth() - app.getItemMargin() * 2;
                } else if (obj instanceof FlowItem)
                {
                    x = (int) (x + ((FlowItem) obj).getWidth2());
                }
                // Items are walked until the running right edge reaches the point.
                if (x < point.x)
                {
                    i++;
                    continue;
                }
                result.item = i;
                // A point over an element puts the caret after it and moves the caret component to
                // the element's left edge.
                if (obj instanceof ResizableElement)
                {
                    int left = x - (((ResizableElement) obj).getWidth() - app.getItemMargin() * 2);
                    result.offset = 1;
                    if (focusOverlay != null)
                        focusOverlay.setBounds(left, row.y, 1, row.height);
                } else
                {
                    int left = (int) (x - ((FlowItem) obj).getWidth2());
                    result.offset = ((FlowItem) obj).findOffset(point.x - left);
                }
                found = true;
                break;
            }
            if (!found)
            {
                result.item = row.items.size() - 1;
                if (obj instanceof ResizableElement)
                {
                    result.offset = 1;
                    return result;
                }
                if (obj instanceof FlowItem)
                {
                    result.offset = ((FlowItem) obj).getText().length();
                    return result;
                }
            }
            return result;
        }
        result.item = 0;
        result.offset = 0;
        return result;
    }

    /**
     * Finds the first row whose bottom, counted from the first row's y, is at or below point.y.
     * Points above go to the first row and points below to the last; null comes only with no rows.
     */
    protected Row2 rowAtPoint(Point point)
    {
        Row2 row = null;
        int y = 0;
        for (int i = 0; i < this.rows.size(); i++)
        {
            row = (Row2) this.rows.get(i);
            if (i == 0)
                y += row.y;
            y += row.height;
            if (y >= point.y)
                break;
        }
        return row;
    }

    /**
     * No document in this class; subclasses provide the document that new content belongs to.
     */
    public DocData getDefaultDocument()
    {
        return null;
    }

    /**
     * Selectable by default.
     */
    protected boolean isSelectable()
    {
        return true;
    }

    /**
     * Whether dragging this element drags the parent's text; false here.
     */
    protected boolean isDragSource()
    {
        return false;
    }

    /**
     * Hook for moving or copying content on drag and release; it does nothing in this class.
     */
    protected void onSelectionDrag(boolean dragging, boolean copy)
    {
    }

    /**
     * Deselects every free and inline element except keep; null keeps none.
     */
    public void clearOtherSelections(DocCanvas keep)
    {
        for (int i = 0; i < this.floatingItemsRoot.size() + this.embeddedItems.size(); i++)
        {
            DocCanvas item;
            if (i < this.floatingItemsRoot.size())
                item = (ResizableElement) this.floatingItemsRoot.get(i);
            else
                item = (ResizableElement) this.embeddedItems.get(i - this.floatingItemsRoot.size());
            if (!item.equals(keep) && item.selected)
            {
                item.selected = false;
                item.repaint();
            }
        }
    }

    /**
     * Bounds of the selected free elements without their margins. The union grows one edge at a
     * time; with a margin of 4 and nothing selected, the result is (4,4,-8,-8).
     */
    public Rectangle getSelectionBounds()
    {
        Rectangle rectangle = new Rectangle();
        boolean found = false;
        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            DocCanvas item = (DocCanvas) this.floatingItemsRoot.get(i);
            if (item.selected)
            {
                if (!found)
                {
                    rectangle.setBounds(item.getBounds());
                    found = true;
                } else
                {
                    if (item.getX() < rectangle.getX())
                    {
                        int dx = (int) (rectangle.getX() - item.getX());
                        rectangle.setBounds(item.getX(), (int) rectangle.getY(), (int) (rectangle.getWidth() + dx), (int) rectangle.getHeight());
                    }
                    if (item.getY() < rectangle.getY())
                    {
                        int dy = (int) (rectangle.getY() - item.getY());
                        rectangle.setBounds((int) rectangle.getX(), item.getY(), (int) rectangle.getWidth(), (int) (rectangle.getHeight() + dy));
                    }
                    if (item.getX() + item.getWidth() > rectangle.getX() + rectangle.getWidth())
                    {
                        rectangle.setSize((int) (item.getX() + item.getWidth() - rectangle.getX()), (int) rectangle.getHeight());
                    }
                    if (item.getY() + item.getHeight() > rectangle.getY() + rectangle.getHeight())
                    {
                        rectangle.setSize((int) rectangle.getWidth(), (int) (item.getY() + item.getHeight() - rectangle.getY()));
                    }
                }
            }
        }
        rectangle.setFrame(rectangle.getX() + app.getItemMargin(), rectangle.getY() + app.getItemMargin(), rectangle.getWidth() - app.getItemMargin() * 2,
                           rectangle.getHeight() - app.getItemMargin() * 2);
        return rectangle;
    }

    /**
     * Resizes each selected free element by a mode, or, as a group, only the rubber band set to
     * the selection bounds.
     */
    public void resizeSelection(int mode, int dx, int dy, boolean asGroup)
    {
        if (!asGroup)
        {
            for (int i = 0; i < this.floatingItemsRoot.size(); i++)
            {
                DocCanvas item = (DocCanvas) this.floatingItemsRoot.get(i);
                if (item.selected)
                    this.moveItemByMode(new ItemFocus(item), mode, dx, dy);
            }
            rubberBand.setActive(false);
        } else
        {
            rubberBand.setFrame(this.getSelectionBounds());
            ItemFocus focus = new ItemFocus(rubberBand);
            rubberBand.setActive(true);
            this.moveItemByMode(focus, mode, dx, dy);
        }
        this.repaint();
    }

    /**
     * Maps a mode to new bounds: 0 moves the top and left edges, 1 the top, 2 the top and right, 3
     * the left, 4 the right, 5 the left and bottom, 6 the bottom, 7 the right and bottom, 8 moves
     * without resizing, and 9 and 10 set "rotate" and "srotate" to dx. Mode 0 with dx 10 and dy 5
     * shifts x and y by those and shrinks width by 10 and height by 5, so the bottom-right corner
     * stays.
     */
    protected void moveItemByMode(ItemFocus itemFocus, int mode, int nx, int ny)
    {
        if (mode == 0)
        {
            this.moveResizeItem(itemFocus, itemFocus.getX() + nx, itemFocus.getY() + ny, itemFocus.getWidth() - nx, itemFocus.getHeight() - ny);
        } else if (mode == 1)
        {
            this.moveResizeItem(itemFocus, itemFocus.getX(), itemFocus.getY() + ny, itemFocus.getWidth(), itemFocus.getHeight() - ny);
        } else if (mode == 2)
        {
            this.moveResizeItem(itemFocus, itemFocus.getX(), itemFocus.getY() + ny, itemFocus.getWidth() + nx, itemFocus.getHeight() - ny);
        } else if (mode == 3)
        {
            this.moveResizeItem(itemFocus, itemFocus.getX() + nx, itemFocus.getY(), itemFocus.getWidth() - nx, itemFocus.getHeight());
        } else if (mode == 4)
        {
            this.moveResizeItem(itemFocus, itemFocus.getX(), itemFocus.getY(), itemFocus.getWidth() + nx, itemFocus.getHeight());
        } else if (mode == 5)
        {
            this.moveResizeItem(itemFocus, itemFocus.getX() + nx, itemFocus.getY(), itemFocus.getWidth() - nx, itemFocus.getHeight() + ny);
        } else if (mode == 6)
        {
            this.moveResizeItem(itemFocus, itemFocus.getX(), itemFocus.getY(), itemFocus.getWidth(), itemFocus.getHeight() + ny);
        } else if (mode == 7)
        {
            this.moveResizeItem(itemFocus, itemFocus.getX(), itemFocus.getY(), itemFocus.getWidth() + nx, itemFocus.getHeight() + ny);
        } else if (mode == 8)
        {
            this.moveResizeItem(itemFocus, itemFocus.getX() + nx, itemFocus.getY() + ny, itemFocus.getWidth(), itemFocus.getHeight());
        } else if (mode == 9)
        {
            ((ResizableElement) itemFocus.item).setProperty("rotate", String.valueOf(nx));
        }else if (mode == 10)
        {
            ((ResizableElement) itemFocus.item).setProperty("srotate", String.valueOf(nx));
        }
    }

    /**
     * Layout hooks: top padding and item margin are 0 here, and rows use the component's full
     * width and height.
     */
    protected int getTopPadding()
    {
        return 0;
    }

    protected int getItemMargin()
    {
        return 0;
    }

    /**
     * Unit-to-pixel conversion and zoom come from the editor.
     */
    public int scaleToPx(double unit)
    {
        return app.scaleToPx(unit);
    }

    public double getZoom()
    {
        return app.getZoom();
    }

    protected int getRowWidth()
    {
        return this.getWidth();
    }

    protected int getRowHeight()
    {
        return this.getHeight();
    }

    /**
     * Gives the selected elements the reference element's width.
     */
    public void distributeHorizontal(boolean expr)
    {
        matchSelectedSize(true, expr);
    }

    /**
     * Gives the selected elements the reference element's height.
     */
    public void alignSelectedVertical(boolean expr)
    {
        matchSelectedSize(false, expr);
    }

    /**
     * The focused selected item is the reference, or the first selected one when none has the
     * focus. Others copy its width or height, either as a linked expression or as a fixed size,
     * where "0" clears the expression.
     */
    private void matchSelectedSize(boolean horizontal, boolean expr)
    {
        ResizableElement first = null;
        for (int i = 0; i < floatingItemsRoot.size() + embeddedItems.size(); i++)
        {
            ResizableElement item = null;
            if (i < floatingItemsRoot.size())
                item = (ResizableElement) floatingItemsRoot.get(i);
            else
                item = (ResizableElement) embeddedItems.get(i - floatingItemsRoot.size());
            if (item.selected && first == null)
                first = item;
            // The focused element becomes the reference even if unselected; otherwise the first
            // selected one found.
            if (item.isFocusOwner())
            {
                first = item;
                break;
            }
        }
        for (int i = 0; i < floatingItemsRoot.size() + embeddedItems.size(); i++)
        {
            ResizableElement item = null;
            if (i < floatingItemsRoot.size())
                item = (ResizableElement) floatingItemsRoot.get(i);
            else
                item = (ResizableElement) embeddedItems.get(i - floatingItemsRoot.size());
            if (item.selected && !item.equals(first))
            {
                // With expr, width or height becomes an expression reading the reference's
                // attribute; otherwise "0" clears it. The current pixel size is copied in both
                // cases.
                if (expr)
                {
                    if (horizontal)
                        item.setProperty("width", FileDialogs.buildAttrExpr(app, first.getName(), "width", true));
                    else
                        item.setProperty("height", FileDialogs.buildAttrExpr(app, first.getName(), "height", true));
                } else
                {
                    if (horizontal)
                        item.setProperty("width", "0");
                    else
                        item.setProperty("height", "0");
                }
                if (horizontal)
                    item.setSize(first.getWidth(), item.getHeight());
                else
                    item.setSize(item.getWidth(), first.getHeight());
            }
        }
        app.refreshCurrentDocument();
    }

    /**
     * Stacks the selected free elements downward below the first.
     */
    public void alignSelectedHorizontal(boolean expr)
    {
        stackSelectedItems(true, expr);
    }

    /**
     * Lines the selected free elements up to the right of the first.
     */
    public void distributeVertical(boolean expr)
    {
        stackSelectedItems(false, expr);
    }

    /**
     * Places selected free elements one after another: with repeated true they are sorted by y and
     * stacked down at the first's x, otherwise sorted by x and lined up rightward at the first's
     * y. A selected focused element goes first.
     */
    private void stackSelectedItems(boolean repeated, boolean expr)
    {
        ArrayList items = this.sortSelectedItems(!repeated);
        int location = 0;
        int pos = 0;
        String prev = "";
        for (int i = 0; i < items.size(); i++)
        {
            ResizableElement item = (ResizableElement) items.get(i);
            if (i == 0)
            {
                if (repeated)
                {
                    // The next element starts where the first one's content ends; with margin 4,
                    // an element at y 100 with height 58 puts the next at y 150.
                    location = item.getY() + item.getHeight() - this.app.getItemMargin() * 2;
                    pos = item.getX();
                } else
                {
                    location = item.getX() + item.getWidth() - this.app.getItemMargin() * 2;
                    pos = item.getY();
                }
            } else
            {
                // With expr each element's top or left is an expression of the previous element's
                // position plus its total size, so the chain keeps following it; otherwise the
                // offset is cleared with "0".
                if (expr)
                {
                    if (repeated)
                        item.setProperty("top", prev);
                    else
                        item.setProperty("left", prev);
                } else
                {
                    if (repeated)
                        item.setProperty("top", "0");
                    else
                        item.setProperty("left", "0");
                }

                if (repeated)
                {
                    item.setLocation(pos, location);
                    location += item.getHeight() - this.app.getItemMargin() * 2;
                } else
                {
                    item.setLocation(location, pos);
                    location += item.getWidth() - this.app.getItemMargin() * 2;
                }
            }

            if (expr)
            {
                if (repeated)
                    prev = "{%to_int(" + FileDialogs.buildAttrExpr(app, item.getName(), "top", false) + ") + " + FileDialogs.buildAttrExpr(app, item.getName(), "totalHeight", false) + "%}";
                else
                    prev = "{%to_int(" + FileDialogs.buildAttrExpr(app, item.getName(), "left", false) + ") + " + FileDialogs.buildAttrExpr(app, item.getName(), "totalWidth", false) + "%}";
            }
        }
        app.refreshCurrentDocument();
    }

    /**
     * Returns the selected free elements ordered by x or by y with the focus owner first; ties
     * keep list order because only a strictly smaller coordinate moves an element ahead.
     */
    private ArrayList sortSelectedItems(boolean sortByX)
    {
        ArrayList result = new ArrayList();
        ResizableElement firstSelectedItem = null;
        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            DocCanvas item = (ResizableElement) this.floatingItemsRoot.get(i);
            if (!item.selected)
                continue;
            if (!item.isFocusOwner())
            {
                boolean inserted = false;
                for (int j = 0; j < result.size(); j++)
                {
                    DocCanvas compareItem = (DocCanvas) result.get(j);
                    if (sortByX)
                    {
                        if (item.getX() < compareItem.getX())
                        {
                            result.add(j, item);
                            inserted = true;
                            break;
                        }
                    } else
                    {
                        if (item.getY() < compareItem.getY())
                        {
                            result.add(j, item);
                            inserted = true;
                            break;
                        }
                    }
                }
                if (!inserted)
                {
                    result.add(item);
                }
            } else
                firstSelectedItem = (ResizableElement) item;
        }
        if (firstSelectedItem != null)
            result.add(0, firstSelectedItem);
        return result;
    }

    protected void paintComponent(Graphics g2d)
    {

    }

    /**
     * Paints rows in order until the painted height passes the component height; rows strictly
     * between the selection's first and last lines paint as fully selected.
     */
    protected void paintRows(Graphics g2d)
    {
        int contentHeight = this.getTopPadding();
        int height = this.getRowHeight();
        for (int i = 0; i < this.rows.size(); i++)
        {
            Row2 currentRow = (Row2) this.rows.get(i);
            currentRow.paint(g2d, this.getItemMargin(), currentRow.index > selection.start.line && currentRow.index < selection.end.line);
            contentHeight += currentRow.height;
            if (contentHeight > height)
            {
                break;
            }
        }
    }

    /**
     * Encodes a position as x, the index of its block in floatingItems, and y, the character
     * offset in that block, counting an element as 1. It survives re-splitting: offset 1 in the
     * row "de" after a wrapped row "abc" of the same block gives y 4.
     */
    private Point caretToPoint(Position2 anchor)
    {
        Point result = new Point();
        Row2 row2 = (Row2) this.rows.get(anchor.line);
        ItemBlock block = row2.block;
        result.x = this.floatingItems.indexOf(block);
        result.y = anchor.offset;
        for (int i = 0; i < anchor.item; i++)
        {
            if (row2.items.get(i) instanceof FlowItem)
            {
                result.y += ((FlowItem) row2.items.get(i)).getText().length();
            } else
                result.y++;
        }
        for (int i = anchor.line - 1; i >= 0; i--)
        {
            Row2 row = (Row2) this.rows.get(i);
            if (row.block != block)
                break;
            for (int j = 0; j < row.items.size(); j++)
            {
                if (row.items.get(j) instanceof FlowItem)
                {
                    result.y += ((FlowItem) row.items.get(j)).getText().length();
                } else
                    result.y++;
            }
        }
        return result;
    }

    public Position2 pointToPositionLocal(Point pointer)
    {
        Position2 result = new Position2();
        int offset = 0;
        ItemBlock pointerBlock = (ItemBlock) this.floatingItems.get(pointer.x);
        boolean inBlock = false;
        boolean found = false;
        for (int i = 0; i < this.rows.size(); i++)
        {
            Row2 row = (Row2) this.rows.get(i);
            if (row.block == pointerBlock)
            {
                inBlock = true;
            }
            if (inBlock)
            {
                for (int j = 0; j < row.items.size(); j++)
                {
                    if (row.items.get(j) instanceof FlowItem)
                    {
                        if (offset + ((FlowItem) row.items.get(j)).getText().length() >= pointer.y)
                        {
                            result.line = i;
                            result.item = j;
                            result.offset = pointer.y - offset;
                            found = true;
                            break;
                        }
                        offset += ((FlowItem) row.items.get(j)).getText().length();
                    } else
                    {
                        if (offset + 1 >= pointer.y)
                        {
                            result.line = i;
                            result.item = j;
                            result.offset = 1;
                            found = true;
                            break;
                        }
                        offset++;
                    }
                }
            }
            if (found)
                break;
        }
        return result;
    }

    /**
     * Switches selected elements between free and inline. Free ones go into the row at their
     * top-left point, after the item there; inline ones inside the text range become free, moved
     * 20 pixels right and down. Affected paragraphs are re-split.
     */
    public void toggleFloating()
    {
        ArrayList touchedBlocks = new ArrayList();
        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            ResizableElement item = (ResizableElement) this.floatingItemsRoot.get(i);
            if (item.selected)
            {
                this.removeFloatingItem(item);
                i--;
                Position2 point = this.positionAtPoint(item.getLocation());
                Row2 row = (Row2) this.rows.get(point.line);
                row.items.add(point.item + 1, item);
                this.addEmbeddedItem(item);
                item.selected = false;
                touchedBlocks.add(row.block);
            }
        }

        if (this.selection.isRangeNonEmpty())
        {
            for (int i = this.selection.start.line; i <= this.selection.end.line; i++)
            {
                Row2 row = (Row2) this.rows.get(i);
                for (int j = 0; j < row.items.size(); j++)
                {
                    Object value = row.items.get(j);
                    if (value instanceof ResizableElement)
                    {
                        ResizableElement item = (ResizableElement) value;
                        if (item.selected)
                        {
                            row.items.remove(j);
                            j--;
                            this.removeEmbeddedItem(item);
                            item.setLocation(item.getLocation().x + 20, item.getLocation().y + 20);
                            this.addFloatingItem(item);
                            touchedBlocks.add(row.block);
                        }
                    }
                }
            }
        }
        // A lone paragraph left without items gets an empty run, so it still produces a row.
        if (this.floatingItems.size() == 1)
        {
            ItemBlock block = (ItemBlock) floatingItems.get(0);
            if (block.items.size() == 0)
                block.items.add(new FlowItem(block, this.getDefaultDocument()));
        }
        for (int i = 0; i < touchedBlocks.size(); i++)
            this.rebuildRow((ItemBlock) touchedBlocks.get(i));
    }

    /**
     * Drag entry attaches the caret component and marks this canvas as highlighted. When
     * acceptsDrop is false, the rubber band previews the dropped area, sized from the single
     * element being dragged or from the page size.
     */
    public void dragEnter(DropTargetDragEvent e)
    {
        this.focusOverlay = app.getRecentMenu();
        this.add(app.getRecentMenu());
        this.refreshEditorBounds();
        this.selected = true;
        this.dropHighlight = true;
        if (!this.acceptsDrop(e))
        {
            rubberBand.setActive(true);
            Point pointer = e.getLocation();
            DataFlavor[] flavors = e.getCurrentDataFlavors();
            Dimension pageSize = app.getPageSizePx();
            rubberBand.setBounds(pointer.x, pointer.y, pageSize.width, pageSize.height);
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavors[i] == DataFlavors.sRectXmlFlavor)
                {
                    // scratchRect holds the dragged element's size and the grab offset, so the
                    // outline keeps its place under the pointer.
                    rubberBand.setBounds(pointer.x - DataFlavors.scratchRect.x, pointer.y - DataFlavors.scratchRect.y, DataFlavors.scratchRect.width, DataFlavors.scratchRect.height);
                    break;
                }
            }
        } else
        {
            this.focusOverlay = app.getRecentMenu();
            this.add(this.focusOverlay);
        }
        this.repaint();
    }

    /**
     * False only on a non-nesting canvas for element flavors; dragEnter and dragOver then show an
     * outline instead of moving the caret.
     */
    public boolean acceptsDrop(DropTargetDragEvent e)
    {
        if (!this.isNestingAllowed())
        {
            DataFlavor[] flavors = e.getCurrentDataFlavors();
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavors[i] == DataFlavors.compTypeFlavor || flavors[i] == DataFlavors.varTreeFlavor || flavors[i] == DataFlavors.xdataFlavor || flavors[i] == DataFlavors.mRectXmlFlavor || flavors[i] == DataFlavors.sRectXmlFlavor)
                    return false;
            }
            return true;
        } else
        {
            return true;
        }

    }

    /**
     * Drag movement moves the outline, or moves the caret to the pointer and clears the text
     * range.
     */
    public void dragOver(DropTargetDragEvent e)
    {
        if (!this.acceptsDrop(e))
        {
            Point pointer = e.getLocation();
            DataFlavor[] flavors = e.getCurrentDataFlavors();
            rubberBand.setLocation(pointer);
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavors[i] == DataFlavors.sRectXmlFlavor)
                {
                    rubberBand.setLocation(pointer.x - DataFlavors.scratchRect.x, pointer.y - DataFlavors.scratchRect.y);
                    break;
                }
            }
            this.repaint();
        } else
        {
            if (!e.getLocation().equals(lastDropPoint))
            {
                lastDropPoint = e.getLocation();
                this.caret = positionAtPoint(e.getLocation());
                this.clearSelection();
                this.refreshEditorBounds();
            }
        }
    }

    public void dropActionChanged(DropTargetDragEvent e)
    {
    }

    public void dragExit(DropTargetEvent e)
    {
        if (rubberBand != null)
            rubberBand.setActive(false);
        this.dropHighlight = false;
        this.repaint();
    }

    /**
     * Accepts the drop as a copy and inserts its content at the pointer. For a single element, the
     * grab offset and one margin are subtracted so the element lands where its outline was.
     * Data-source drops are completed before insertion, other drops after it.
     */
    public void drop(DropTargetDropEvent e)
    {
        this.dropHighlight = false;
        e.acceptDrop(1);
        Point pointer = e.getLocation();

        DataFlavor[] rects = e.getTransferable().getTransferDataFlavors();
        boolean dropFromDataSource = false;
        Transferable transferable = e.getTransferable();
        for (int i = 0; i < rects.length; i++)
        {
            if (rects[i] == DataFlavors.sRectXmlFlavor)
            {
                pointer = new Point(pointer.x - DataFlavors.scratchRect.x - app.getItemMargin(), pointer.y - DataFlavors.scratchRect.y - app.getItemMargin());
            } else if (rects[i] == DataFlavors.xdataFlavor)
            {
                e.getDropTargetContext().dropComplete(true);
                dropFromDataSource = true;
            }
        }
        this.dropTransferable(transferable, pointer);
        if (!dropFromDataSource)
            e.getDropTargetContext().dropComplete(true);
        rubberBand.setActive(false);
        this.repaint();
        this.requestFocus();
    }

    /**
     * Paragraph texts joined by newlines, read from floatingItems and skipping elements, so the
     * result reflects the blocks as last rebuilt.
     */
    public String getPlainText()
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < this.floatingItems.size(); i++)
        {
            if (i > 0)
                result.append("\n");
            ItemBlock block = (ItemBlock) this.floatingItems.get(i);
            for (int j = 0; j < block.items.size(); j++)
            {
                Object item = block.items.get(j);
                if (item instanceof FlowItem)
                {
                    result.append(((FlowItem) item).getText());
                }
            }
        }
        return result.toString();
    }

    /**
     * Replaces all paragraphs with one per line, each taking the first paragraph's settings and
     * first run's style. An empty result from splitting, as for "\n", becomes one empty paragraph;
     * free elements are kept.
     */
    public void setPlainText(String text)
    {
        String[] paragraphs = text.split("\n");
        HashMap groupAttrs = new HashMap();
        HashMap runAttrs = new HashMap();
        if (this.floatingItems.size() > 0)
        {
            groupAttrs = ((ItemBlock) this.floatingItems.get(0)).group.getAttributes();
            if (((ItemBlock) this.floatingItems.get(0)).items.size() > 0 && (((ItemBlock) this.floatingItems.get(0)).items.get(0) instanceof FlowItem))
                runAttrs = ((FlowItem) ((ItemBlock) this.floatingItems.get(0)).items.get(0)).run.getAttributes();
        }
        this.floatingItems.clear();
        if (paragraphs.length == 0)
            paragraphs = new String[] { "" };
        for (int i = 0; i < paragraphs.length; i++)
        {
            ItemBlock block = new ItemBlock(app, new Group(this.getDefaultDocument(), groupAttrs));
            FlowItem item = new FlowItem(block, new TextRun2(this.getDefaultDocument(), runAttrs));
            item.setText(paragraphs[i]);
            block.items.add(item);
            this.floatingItems.add(block);
        }
        this.layoutRows();
        this.repaint();
    }

    /**
     * Replaces text in all paragraphs and free elements, then lays the rows out again.
     */
    public void replaceInItems(String find, String replace, int startValue)
    {
        for (int i = 0; i < this.floatingItems.size(); i++)
        {
            ItemBlock block = (ItemBlock) this.floatingItems.get(i);
            block.replaceInItems(find, replace, startValue);
        }

        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            ResizableElement item = (ResizableElement) this.floatingItemsRoot.get(i);
            item.replaceInItems(find, replace, startValue);
        }
        this.layoutRows();
        this.repaint();
    }

    /**
     * False only for one row holding one empty run.
     */
    public boolean hasContent()
    {
        if (!(this.rows.size() == 1 && ((Row2) this.rows.get(0)).items.size() == 1 && (((Row2) this.rows.get(0)).items.get(0) instanceof FlowItem) && ((FlowItem) ((Row2) this.rows.get(0)).items.get(0)).run.text.length() == 0))
            return true;
        return false;
    }

    /**
     * Like hasContent, but free elements count as content and an empty rows list counts as none.
     */
    public boolean hasEditableContent()
    {
        if (this.floatingItemsRoot.size() != 0)
            return true;
        if (!(this.rows.size() == 0 || (this.rows.size() == 1 && ((Row2) this.rows.get(0)).items.size() == 1 && (((Row2) this.rows.get(0)).items.get(0) instanceof FlowItem) && ((FlowItem) ((Row2) this.rows.get(0)).items.get(0)).run.text.length() == 0)))
            return true;
        return false;
    }

    /**
     * True for a text range or any selected free element.
     */
    public boolean hasActiveSelection()
    {
        boolean result = this.selection.isRangeNonEmpty();

        if (!result)
        {
            for (int i = 0; i < this.floatingItemsRoot.size(); i++)
            {
                ResizableElement item = (ResizableElement) this.floatingItemsRoot.get(i);
                if (item.selected)
                    return true;
            }
        }

        return result;
    }

    /**
     * Types a whole string at the caret and moves the caret past it; a string ending in "()"
     * leaves the caret between the parentheses, so "sum()" ends with the caret before ')'.
     */
    public void typeString(String text)
    {
        Object target = this.getCurrentItem();
        if (target instanceof FlowItem)
        {
            ((FlowItem) target).insertText(caret.offset, text);
            this.ensureCaretRowListed();
            for (int i = 0; i < text.length(); i++)
                this.moveCaretRight();
        } else
        {
            Row2 currentRow = this.getCurrentRow();
            FlowItem flowItem = new FlowItem(currentRow.block, this.getDefaultDocument());
            flowItem.insertText(0, text);
            if (this.caret.offset == 1)
            {
                currentRow.items.add(this.caret.item + 1, flowItem);
                this.caret.item++;
            } else
                currentRow.items.add(this.caret.item, flowItem);
            this.caret.offset = text.length();
            ensureCaretRowListed();
        }
        if (text.endsWith("()"))
        {
            this.moveCaretLeft();
        }
        this.caretAnchor.copyFrom(this.caret);
        repaint();
    }

    /**
     * Looks at direct child elements by name, ignoring case, before searching inside each child.
     */
    public ResizableElement findItemByName(String name)
    {
        Component[] children = this.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof ResizableElement)
            {
                if (((ResizableElement) children[i]).model.name.equalsIgnoreCase(name))
                    return (ResizableElement) children[i];
            }
        }
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof ResizableElement)
            {
                ResizableElement item = ((ResizableElement) children[i]).findItemByName(name);
                if (item != null)
                    return item;
            }
        }
        return null;
    }

    /**
     * Builds a new element of the named type from an existing one, copying its model attributes;
     * "textfield:kind" gives a text field of that kind. Each type branch carries over what that
     * type needs; afterwards, free elements and paragraphs move over for most types, and a linked
     * document's contents are merged in.
     */
    public static ResizableElement createItemFromTemplate(DocBuilder app, ResizableElement item, String name)
    {
        DocData doc = app.getCurrentView().getDefaultDocument();
        ResizableElement newItem = null;
        String param = null;
        if (name.startsWith("textfield:"))
        {
            param = name.substring("textfield:".length());
            name = "textfield";
        }
        for (int i = 0; i < TYPE_NAMES.length; i++)
        {
            if (TYPE_NAMES[i].equals(name))
            {
                if (i == TYPE_ELLIPSE)
                {
                    Box result = new BoxElement(doc, item.model.getAttributes());
                    result.borderSides = "0000";
                    newItem = new BoxView(app, (BoxElement) result);
                } else if (i == TYPE_RECTANGLE)
                {
                    Box result = new Box(doc, item.model.getAttributes());
                    newItem = new ResizableElement(app, result);
                } else if (i == TYPE_POLYGON)
                {
                    Box result = new LineElement(doc, item.model.getAttributes());
                    result.borderSides = "0000";
                    newItem = new PolygonShape(app, (LineElement) result);
                } else if (i == TYPE_PATH)
                {
                    Box result = new Note(doc, item.model.getAttributes());
                    // The source outline becomes path data, closed with "Z" when it does not end
                    // with it.
                    String pathValue = GraphicsUtil.shapeToPath(item.model.createShape(Renderer.graphics));
                    if (pathValue.length() > 0 && !pathValue.endsWith("Z"))
                    {
                        pathValue = new StringBuffer(String.valueOf(pathValue)).append("Z").toString();
                    }
                    result.borderSides = "0000";
                    result.setAttribute("path", pathValue);
                    newItem = new PathItemEditor(app, (Note) result);
                } else if (i == TYPE_TEXT)
                {
                    Box result = new ParagraphElement(doc, item.model.getAttributes());
                    result.borderSides = "0000";
                    if (result.strokeColor == null && result.color == null)
                    {
                        result.color = Color.BLACK;
                    }
                    ParagraphElement textEle = (ParagraphElement) result;
                    // The text element holds its text as one paragraph; the run takes the font
                    // and color of the source's first text run.
                    Group textGroup = new Group(textEle.context);
                    TextRun2 textRun = textGroup.addTextRun(item.model.toString());
                    textEle.children.add(textGroup);
                    if (item.rows.size() > 0 && ((Row2) item.rows.get(0)).items.size() > 0 && ((Row2) item.rows.get(0)).items.get(0) instanceof FlowItem)
                    {
                        FlowItem flowItem = (FlowItem) ((Row2) item.rows.get(0)).items.get(0);
                        textRun.font = flowItem.run.font;
                        textRun.color = flowItem.run.color;
                        textRun.underline = flowItem.run.underline;
                        if (textRun.color == null)
                            textRun.color = Color.BLACK;
                    }
                    newItem = new ParagraphView(app, textEle);
                } else if (i == TYPE_IF)
                {
                    IfBox result = new IfBox(doc, item.model.getAttributes());
                    newItem = new IfBlock(app, result);
                } else if (i == TYPE_FOR)
                {
                    ListElement result = new ListElement(doc, item.model.getAttributes());
                    newItem = new ForShape(app, result);
                } else if (i == TYPE_WHILE)
                {
                    TableCellElement result = new TableCellElement(doc, item.model.getAttributes());
                    newItem = new WhileItemEditor(app, result);
                } else if (i == TYPE_TABLE)
                {
                    ReportBase result = new ReportBase(doc, item.model.getAttributes());
                    newItem = new TableItemEditor(app, result);
                } else if (i == TYPE_COLUMN)
                {
                    FrameElement result = new FrameElement(doc, item.model.getAttributes());
                    newItem = new ColumnItem(app, result);
                } else if (i == TYPE_PAGESET)
                {
                    SelectElement result = new SelectElement(doc, item.model.getAttributes());
                    newItem = new PageSetNode(app, result);
                } else if (i == TYPE_CROSSTABLE)
                {
                    CheckboxElement result = new CheckboxElement(doc, item.model.getAttributes());
                    newItem = new CrossTableItem(app, result);
                } else if (i == TYPE_GROUP)
                {
                    GroupReport result = new GroupReport(doc, item.model.getAttributes());
                    newItem = new GroupNode(app, result);
                } else if (i == TYPE_TABLE2)
                {
                    Sheet result = new Sheet(doc, item.model.getAttributes());
                    // A table becomes a single-cell sheet.
                    result.setGridSize(1, 1);
                    newItem = new TableCanvas(app, result);
                } else if (i == TYPE_IMG)
                {
                    Box result = new ImageNode(doc, item.model.getAttributes());
                    // An image captures the source element rendered as a picture.
                    result.setAttribute("src", GraphicsUtil.toDataUri((Image) ItemData.toImage((Box) item.syncModel())));
                    result.borderSides = "1111";
                    result.strokeColor = null;
                    result.color = Color.WHITE;
                    newItem = new ClickableImageView(app, (ImageNode) result);
                } else if (i == TYPE_CHART)
                {
                    Picture2 result = new Picture2(doc, item.model.getAttributes());
                    if (result.data.length() == 0)
                        result.data = ChartDataDialog.getSampleXml(result.chartType);
                    newItem = new ChartItem(app, result);
                } else if (i == TYPE_XDOC)
                {
                    ExportRequest result = new ExportRequest(doc, item.model.getAttributes());
                    result.cachedDoc = new DocData();
                    // From a table, the linked document is of table type with one section holding
                    // the synced sheet; other elements contribute their sections and items. The
                    // current document's defaults are copied in.
                    if (item instanceof TableCanvas)
                    {
                        result.cachedDoc.setView(DocData.TYPE_TABLE);
                        result.tarType = "content";
                        Group g = new Group(result.cachedDoc);
                        g.children.add(item.syncModel());
                        result.cachedDoc.sections.add(g);
                    } else
                    {
                        result.cachedDoc.sections.addAll(item.model.getGroups());
                        result.cachedDoc.bodyElements.addAll(item.model.getItems());
                    }
                    DocData d = app.getCurrentView().getDefaultDocument();
                    for (int j = 0; j < d.defaults.size(); j++)
                    {
                        result.cachedDoc.defaults.add(((ParamItem) d.defaults.get(j)).copy());
                    }
                    newItem = new LinkItem(app, result);
                } else if (i == TYPE_EXTELE)
                {
                    HeaderElement result = new HeaderElement(doc, item.model.getAttributes());
                    newItem = new ExtraTextElement(app, result);
                } else if (i == TYPE_GSHAPE)
                {
                    Box result = new SvgElement(doc);
                    result.strokeColor = null;
                    result.x = item.model.x;
                    result.y = item.model.y;
                    result.width = item.model.width;
                    result.height = item.model.height;
                    ((SvgElement) result).xml = DocXml.toElement(item.model).asXML();
                    newItem = new SvgView(app, (SvgElement) result);
                } else if (i == TYPE_HTML)
                {
                    TextBoxElement result = new TextBoxElement(doc, item.model.getAttributes());
                    newItem = new HtmlDoc(app, result);
                } else if (i == TYPE_TEXTFIELD)
                {
                    Box result = new TextAreaElement(doc, item.model.getAttributes());
                    if (param == null)
                    {
                        // Without a kind, a source taller than 48 becomes a textarea, and an image
                        // source becomes an image field holding its source.
                        if (item.model.height > 48)
                            ((TextAreaElement) result).type = "textarea";
                        if (item instanceof ClickableImageView)
                        {
                            ((TextAreaElement) result).type = "image";
                            ((TextAreaElement) result).value = ((ImageNode) item.model).source;
                        } else
                            ((TextAreaElement) result).value = item.model.toString();
                    } else
                    {
                        ((TextAreaElement) result).type = param;
                        ((TextAreaElement) result).value = item.model.toString();
                    }
                    // An unnamed field takes the default name of a new text field and, without a
                    // stroke color, a black stroke with borderSides "0001".
                    if (result.name.length() == 0)
                    {
                        result.name = new TextAreaElement(result.context).name;
                        if (result.strokeColor == null)
                        {
                            result.strokeColor = Color.BLACK;
                            result.borderSides = "0001";
                        }
                    }
                    newItem = new TextUtil(app, (TextAreaElement) result);
                } else if (i == TYPE_CROSS)
                {
                    CheckboxElement result = new CheckboxElement(doc, item.model.getAttributes());
                    newItem = new CrossTableItem(app, result);
                } else if (i == TYPE_BARCODE)
                {
                    Hidden result = new Hidden(doc, item.model.getAttributes());
                    result.barcodeType = "Code128";
                    result.barcodeValue = item.model.toString();
                    newItem = new BarcodeField(app, result);
                } else if (i == TYPE_DIC)
                {
                    LookupTable result = new LookupTable(doc, item.model.getAttributes());
                    newItem = new DicView(app, result);
                } else if (i == TYPE_SWITCH)
                {
                    SwitchElement result = new SwitchElement(doc, item.model.getAttributes());
                    result.setAttribute("item", item.model.toString());
                    newItem = new SwitchView(app, result);
                } else if (i == 25)
                {
                    Rectangle rect = item.getBounds();
                    ShapeRenderer result = new ShapeRenderer(doc, item.model.getAttributes());
                    newItem = new ShapeItem(app, result);
                    newItem.setBounds(rect);
                } else
                {
                    Box result = new Box(doc, item.model.getAttributes());
                    newItem = new ResizableElement(app, result);
                }
                // An image source's picture becomes the background of a non-image target that has
                // none.
                if (item instanceof ClickableImageView && !(newItem instanceof ClickableImageView))
                {
                    ImageNode he = (ImageNode) item.model;
                    if (he.source.length() > 0 && he.backImage.length() == 0)
                    {
                        newItem.model.backImage = he.source;
                    }
                }

                break;
            }
        }
        // Image, table, SVG, text field and link targets are returned as built.
        if ((!(newItem instanceof ClickableImageView)) && (!(newItem instanceof TableCanvas)) && (!(newItem instanceof SvgView)) && (!(newItem instanceof TextUtil)) && (!(newItem instanceof LinkItem)))
        {
            if (item.model instanceof SvgElement && ((SvgElement) item.model).xml.startsWith("<"))
            {
                try
                {
                    // The source's stored SVG XML is parsed with external entities and external
                    // DTD loading switched off; an element result becomes a free child of the new
                    // element, and parse errors are ignored.
                    SAXReader reader = new SAXReader();
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    ContainerNode embedded = DocXml.createElement(item.getDefaultDocument(), reader.read(new StringReader(((SvgElement) item.model).xml)).getRootElement());
                    if (embedded instanceof ItemData)
                    {
                        ResizableElement em = ResizableElement.createFor(app, (ItemData) embedded);
                        em.setBounds(0, 0, em.getWidth(), em.getHeight());
                        newItem.addFloatingItem(em);
                    }
                } catch (Exception ex)
                {

                }
            }
            // Free elements move to the new element; adding them as children detaches them from
            // the source.
            for (int j = 0; j < item.floatingItemsRoot.size(); j++)
            {
                newItem.addFloatingItem((ResizableElement) item.floatingItemsRoot.get(j));
            }
            // Paragraphs move too, except for a paragraph or barcode target whose source holds a
            // single run, since that text went in through the model.
            if (item.floatingItems.size() > 0 && (!(newItem instanceof ParagraphView) && !(newItem instanceof BarcodeField) || item.floatingItems.size() != 1 || ((ItemBlock) item.floatingItems.get(0)).items.size() != 1 || !(((ItemBlock) item.floatingItems.get(0)).items.get(0) instanceof FlowItem)))
            {
                newItem.floatingItems.clear();
                newItem.floatingItems.addAll(item.floatingItems);
                newItem.layoutRows();
            }
            // A link holding a document merges its sections and items into the new box, replacing
            // the box's content when it is empty, and recreates the element from it.
            if (item instanceof LinkItem && ((ExportRequest) item.model).cachedDoc != null)
            {
                Box block = (Box) newItem.syncModel();
                if (Box.isEmpty(block))
                {
                    block.children.clear();
                }
                block.children.addAll(((ExportRequest) item.model).cachedDoc.sections);
                block.children.addAll(((ExportRequest) item.model).cachedDoc.bodyElements);
                newItem = ResizableElement.createFor(app, block);
            }
            return newItem;
        }

        return newItem;
    }

    /**
     * Swaps an element for a new one of the given type in the same list, free or inline; an inline
     * one is replaced at its place in the caret row's items.
     */
    public ResizableElement replaceItemWithType(ResizableElement item, String type)
    {
        ResizableElement newItem = DocCanvas.createItemFromTemplate(app, item, type);
        if (this.floatingItemsRoot.contains(item))
        {
            int index = this.floatingItemsRoot.indexOf(item);
            this.removeFloatingItem(item);
            if (this instanceof PageLayoutView)
            {
                ((PageLayoutView) this).addItemAndPlace(newItem);
            } else
            {
                this.addFloatingItem(newItem);
            }
            this.floatingItemsRoot.add(index, this.floatingItemsRoot.remove(index));
        } else
        {
            int index = this.embeddedItems.indexOf(item);
            this.removeEmbeddedItem(item);
            this.addEmbeddedItem(newItem);
            this.embeddedItems.add(index, this.embeddedItems.remove(index));
            Row2 currentRow = this.getCurrentRow();
            int pos = currentRow.items.indexOf(item);
            currentRow.items.remove(item);
            currentRow.items.add(pos, newItem);
            ensureCaretRowListed();
        }
        app.refreshCurrentDocument();
        relayoutFloatingItems();
        return newItem;
    }

    /**
     * Moves a free element one place toward the end of the stacking list.
     */
    public void moveItemForward(ResizableElement item)
    {
        int index = this.floatingItemsRoot.indexOf(item);
        if (index < this.floatingItemsRoot.size() - 1)
        {
            this.floatingItemsRoot.remove(item);
            this.floatingItemsRoot.add(index + 1, item);
        }
        relayoutFloatingItems();
    }

    /**
     * Moves a free element one place toward the start of the stacking list.
     */
    public void moveItemBackward(ResizableElement item)
    {
        int index = this.floatingItemsRoot.indexOf(item);
        if (index > 0)
        {
            this.floatingItemsRoot.remove(item);
            this.floatingItemsRoot.add(index - 1, item);
        }
        relayoutFloatingItems();
    }

    /**
     * Moves a free element to the end of the stacking list.
     */
    public void moveItemToBack(ResizableElement item)
    {
        if (this.floatingItemsRoot.indexOf(item) < this.floatingItemsRoot.size() - 1)
        {
            this.floatingItemsRoot.remove(item);
            this.floatingItemsRoot.add(item);
        }
        relayoutFloatingItems();
    }

    /**
     * Moves a free element to the start of the stacking list.
     */
    public void moveItemToFront(ResizableElement item)
    {
        if (this.floatingItemsRoot.indexOf(item) > 0)
        {
            this.floatingItemsRoot.remove(item);
            this.floatingItemsRoot.add(0, item);
        }
        relayoutFloatingItems();
    }

    /**
     * Paints non-element children through clipped graphics and the rubber band last. Rotated
     * elements get a dashed gray outline of their rotated shape and an orange dot marking the
     * anchor.
     */
    protected void paintChildren(Graphics g2d)
    {
        Component[] children = this.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i].isVisible())
            {
                if (children[i] instanceof ResizableElement)
                {
                    // rotated items are outlined with their rotation anchor
                    if (((ResizableElement) children[i]).model.rotate != 0)
                    {
                        ResizableElement item = (ResizableElement) children[i];
                        Graphics2D g = (Graphics2D) g2d;
                        Shape shape = item.model.createShape(g);
                        // The outline is the element's shape rotated about its bounds' center,
                        // shifted by the margin and scaled by zoom.
                        Ellipse2D.Double anchorEllipse = new Ellipse2D.Double(0.0, 0.0, app.getItemMargin(), app.getItemMargin());
                        AffineTransform transform = new AffineTransform();
                        Rectangle bounds = item.getBounds();
                        transform.rotate(Math.toRadians(item.model.rotate), bounds.getCenterX(), bounds.getCenterY());
                        transform.translate(bounds.getX() + item.app.getItemMargin(), bounds.getY() + item.app.getItemMargin());
                        transform.scale(app.getZoom(), app.getZoom());
                        Shape s1 = transform.createTransformedShape(shape);
                        Shape s2 = transform.createTransformedShape(anchorEllipse);
                        g.setStroke(new BasicStroke(1.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0F, new float[] { 4.0F }, 0.0F));
                        g.setColor(Color.ORANGE);
                        g.fill(s2);
                        g.setColor(Color.GRAY);
                        g.draw(s1);
                    }
                } else
                {
                    children[i].paint(g2d.create(children[i].getX(), children[i].getY(), children[i].getWidth(), children[i].getHeight()));
                }
            }
        }
        if (rubberBand != null)
            rubberBand.paint(g2d);
    }

    /**
     * Regroups rows into blocks as rebuildFromRows does, but each block, cast to Group, also gets
     * result inserted as its first child before the rows are laid out again.
     */
    public void rebuildFromNode(ContainerNode result)
    {
        this.floatingItems.clear();
        ItemBlock currentFloating = null;
        for (int i = 0; i < this.rows.size(); i++)
        {
            Row2 r = (Row2) this.rows.get(i);
            if (currentFloating != null && currentFloating.equals(r.block))
            {
                currentFloating.items.addAll(r.items);
            } else
            {
                currentFloating = r.block;
                currentFloating.items.clear();
                currentFloating.items.addAll(r.items);
                this.floatingItems.add(currentFloating);
            }
        }
        this.notifyRowsChanged();
        for (int i = 0; i < this.floatingItems.size(); i++)
            ((Group) this.floatingItems.get(i)).children.add(0, result);
        this.layoutRows();
    }

    public void dragEnter(DragSourceDragEvent dsde)
    {
    }

    public void dragOver(DragSourceDragEvent dsde)
    {
    }

    public void dropActionChanged(DragSourceDragEvent dsde)
    {
    }

    /**
     * A drag leaving the source hides the rubber band; the other source events are ignored.
     */
    public void dragExit(DragSourceEvent dse)
    {
        if (rubberBand != null)
            rubberBand.setActive(false);
    }

    public void dragDropEnd(DragSourceDropEvent dsde)
    {
    }

    /**
     * Starts a drag with a copy cursor under Ctrl and a move cursor otherwise. An inline element
     * dragged in select mode, as drag source, with Alt, or selectable and empty, drags the
     * parent's text; a press inside this canvas's text range drags that text. Moving deletes the
     * text at once, while copying keeps it and clears the range.
     */
    public void dragGestureRecognized(DragGestureEvent dge)
    {
        Cursor cursor = null;
        if (dge.getTriggerEvent().isControlDown())
        {
            cursor = DragSource.DefaultCopyDrop;
        } else
        {
            cursor = DragSource.DefaultMoveDrop;
        }
        DocCanvas source = null;
        if (this.isEmbedded() && app.getViewCount() == 0 && (this.isDragSource() || dge.getTriggerEvent().isAltDown() || (this.isSelectable() && !this.hasEditableContent())))
        {
            source = (DocCanvas) this.getParent();
            dragging = true;
        }

        if (dragging)
        {
            if (selection.isRangeNonEmpty())
                source = this;
            if (source != null)
            {
                dge.startDrag(cursor, new DocTransferable((Box) source.extractSelection(true, false).syncModel(), true), source);
                if (dge.getTriggerEvent().isControlDown())
                {
                    source.clearSelection();
                    if (source.getParent() instanceof DocCanvas)
                        ((DocCanvas) source.getParent()).rubberBand.setActive(false);
                } else
                    source.deleteSelectedText();
                this.repaint();
            }
        } else if (dge.getTriggerEvent().isAltDown())
        {
            // Alt without a text drag drags the parent's selected free elements; scratchRect keeps
            // their size with its location set to the drag origin less one margin, which drop
            // targets subtract from the pointer. Without Ctrl the elements are removed right away.
            DataFlavors.scratchRect = ((DocCanvas) this.getParent()).getSelectionBounds();
            DataFlavors.scratchRect.setLocation((int) dge.getDragOrigin().getX() - app.getItemMargin(), (int) dge.getDragOrigin().getY()
                                                - app.getItemMargin());
            dge.startDrag(cursor, new DocTransferable((Box) ((DocCanvas) this.getParent()).extractSelection(false, true).syncModel(), false), this);
            if (!dge.getTriggerEvent().isControlDown())
                ((DocCanvas) this.getParent()).removeSelectedItems();
        }
        // The text-drag flag is reset after every gesture.
        dragging = false;
    }

    /**
     * Searches from the beginning of the text.
     */
    public boolean findFromStart(String text, boolean ignoreCase)
    {
        this.caret.line = 0;
        this.caret.item = 0;
        this.caret.offset = 0;
        return this.findNextMatch(text, ignoreCase);
    }

    /**
     * Searches forward from the caret through runs and inline elements row by row, then through
     * free elements from their start. A match can continue across neighbouring runs. On success
     * the match is selected and the caret sits after it, so the next call continues from there.
     */
    public boolean findNextMatch(String text, boolean ignoreCase)
    {
        int tpos = 0;
        Position2 fstart = new Position2();
        while (caret.line < this.rows.size())
        {
            Row2 row = (Row2) this.rows.get(caret.line);
            if (caret.item < row.items.size())
            {
                Object obj = row.items.get(caret.item);
                if (obj instanceof ResizableElement)
                {
                    tpos = 0;
                    // Inline elements search their own content from the start, and a partial match
                    // is dropped.
                    if (((ResizableElement) obj).findFromStart(text, ignoreCase))
                        return true;
                } else
                {
                    String content = ((FlowItem) obj).getText();
                    for (int i = caret.offset; i < content.length(); i++)
                    {
                        if (tpos == 0)
                        {
                            fstart.line = caret.line;
                            fstart.item = caret.item;
                            fstart.offset = i;
                        }
                        // tpos counts matched characters; a mismatch resets it and the search
                        // moves on from the next character.
                        if (content.charAt(i) == text.charAt(tpos) || (ignoreCase && Character.toLowerCase(content.charAt(i)) == (Character.toLowerCase(text.charAt(tpos)))))
                            tpos++;
                        else
                        {
                            tpos = 0;
                            continue;
                        }
                        if (tpos == text.length())
                        {
                            caret.offset = i + 1;
                            setSelectionRange(fstart, caret);
                            this.requestFocus();
                            this.refreshEditorBounds();
                            return true;
                        }
                    }
                }
            }
            if (caret.item < row.items.size() - 1)
            {
                caret.item++;
                caret.offset = 0;
            } else if (caret.line < this.rows.size() - 1)
            {
                caret.line++;
                caret.item = 0;
                caret.offset = 0;
            } else
                break;
        }

        // Free elements are searched only after the text finds nothing.
        for (int i = 0; i < this.floatingItemsRoot.size(); i++)
        {
            if (((DocCanvas) this.floatingItemsRoot.get(i)).findFromStart(text, ignoreCase))
                return true;
        }
        return false;
    }

    /**
     * Clears the text range and every element selection before content is inserted.
     */
    public void resetDragState()
    {
        this.clearSelection();
        this.clearOtherSelections((DocCanvas) null);
    }

    /**
     * StringValue access maps to the plain text of all paragraphs.
     */
    public String getValue()
    {
        return this.getPlainText();
    }

    public void setValue(String value)
    {
        this.setPlainText(value);
    }

    /**
     * Ordered text range; setSelectionRange stores start before end, and equal endpoints mean
     * nothing is selected.
     */
    class Selection
    {
        public Position2 start;
        public Position2 end;

        Selection()
        {
            start = new Position2();
            end = new Position2();
        }

        public boolean isRangeNonEmpty()
        {
            boolean result = !start.equals(end);
            return result;
        }

        /**
         * Collapses the range by moving start to end.
         */
        public void collapseRange()
        {
            this.start.copyFrom(end);
        }
    }

    /**
     * Caret position: line indexes rows, item indexes that row's items, and offset is a character
     * offset in a run or 0 and 1 for before and after an element.
     */
    class Position2
    {

        public int line;

        public int item;

        public int offset;

        public Position2(int line, int item, int offset)
        {
            this.line = line;
            this.item = item;
            this.offset = offset;
        }

        public Position2()
        {
            this.line = 0;
            this.item = 0;
            this.offset = 0;
        }


        /**
         * Orders by line, then item, then offset, giving -1, 0 or 1.
         */
        public int compareTo(Position2 aPos)
        {
            int result = 0;
            if (this.line > aPos.line)
            {
                result = 1;
            } else if (this.line < aPos.line)
            {
                result = -1;
            } else
            {
                if (this.item > aPos.item)
                    result = 1;
                else if (this.item < aPos.item)
                    result = -1;
                else
                {
                    if (this.offset > aPos.offset)
                        result = 1;
                    else if (this.offset < aPos.offset)
                        result = -1;
                }
            }
            return result;
        }

        public void copyFrom(Position2 aPos)
        {
            this.line = aPos.line;
            this.item = aPos.item;
            this.offset = aPos.offset;
        }

        /**
         * Equal when all three fields match; isRangeNonEmpty depends on this.
         */
        public boolean equals(Object obj)
        {

            if (obj instanceof Position2)
            {
                Position2 pos = (Position2) obj;
                if (this.line != pos.line || this.item != pos.item || this.offset != pos.offset)
                    return false;
                else
                    return true;
            }

            return false;
        }

    }
}
