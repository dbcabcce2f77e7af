/*
 * Drives the designer's table editing, zoom field and slider, grid toggle, outline panel and 表格
 * template view in one designer window, opened once for the whole class and shared by every test.
 * The tests post synthetic mouse and key events to the page and the table, and they click the
 * toolbars' own buttons found by tooltip. Results are checked in the live components (focus,
 * scale, pixels painted into an offscreen image) or by saving to a temporary .xdoc. The saved file
 * is reloaded through DocXml.load, and the sheet and its cells are then located by grid position.
 */
package com.app.doc;

import static com.app.doc.DesignerSupport.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.doc.outline.OutlinePanel;
import com.hg.util.SysMgr;
import com.sollatec.swing.AlphaPicker;
import com.sollatec.swing.MenuButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The designer's table editing, zoom, grid and outline, driven in the window DocBuilder.main
 * builds: mouse and key events go to the page and the table, the toolbars' own buttons run the
 * actions, and the result is read back from the saved .xdoc.
 */
public class DesignerTableViewTest {
    /**
     * The designer's top-level window; it is found by scanning the open frames, because
     * startApplication returns nothing.
     */
    private static JFrame frame;
    /**
     * The DocBuilder inside frame; every test and helper reaches views, toolbars and focus through
     * it.
     */
    private static DocBuilder app;

    @BeforeClass
    public static void openDesigner() throws Exception {
        // The look-and-feel property is set before SysMgr.init and before the application starts,
        // and it falls back to "cross" when AppSettings has no lookAndFeel.
        SysMgr.setProperty("userLookAndFeel", AppSettings.get("lookAndFeel", "cross"));
        SysMgr.init();
        SwingUtilities.invokeAndWait(() -> DocBuilder.startApplication(new String[0], false));
        // Takes the JFrame whose content pane holds a DocBuilder as its first child; if several
        // frames match, the last one in Frame.getFrames wins.
        for (Frame f : Frame.getFrames())
            if (f instanceof JFrame && ((JFrame) f).getContentPane().getComponentCount() > 0
                    && ((JFrame) f).getContentPane().getComponent(0) instanceof DocBuilder)
                frame = (JFrame) f;
        app = (DocBuilder) frame.getContentPane().getComponent(0);
        // Fixes the window size so that hard-coded coordinates used below, such as the click at
        // (200,150), land in the same place on every run.
        edt(() -> { frame.setBounds(0, 0, 1200, 850); frame.validate(); });
    }

    @AfterClass
    public static void close() throws Exception {
        // frame is still null when openDesigner stopped before finding it, and disposal is then
        // skipped.
        if (frame != null)
            edt(() -> frame.dispose());
    }

    @Test
    public void tableInsertRowColumnMergeAndSave() throws Exception {
        edt(() -> app.createInitialDocument());
        PageLayoutView view = app.getCurrentView();
        // edited at 150 %: the saved sizes and cell places stay in document units
        edt(() -> { view.zoomField.setText("150"); view.zoomField.postActionEvent(); });
        // the palette's 表格 button, then a click on the page: a 2 x 2 table (the grid menu's default)
        edt(() -> find(app.designTabs, "表格").doClick());
        assertEquals(15, app.getViewCount());
        edt(() -> click(view, 200, 150));
        // the new table asks for the focus, which makes it the focused item
        TableCanvas table = (TableCanvas) awaitFocus(TableCanvas.class);
        assertEquals(0, app.getViewCount());
        assertTrue(app.rightToolBar.isVisible());

        // type into cell (1,1): the first key opens the cell editor, the next goes to the editor
        edt(() -> click(table, center(table, 1, 1)));
        edt(() -> type(table, "B"));
        edt(() -> type(app.getFocusedItem(), "2"));
        // the open cell editor shows what is typed, and the cell shows it once the editor closes
        assertTrue("B2 is drawn in the cell editor", darkPixels(table, 1, 1) > darkPixels(table, 1, 0) + 10);
        // A click in another cell must give the focus back to the table, which awaitFocus confirms
        // before the cell is read again.
        edt(() -> click(table, center(table, 0, 0)));
        assertEquals(table, awaitFocus(TableCanvas.class));
        assertTrue("B2 is drawn in cell (1,1)", darkPixels(table, 1, 1) > darkPixels(table, 1, 0) + 10);

        // 追加行 and 追加列 after cell (0,0), then 合并 over (0,0)-(0,1)
        edt(() -> find(app.rightToolBar, "追加行").doClick());
        edt(() -> find(app.rightToolBar, "追加列").doClick());
        assertEquals(3, table.rowHeights.length);
        assertEquals(3, table.colWidths.length);
        // The drag from (0,0) to (0,1) selects the two top cells, which 合并/拆分 then joins into one
        // cell spanning two columns.
        edt(() -> drag(table, center(table, 0, 0), center(table, 0, 1)));
        edt(() -> find(app.rightToolBar, "合并/拆分").doClick());

        // a border for cell (2,2): select it, then 线颜色 in the property panel, black from the palette
        edt(() -> click(table, center(table, 2, 2)));
        assertEquals(table.cells[2][2], app.propertyPanel.currentObject);
        // The strokeColor field's component is a container whose first child is the button that
        // opens the colour popup; AlphaPicker.popup is then searched for the swatch whose tooltip
        // is #000000.
        AbstractButton lineColor = (AbstractButton) ((Container) app.propertyPanel.findField("strokeColor").component)
                .getComponent(0);
        edt(() -> lineColor.doClick());
        edt(() -> find(AlphaPicker.popup, "#000000").doClick());

        File f = File.createTempFile("table", ".xdoc");
        f.deleteOnExit();
        // Pointing the default document's path at the temp file makes saveDocument(false) write
        // there.
        edt(() -> { app.getCurrentView().getDefaultDocument().path = f.getPath(); app.saveDocument(false); });
        Sheet sheet = findSheet(DocXml.load(f.getPath()));
        assertNotNull(sheet);
        assertEquals(3, sheet.getRowHeights().length);
        assertEquals(3, sheet.getColumnWidths().length);
        Cell anchor = cellAt(sheet, 0, 0);
        assertEquals(2, anchor.colSpan);
        assertEquals(1, anchor.rowSpan);
        // the old row 1 and column 1 moved down and right past the new ones
        assertEquals("B2", TextExtractor.extractText(cellAt(sheet, 2, 2)).trim());
        assertEquals(Color.BLACK, cellAt(sheet, 2, 2).strokeColor);
        // The neighbour (1,2) keeps a null stroke colour, so the border applies only to the
        // selected cell.
        assertEquals(null, cellAt(sheet, 1, 2).strokeColor);
        int[] w = sheet.getColumnWidths(), h = sheet.getRowHeights();
        // Column 2 is the table's original second column; its saved width is 96 even though it was
        // edited at 150 % zoom.
        assertEquals(96, w[2]);
        // A cell's saved x and y are the sums of the widths and heights of the columns and rows
        // before it; for column 2, x = w[0] + w[1].
        assertEquals(w[0] + w[1], cellAt(sheet, 2, 2).x);
        assertEquals(h[0] + h[1], cellAt(sheet, 2, 2).y);
    }

    @Test
    public void zoomFieldAndSliderScaleTheView() throws Exception {
        // an opened document with a table that has not been clicked yet
        File f = File.createTempFile("zoom", ".xdoc");
        f.deleteOnExit();
        // The table2 element has two columns of 100 and 80 and two rows of 24; it is written
        // before the file is opened, so the table has never been focused.
        java.nio.file.Files.write(f.toPath(), ("<xdoc version=\"1.0\"><body><para>"
                + "<table2 name=\"t\" columnWidths=\"100,80\" rowHeights=\"24,24\"/>"
                + "</para></body></xdoc>").getBytes("UTF-8"));
        edt(() -> app.openFile(f.getPath(), "", false));
        PageLayoutView view = app.getCurrentView();
        TableCanvas table = (TableCanvas) view.embeddedItems.get(0);
        // The page width at the starting zoom, kept for comparison after the zoom changes.
        int pageWidth = view.getPreferredSize().width;
        edt(() -> { view.zoomField.setText("150"); view.zoomField.postActionEvent(); });
        assertEquals(1.5, view.getScale(), 0);
        assertEquals(1.5, app.getZoom(), 0);
        assertTrue(view.getPreferredSize().width > pageWidth);
        // The canvas's colWidths and rowHeights are scaled by the zoom (100 × 1.5 = 150, 24 × 1.5
        // = 36), unlike the saved sheet sizes in the test above.
        assertEquals(150, table.colWidths[0]);
        assertEquals(36, table.rowHeights[1]);
        // the slider snaps down to 25 % steps
        edt(() -> view.zoomSlider.setValue(60));
        assertEquals(0.5, view.getScale(), 0);
        assertEquals("50", view.zoomField.getText());
        // 100 is itself a multiple of 25, so the grid check below paints at 100 %.
        edt(() -> view.zoomSlider.setValue(100));

        // 显示网格 draws the dashed grid over the page
        AbstractButton grid = find(app, "显示网格");
        // Painted before the grid is switched on, as the baseline for the pixel comparison.
        BufferedImage off = paint(view);
        edt(() -> grid.doClick());
        try {
            assertTrue(app.isGridOn());
            BufferedImage on = paint(view);
            // Scans 100 pixel rows of the column 48 pixels right of the page margin; more than 10
            // changed pixels there count as a drawn grid line.
            int x = PageLayoutView.PAGE_MARGIN + 48, changed = 0;
            for (int y = PageLayoutView.PAGE_MARGIN + 300; y < PageLayoutView.PAGE_MARGIN + 400; y++)
                if (on.getRGB(x, y) != off.getRGB(x, y))
                    changed++;
            assertTrue("grid line at x=48", changed > 10);
        } finally {
            // The second click switches the grid off again even when an assertion failed, because
            // the window is shared with the other tests.
            edt(() -> grid.doClick());
        }
    }

    @Test
    public void headingParagraphShowsInOutline() throws Exception {
        edt(() -> app.createInitialDocument());
        PageLayoutView view = app.getCurrentView();
        // The tab pane that encloses the outline panel is looked up from the panel itself and
        // switched to its 大纲 tab.
        OutlinePanel outline = (OutlinePanel) DesignerSupport.find(app, OutlinePanel.class).get(0);
        JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, outline);
        edt(() -> tabs.setSelectedIndex(tabs.indexOfTab("大纲")));
        // The newline splits the text into two paragraphs and leaves the caret in the second,
        // "Chapter One", which the 标题 combo then turns into a heading.
        edt(() -> type(view, "Intro\nChapter One"));
        JComboBox heading = (JComboBox) find(app.topBarHandler, "标题", JComboBox.class);
        edt(() -> heading.setSelectedIndex(1));
        TreeNode root = (TreeNode) outline.tree.getModel().getRoot();
        // Only the heading paragraph appears under the root; the plain "Intro" paragraph does not.
        assertEquals(1, root.getChildCount());
        assertEquals("Chapter One", root.getChildAt(0).toString());
        // selecting the heading in the outline puts the caret on its paragraph
        edt(() -> outline.tree.setSelectionRow(1));
        assertEquals(1, view.floatingItems.indexOf(view.getCurrentRow().block));
        // and after an edit, whose undo snapshot rebuilds the document's paragraphs
        edt(() -> { outline.tree.clearSelection(); type(view, "s"); });
        // Waits past one second, so the edit's undo snapshot has been taken before the outline is
        // used again.
        Thread.sleep(1100);
        edt(() -> outline.tree.setSelectionRow(1));
        assertEquals(1, view.floatingItems.indexOf(view.getCurrentRow().block));
    }

    /**
     * A 表格 document saved while a cell is still being edited keeps the cell's text; the undo
     * snapshot taken in between leaves the cell's editor open.
     */
    @Test
    public void gridCellBeingEditedIsSaved() throws Exception {
        GridView grid = openGridTemplate().grid;
        // the first key opens the caret cell's editor, which takes the next ones
        edt(() -> type(grid, "A"));
        // The pause falls between the key that opened the editor and the keys typed into it, so an
        // undo snapshot is taken while the editor is open.
        Thread.sleep(1100);
        edt(() -> type(app.getFocusedItem(), "bc"));
        // The editor must still be open at save time, which is the case under test.
        assertNotNull(grid.getEditor());
        File f = File.createTempFile("grid", ".xdoc");
        f.deleteOnExit();
        edt(() -> { app.getCurrentView().getDefaultDocument().path = f.getPath(); app.saveDocument(false); });
        // The save must carry the editor's text: "A" from the first key plus "bc" typed into the
        // editor.
        assertEquals("Abc", TextExtractor.extractText(cellAt(findSheet(DocXml.load(f.getPath())), 0, 0)).trim());
    }

    /** The 表格 view's 插入列 button adds a column and keeps every row. */
    @Test
    public void gridInsertColumnButtonAddsAColumn() throws Exception {
        Sheet sheet = openGridTemplate().model.getSheet();
        // The counts are read from the live sheet model, and the asserts below read the same Sheet
        // object, so the button must change it in place.
        int rows = sheet.getRowHeights().length, cols = sheet.getColumnWidths().length;
        edt(() -> find(app.getCurrentView().toolBar, "插入列").doClick());
        assertEquals(rows, sheet.getRowHeights().length);
        assertEquals(cols + 1, sheet.getColumnWidths().length);
    }

    // ---- helpers ----

    /** A new document from the 表格 template; its sheet's window. */
    private static DocumentWindow openGridTemplate() throws Exception {
        MenuButton templates = (MenuButton) find(app, "由模板创建");
        edt(() -> {
            // Clicks the popup item whose text is 表格; doClick(0) skips the pause for which doClick
            // normally holds the button pressed.
            for (Component c : templates.getPopupMenu().getComponents())
                if (c instanceof JMenuItem && "表格".equals(((JMenuItem) c).getText()))
                    ((JMenuItem) c).doClick(0);
        });
        // The first DocumentWindow inside the current view's scroll pane is taken as the
        // template's sheet window.
        return (DocumentWindow) DesignerSupport.find(app.getCurrentView().getScrollPane(), DocumentWindow.class).get(0);
    }

    private static DocCanvas awaitFocus(Class type) throws Exception {
        // Polls at most 40 times, 50 ms apart (about 2 s); after that it returns whatever item has
        // the focus, so a wrong type shows up as a failed cast or assertion in the caller.
        for (int i = 0; i < 40 && !type.isInstance(app.getFocusedItem()); i++)
            Thread.sleep(50);
        return app.getFocusedItem();
    }

    private static java.awt.Point center(TableCanvas t, int row, int col) {
        Rectangle r = t.getCellBounds(row, col);
        // The middle of the cell's bounds, offset on both axes by app.getPageHeightPx(), the same
        // offset darkPixels adds, so clicks and pixel reads land on the same cell.
        return new java.awt.Point(r.x + app.getPageHeightPx() + r.width / 2,
                r.y + app.getPageHeightPx() + r.height / 2);
    }

    private static void mouse(Component c, int id, int x, int y, int clicks) {
        // Only a drag carries BUTTON1_DOWN_MASK; moved, pressed, released and clicked events get
        // no modifiers, and every event names BUTTON1.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, clicks,
                false, MouseEvent.BUTTON1));
    }

    private static void click(Component c, int x, int y) {
        // A move, press, release and click in that order, as a real single click produces, so
        // listeners on any of these events see the full sequence.
        mouse(c, MouseEvent.MOUSE_MOVED, x, y, 0);
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y, 1);
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 1);
        mouse(c, MouseEvent.MOUSE_CLICKED, x, y, 1);
    }

    private static void click(Component c, java.awt.Point p) {
        click(c, p.x, p.y);
    }

    private static void drag(Component c, java.awt.Point from, java.awt.Point to) {
        // No MOUSE_CLICKED is sent at the end; the press, one drag to the target and the release
        // form a selection drag rather than a click.
        mouse(c, MouseEvent.MOUSE_MOVED, from.x, from.y, 0);
        mouse(c, MouseEvent.MOUSE_PRESSED, from.x, from.y, 1);
        mouse(c, MouseEvent.MOUSE_DRAGGED, to.x, to.y, 0);
        mouse(c, MouseEvent.MOUSE_RELEASED, to.x, to.y, 1);
    }

    private static void type(Component c, String s) {
        // Only KEY_TYPED events are sent, one per character, with a newline sent as a typed
        // character too; their key code must be VK_UNDEFINED, which KeyEvent requires for typed
        // events.
        for (char ch : s.toCharArray())
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_UNDEFINED, ch));
    }

    private static BufferedImage paint(JComponent c) throws Exception {
        // The image takes the component's current size, which must be positive or BufferedImage
        // throws.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> {
            Graphics2D g = img.createGraphics();
            // Filled white first, so anything the component leaves unpainted reads as white rather
            // than black.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            c.paint(g);
            g.dispose();
        });
        return img;
    }

    private static int darkPixels(TableCanvas c, int row, int col) throws Exception {
        Rectangle r = c.getCellBounds(row, col);
        r.translate(app.getPageHeightPx(), app.getPageHeightPx());
        BufferedImage img = paint(c);
        int n = 0;
        // Skips the one-pixel edge on each side so cell borders are not counted; a pixel is dark
        // when its blue byte is below 100, so black text (0) counts and white (255) does not.
        for (int x = r.x + 1; x < r.x + r.width - 1; x++)
            for (int y = r.y + 1; y < r.y + r.height - 1; y++)
                if ((img.getRGB(x, y) & 0xff) < 100)
                    n++;
        return n;
    }

    private static AbstractButton find(Container c, String tip) {
        return (AbstractButton) find(c, tip, AbstractButton.class);
    }

    private static Component find(Container c, String tip, Class type) {
        // Returns the first component of the given type whose tooltip equals tip exactly; with no
        // match the test fails with the tooltip in the message.
        for (Object o : DesignerSupport.find(c, type))
            if (tip.equals(((JComponent) o).getToolTipText()))
                return (Component) o;
        throw new AssertionError("no " + tip);
    }

    private static Sheet findSheet(ContainerNode node) {
        // Depth-first search in child order, descending into nested ContainerNode children; it
        // returns the first Sheet met, or null when no child holds one.
        for (int i = 0; i < node.children.size(); i++) {
            Object o = node.children.get(i);
            if (o instanceof Sheet)
                return (Sheet) o;
            if (o instanceof ContainerNode && findSheet((ContainerNode) o) != null)
                return findSheet((ContainerNode) o);
        }
        return null;
    }

    private static Sheet findSheet(DocData doc) {
        // The sections are searched in order, and the first section holding a sheet decides the
        // result.
        for (int i = 0; i < doc.sections.size(); i++) {
            Sheet s = findSheet((ContainerNode) doc.sections.get(i));
            if (s != null)
                return s;
        }
        return null;
    }

    private static Cell cellAt(Sheet sheet, int row, int col) {
        // Every child of the sheet is cast to Cell and matched by gridRow and gridCol; a position
        // with no cell fails the test.
        for (int i = 0; i < sheet.children.size(); i++) {
            Cell c = (Cell) sheet.children.get(i);
            if (c.gridRow == row && c.gridCol == col)
                return c;
        }
        throw new AssertionError("no cell " + row + "," + col);
    }
}
