/*
 * Drives the designer's tools through its menus, toolbars, dialogs, library panels and mouse
 * events, in one designer window started once and shared by all tests through DesignerSupport's
 * builder, frame and home. Before the designer starts, the image and shape libraries are pointed
 * at files in the temporary home, and a PostScript stream service is registered as the default
 * print service, so printing writes to a file. Each test builds a document, acts on it, then
 * checks the saved XML, the live components or painted pixels. Modal windows are opened through
 * later and then found by polling the showing windows.
 */
package com.app.doc;

import static com.app.doc.DesignerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hg.util.Reflect;

/**
 * The designer's tools, driven as the menus, toolbars, dialogs and mouse drive them: find and
 * replace, page setup with the run view and printing to a PostScript print service, the component,
 * style, image and shape libraries, the format painter, image filters and loading a jar.
 */
public class DesignerToolsTest {

    /**
     * The file the PostScript print service writes into; pageSetupPreviewAndPrint polls it for the
     * finished job.
     */
    private static File printed;

    @BeforeClass
    public static void start() throws Exception {
        tempHome("designer-tools");
        // the image and shape libraries default to a file in the working folder
        ImageLibraryPanel.defaultFileName = new File(home, "img.xdoc").getPath();
        ShapeLibrary.defaultFileName = new File(home, "shape.xdoc").getPath();
        // no printer here: a PostScript stream service is the default print service
        printed = new File(home, "printed.ps");
        // The first stream factory that turns Printable jobs into application/postscript, writing
        // into printed; if no such factory exists, indexing [0] throws here.
        final StreamPrintService ps = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0]
                .getPrintService(new FileOutputStream(printed));
        // The lookup reports this single stream service for every flavor and as the default;
        // lookup by name finds nothing, and there are no multi-document services.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService getPrintServiceByName(String name) {
                return null;
            }

            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
                return new PrintService[] { ps };
            }

            public PrintService[] getPrintServices() {
                return new PrintService[] { ps };
            }

            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }

            public PrintService getDefaultPrintService() {
                return ps;
            }
        });
        // The designer is started only once the print lookup and the library paths are in place.
        startDesigner();
        // the library panels on the left, as opening a library shows them
        onEdt(() -> {
            // A divider at 260 pixels gives the left panels enough width for the library lists
            // that the tests click into.
            builder.splitMain.setDividerLocation(260);
            frame.validate();
            return null;
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        disposeWindows();
    }

    /** 查找替换: replace all changes every match and counts them; a word that is not there says so. */
    @Test
    public void findAndReplaceEverywhere() throws Exception {
        action("new");
        type("hello world, hello moon");
        action("search");
        // getDataSourceHolder returns the find and replace dialog that the search action opened.
        FindReplaceDialog dialog = onEdt(() -> builder.getDataSourceHolder());
        onEdt(() -> {
            dialog.setValue("str", "hello");
            dialog.setValue("replace", "bye");
            return null;
        });
        // Both occurrences of "hello" are replaced, and the first component of the status bar
        // reports the count in its tooltip.
        click(button(dialog, "全部替换"));
        assertEquals("2个被替换", onEdt(() -> ((JComponent) builder.statusBar.getComponent(0)).getToolTipText()));
        assertEquals("bye world, bye moon", text(body(save("replaced"))));

        onEdt(() -> {
            dialog.setValue("str", "zebra");
            return null;
        });
        // A failed search opens a modal message, so the click goes through later, and closeMessage
        // then finds, closes and reads that message.
        later(() -> button(dialog, "查找").doClick(0));
        assertEquals("未找到", closeMessage());
        onEdt(() -> {
            dialog.setVisible(false);
            return null;
        });
    }

    /**
     * 页面设置 A5 with half-inch margins reaches the document, the run view lays it out in A5
     * pages, and 打印 sends those pages to the print service.
     */
    @Test
    public void pageSetupPreviewAndPrint() throws Exception {
        StringBuilder xml = new StringBuilder("<xdoc><body>");
        // Seventy one-line paragraphs, enough that A5 pages with half-inch margins need at least
        // two pages in the run view.
        for (int i = 1; i <= 70; i++)
            xml.append("<para><span>line ").append(i).append("</span></para>");
        File f = new File(home, "long.xdoc");
        Files.write(f.toPath(), xml.append("</body></xdoc>").toString().getBytes(StandardCharsets.UTF_8));
        onEdt(() -> {
            builder.openPath(f.getPath(), "");
            return null;
        });

        later(() -> menu("页面设置"));
        WindowHelper setup = (WindowHelper) waitWindow(w -> w instanceof WindowHelper);
        onEdt(() -> {
            // The first combo box in the setup window is the paper list; every item starting with
            // A5 gets selected in turn, so the last such item wins.
            JComboBox paper = (JComboBox) find(setup, JComboBox.class).get(0);
            for (int i = 0; i < paper.getItemCount(); i++)
                if (paper.getItemAt(i).toString().startsWith("A5"))
                    paper.setSelectedIndex(i);
            button(setup, "0.5英寸").doClick(0);
            button(setup, "确定").doClick(0);
            return null;
        });
        // The layout is read from the document that syncDocument returns; in these units the
        // half-inch margins come out as 48.
        PageLayout page = onEdt(() -> builder.getCurrentView().syncDocument().getPageLayout());
        assertEquals(559, page.width);
        assertEquals(793, page.height);
        assertEquals(48, page.getLeftMargin());
        assertEquals(48, page.getTopMargin());

        click((AbstractButton) named(builder, JToggleButton.class, "运行(R)"));
        SheetPanel sheet = (SheetPanel) find(builder, SheetPanel.class).get(0);
        // The run view's page count is kept, so the printout can be checked to have the same
        // number of pages.
        int pages = onEdt(() -> sheet.getViewer().getPageCount());
        assertTrue("pages in the run view: " + pages, pages >= 2);
        assertEquals(559, (int) onEdt(() -> sheet.getDocument().getPageLayout().width));

        later(() -> menu("打印"));
        // The print dialog is found by its class name ending in ServiceDialog; its default button
        // starts the job.
        JDialog printDialog = (JDialog) waitWindow(w -> w.getClass().getName().endsWith("ServiceDialog"));
        onEdt(() -> {
            printDialog.getRootPane().getDefaultButton().doClick(0);
            return null;
        });
        String ps = "";
        // Polls up to 100 times, 100 ms apart (about 10 s), until the PostScript trailer %%EOF is
        // in the file; ISO-8859-1 maps each byte to exactly one char.
        for (int i = 0; i < 100 && !ps.contains("%%EOF"); i++) {
            Thread.sleep(100);
            ps = new String(Files.readAllBytes(printed.toPath()), StandardCharsets.ISO_8859_1);
        }
        // Each page starts with a %%Page: comment, so splitting on it gives one piece more than
        // the page count; 3 pages give 4 pieces.
        assertEquals(pages, ps.split("%%Page: ").length - 1);
        // ISO A5 in points
        assertTrue(ps, ps.contains("/PageSize [419.5"));
        assertTrue(ps.contains("<6c696e652031>")); // "line 1"
        // Back to the design view, because the window is shared with the tests that follow.
        click((AbstractButton) named(builder, JToggleButton.class, "设计(D)"));
    }

    /** F5 refreshes the current document, as a page setup does: it is marked changed. */
    @Test
    public void f5RefreshesTheDocument() throws Exception {
        action("new");
        assertFalse(onEdt(() -> builder.getCurrentView().getHasHeader()));
        // processKeyBindings runs F5 through the key bindings of the view and its ancestors, as a
        // real key press would.
        onEdt(() -> SwingUtilities.processKeyBindings(new KeyEvent(builder.getCurrentView(), KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED)));
        // After the refresh the view reports a header, which the new document did not have.
        assertTrue("F5 did not refresh", onEdt(() -> builder.getCurrentView().getHasHeader()));
    }

    /** 组件库: a selection added to the library goes into another document at the caret. */
    @Test
    public void componentLibrary() throws Exception {
        File f = new File(home, "boxed.xdoc");
        // A span followed by a yellow 120 x 40 rect named r1, which holds its own paragraph with
        // "boxed".
        Files.write(f.toPath(), ("<xdoc><body><para><span>lead </span><rect name='r1' width='120' height='40' "
                + "fillColor='#ffff00'><para><span>boxed</span></para></rect></para></body></xdoc>")
                .getBytes(StandardCharsets.UTF_8));
        onEdt(() -> {
            builder.openPath(f.getPath(), "");
            libTabs().setSelectedIndex(0);
            return null;
        });
        // selectAll makes the whole paragraph, text and box together, the selection that 添加
        // stores.
        action("selectAll");
        LibraryPanel lib = builder.componentLib;
        clearSelection(lib);
        click(tool(lib, "添加"));
        // Read from the file at ComponentLib.defaultPath right after the add; the file must hold
        // both the text and the box's content.
        String saved = new String(Files.readAllBytes(new File(ComponentLib.defaultPath).toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("boxed") && saved.contains("lead"));
        // the box alone, focused as a click in it focuses it: its thumbnail shows it
        onEdt(() -> {
            // With only the box focused, the second 添加 stores the box alone as the last library
            // entry.
            builder.setFocusedItem(builder.getCurrentView().findItemByName("r1"));
            return null;
        });
        clearSelection(lib);
        click(tool(lib, "添加"));
        BufferedImage thumb = onEdt(() -> lib.renderThumbnail(lib.items.size() - 1));
        boolean yellow = false;
        // Scans the middle row of the thumbnail for an exactly yellow pixel, which is the box's
        // fill.
        for (int x = 0; x < thumb.getWidth(); x++)
            yellow |= thumb.getRGB(x, thumb.getHeight() / 2) == Color.YELLOW.getRGB();
        assertTrue("the thumbnail shows the box", yellow);
        onEdt(() -> {
            // The focus goes back to the page before the next document is created.
            builder.setFocusedItem(builder.getCurrentView());
            return null;
        });

        action("new");
        type("before ");
        // fromEnd 2 is the first of the two entries just added, the whole selection, so "lead" and
        // the box are inserted after "before ".
        doubleClick(lib, 2);
        Element para = body(save("component")).element("para");
        assertTrue(text(para), text(para).startsWith("before lead"));
        Element rect = para.element("rect");
        assertEquals("#ffff00", rect.attributeValue("fillColor"));
        assertEquals("120", rect.attributeValue("width"));
        assertEquals("boxed", text(rect));
    }

    /**
     * 样式库 and 格式刷: a styled sample from the style library goes into the document and the
     * painter copies its format onto other text.
     */
    @Test
    public void styleFromLibraryWithPainter() throws Exception {
        File f = new File(home, "style.xdoc");
        Files.write(f.toPath(), "<xdoc><body><para><span bold='true' color='#ff0000'>Styled</span></para></body></xdoc>"
                .getBytes(StandardCharsets.UTF_8));
        onEdt(() -> {
            builder.openPath(f.getPath(), "");
            // Tab 1 of the library tabs holds the style library.
            libTabs().setSelectedIndex(1);
            return null;
        });
        action("selectAll");
        StyleLib styles = builder.styleLib;
        clearSelection(styles);
        click(tool(styles, "添加"));

        action("new");
        type("plain ");
        // fromEnd 1 is the entry just added, which inserts "Styled" with its bold red format after
        // "plain ".
        doubleClick(styles, 1);
        // the caret inside "Styled" picks up its format
        key(KeyEvent.VK_HOME, 0);
        // Eight steps from Home put the caret after "plain St", inside the styled word, where the
        // painter picks up its format.
        for (int i = 0; i < 8; i++)
            key(KeyEvent.VK_RIGHT, 0);
        click(builder.selectTool.brushButton);
        key(KeyEvent.VK_HOME, 0);
        // Five shift-steps from Home select "plain", the text the painter is applied to.
        for (int i = 0; i < 5; i++)
            key(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
        // the mouse release that ends a selection paints it
        onEdt(() -> {
            builder.selectTool.applyStyle();
            return null;
        });
        // The second click on the brush button turns the painter off again.
        click(builder.selectTool.brushButton);
        Element para = body(save("painted")).element("para");
        assertEquals("plain Styled", text(para));
        for (Object o : para.elements("span")) {
            Element span = (Element) o;
            // Spaces and empty spans are skipped; every other span, "plain" included, must be bold
            // and red.
            if (span.getText().length() > 0 && !span.getText().equals(" ")) {
                assertEquals(span.getText(), "true", span.attributeValue("bold"));
                assertEquals(span.getText(), "#ff0000", span.attributeValue("color"));
            }
        }
    }

    /** 图片 from the image library (a dropped file) and 图形 from the shape library, drawn with the mouse. */
    @Test
    public void imageAndShapeFromLibraries() throws Exception {
        File png = new File(home, "pic.png");
        ImageIO.write(picture(), "png", png);
        action("new");
        ImageLib images = onEdt(() -> builder.getImageLib());
        JList imageList = (JList) find(images.imageLibrary, JList.class).get(0);
        // importData with a file list is what a drop onto the list does; the picture becomes the
        // last entry of the list.
        assertTrue(onEdt(() -> imageList.getTransferHandler().importData(imageList, files(png))));

        // draw(16) drags out an element, and the ImageLib window it opens is waited for next.
        draw(16);
        ImageLib shown = (ImageLib) waitWindow(w -> w instanceof ImageLib);
        onEdt(() -> {
            imageList.setSelectedIndex(imageList.getModel().getSize() - 1);
            button(shown, "确定").doClick(0);
            return null;
        });
        // waitIdle makes an empty onEdt call between the two drawings.
        waitIdle();
        draw(5);
        ShapeLib shapes = (ShapeLib) waitWindow(w -> w instanceof ShapeLib);
        onEdt(() -> {
            JList builtIn = (JList) find(shapes, JList.class).get(0);
            builtIn.setSelectedIndex(1);
            button(shapes, "确定").doClick(0);
            return null;
        });
        waitIdle();
        Element body = body(save("drawn"));
        // Searched anywhere under body, because the drawn elements may sit inside a paragraph.
        Element img = (Element) body.selectSingleNode(".//img");
        assertNotNull(img);
        // The picture is stored in the document as a PNG data URI rather than as a reference to
        // the file.
        assertTrue(img.attributeValue("src").startsWith("data:image/png;base64,"));
        // The saved height is the picture's 40 pixels, not the 80 pixels of the dragged rectangle
        // (150 to 230).
        assertEquals("40", img.attributeValue("height"));
        Element path = (Element) body.selectSingleNode(".//path");
        // The second built-in shape saves as a diamond whose corners sit at the middles of a 100 x
        // 100 square's sides.
        assertEquals("M 50.0 0.0 L 100.0 50.0 L 50.0 100.0 L 0.0 50.0 Z", path.attributeValue("path"));
    }

    /** 滤镜: two filters chosen one after the other in the filter dialog change how the image is drawn. */
    @Test
    public void twoImageFilters() throws Exception {
        File png = new File(home, "filtered.png");
        ImageIO.write(picture(), "png", png);
        File f = new File(home, "filtered.xdoc");
        // The image is embedded as a data URI, so the document needs no file beside it.
        Files.write(f.toPath(), ("<xdoc><body><para><img name='im' width='60' height='40' src='"
                + GraphicsUtil.embedFileAsDataUri(png.getPath()) + "'/></para></body></xdoc>")
                .getBytes(StandardCharsets.UTF_8));
        onEdt(() -> {
            builder.openPath(f.getPath(), "");
            ResizableElement im = builder.getCurrentView().findItemByName("im");
            // The image is marked selected while the page itself keeps the focus, which is the
            // state the filter dialog is driven in here.
            im.selected = true;
            builder.setFocusedItem(builder.getCurrentView());
            return null;
        });
        ResizableElement im = onEdt(() -> builder.getCurrentView().findItemByName("im"));
        FilterDialog filters = onEdt(() -> new FilterDialog(builder));
        JList list = (JList) find(filters, JList.class).get(0);

        // Choosing a list entry applies that filter to the selected image straight away, as the
        // check on im.model.filter shows.
        choose(list, "bin");
        assertEquals("bin", im.model.filter);
        int left = pixel(im, 5, 20);
        // At (5,20), inside the blue bar, the bin filter leaves only pure white or pure black.
        assertTrue(Integer.toHexString(left), left == 0xffffffff || left == 0xff000000);

        // The second choice replaces the first, so the model holds only "fliph".
        choose(list, "fliph");
        assertEquals("fliph", im.model.filter);
        // Flipped horizontally, the blue bar (x 0 to 14) moves to x 45 to 59, so x=55 is blue and
        // x=5 white; getting pure blue back also shows that bin no longer applies.
        assertEquals(Color.BLUE.getRGB(), pixel(im, 55, 20));
        assertEquals(Color.WHITE.getRGB(), pixel(im, 5, 20));
        onEdt(() -> {
            filters.dispose();
            return null;
        });
    }

    /** 等宽 on two shapes selected while the page itself has the focus: both take the first one's width */
    @Test
    public void matchWidthWithThePageFocused() throws Exception {
        File f = new File(home, "match.xdoc");
        Files.write(f.toPath(), ("<xdoc><body><rect name='a' x='10' y='10' width='50' height='20'/>"
                + "<rect name='b' x='10' y='60' width='90' height='20'/></body></xdoc>").getBytes(StandardCharsets.UTF_8));
        int[] widths = onEdt(() -> {
            builder.openPath(f.getPath(), "");
            DocCanvas view = builder.getCurrentView();
            view.findItemByName("a").selected = true;
            view.findItemByName("b").selected = true;
            builder.setFocusedItem(view);
            // distributeHorizontal(false) is the call under test; both selected shapes must end up
            // with the same width.
            view.distributeHorizontal(false);
            return new int[] {view.findItemByName("a").getWidth(), view.findItemByName("b").getWidth()};
        });
        assertEquals(widths[0], widths[1]);
    }

    /** the function list shown a second time holds one list */
    @Test
    public void completionPopupShownTwiceHoldsOneList() throws Exception {
        int lists = onEdt(() -> {
            // Shown twice on the same popup; its component count must stay at one list rather than
            // grow with each show.
            CompletionPopup popup = new CompletionPopup(builder);
            popup.show(builder.getCurrentView(), "#", 0, 0);
            popup.show(builder.getCurrentView(), "#", 0, 0);
            popup.setVisible(false);
            return popup.getComponentCount();
        });
        assertEquals(1, lists);
    }

    /** 倾斜 by 30 degrees moves the bottom row of a 100x20 image right by about 10 pixels, once */
    @Test
    public void shearFilterShearsOnce() throws Exception {
        BufferedImage src = new BufferedImage(100, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = src.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 100, 20);
        g.dispose();
        // In the bottom row, y=19, x=5 must be transparent (alpha, read unsigned via >>> 24, is 0)
        // and x=15 still red, so the row's left edge has moved right by more than 5 and at most 15
        // pixels.
        BufferedImage out = ImageFilters2.applyFilter(src, "shear", "30");
        assertEquals(0, out.getRGB(5, 19) >>> 24);
        assertEquals(Color.RED.getRGB(), out.getRGB(15, 19));
    }

    /**
     * 加载Java程序库: a jar built here is loaded, the designer says so and its class answers; a text
     * file named like a jar shows why it is not loaded.
     */
    @Test
    public void loadJarLibrary() throws Exception {
        File src = new File(home, "jarsrc/x4ext/Hello.java");
        src.getParentFile().mkdirs();
        // A one-class source in package x4ext, compiled in place; run returns 0 when the
        // compilation succeeds.
        Files.write(src.toPath(), "package x4ext; public class Hello { public static String message() { return \"hello from the jar\"; } }"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
        File jar = new File(home, "x4ext.jar");
        // The jar holds only the compiled class under its package path, with no manifest.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("x4ext/Hello.class"));
            out.write(Files.readAllBytes(new File(src.getParentFile(), "Hello.class").toPath()));
        }

        later(() -> menu("加载Java程序库"));
        choose(jar);
        assertEquals("加载完成", closeMessage());
        // Reflect.loadClass finds the class after the load, and calling message shows that the
        // jar's own code runs.
        assertEquals("hello from the jar", Reflect.loadClass("x4ext.Hello").getMethod("message").invoke(null));

        File junk = new File(home, "notalib.jar");
        Files.write(junk.toPath(), "this is not a library".getBytes(StandardCharsets.UTF_8));
        later(() -> menu("加载Java程序库"));
        choose(junk);
        // The invalid file produces two messages in turn: first the reason it is not a jar or zip
        // file, then 加载完成.
        assertEquals("程序库" + junk.getPath() + "不是jar或zip文件", closeMessage());
        assertEquals("加载完成", closeMessage());
    }

    /** A file that is not a library, imported into the component library, shows why. */
    @Test
    public void importNotALibrary() throws Exception {
        File junk = new File(home, "junk.xdoc");
        Files.write(junk.toPath(), "this is not a library".getBytes(StandardCharsets.UTF_8));
        onEdt(() -> {
            libTabs().setSelectedIndex(0);
            return null;
        });
        // The item count before the import; a rejected file must leave it unchanged.
        int before = onEdt(() -> builder.componentLib.items.size());
        later(() -> tool(builder.componentLib, "导入").doClick(0));
        choose(junk);
        assertTrue(closeMessage().startsWith("xdoc文档格式错误"));
        assertEquals(before, (int) onEdt(() -> builder.componentLib.items.size()));
    }

    // ---- driving the window

    /** A 60x40 picture: a blue bar on the left, a red disc on white. */
    private static BufferedImage picture() {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 40);
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 15, 40);
        g.setColor(Color.RED);
        g.fillOval(20, 5, 30, 30);
        g.dispose();
        return image;
    }

    /** The element as it paints itself in the page, read at x,y of its picture. */
    private static int pixel(ResizableElement item, int x, int y) throws Exception {
        return onEdt(() -> {
            BufferedImage image = new BufferedImage(item.getWidth(), item.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // The selection flag is cleared while painting, so selection marks do not cover the
            // picture, and restored afterwards.
            boolean selected = item.selected;
            item.selected = false;
            item.paint(g);
            item.selected = selected;
            g.dispose();
            // The element paints its picture offset by the item margin, so picture coordinates x,y
            // are read at m + x, m + y.
            int m = builder.getItemMargin();
            return image.getRGB(m + x, m + y);
        });
    }

    private static void choose(JList list, String key) throws Exception {
        onEdt(() -> {
            // Selects every entry whose ComboItem key matches, so the last match stays selected;
            // with no match the selection is left as it was.
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (key.equals(((com.sollatec.swing.ComboItem) list.getModel().getElementAt(i)).key))
                    list.setSelectedIndex(i);
            return null;
        });
    }

    /** Picks the element type in the palette and drags a rectangle in the page. */
    private static void draw(int type) throws Exception {
        onEdt(() -> {
            builder.designTabs.showSelection(type, false);
            return null;
        });
        // Runs through later: it presses at (150,150), drags through (200,180) to (250,230) and
        // releases there, a 100 x 80 rectangle.
        later(() -> {
            PageLayoutView v = builder.getCurrentView();
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 150, 150, 1, false, MouseEvent.BUTTON1));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 200, 180, 0, false, MouseEvent.BUTTON1));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 250, 230, 0, false, MouseEvent.BUTTON1));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, 0, 0, 250, 230, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** With no entry selected, 添加 appends. */
    private static void clearSelection(LibraryPanel lib) throws Exception {
        onEdt(() -> {
            ((JList) find(lib, JList.class).get(0)).clearSelection();
            return null;
        });
    }

    /** A double click on an entry of a library's list, counted from the end (1: the last). */
    private static void doubleClick(LibraryPanel lib, int fromEnd) throws Exception {
        onEdt(() -> {
            JList list = (JList) find(lib, JList.class).get(0);
            list.setSelectedIndex(list.getModel().getSize() - fromEnd);
            // Only a MOUSE_CLICKED event with a click count of 2 is sent, after the entry has been
            // selected; no press or release precedes it.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    private static Transferable files(File f) {
        // Offers only the Java file list flavor and returns a one-element list holding f,
        // whichever flavor is asked for.
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Collections.singletonList(f);
            }
        };
    }

    /** The tabs of the component library, the style library and the data wizard. */
    private static JTabbedPane libTabs() {
        // The tab pane whose first tab is titled 组件库; the tests use its tab 0 for the component
        // library and tab 1 for the style library.
        for (Component c : find(builder, JTabbedPane.class))
            if ("组件库".equals(((JTabbedPane) c).getTitleAt(0)))
                return (JTabbedPane) c;
        throw new AssertionError("no library tabs");
    }

    /** The open file dialog that is showing picks f. */
    private static void choose(File f) throws Exception {
        // Waits for a showing dialog that contains a JFileChooser.
        Window w = waitWindow(x -> x instanceof JDialog && !find(x, JFileChooser.class).isEmpty());
        onEdt(() -> {
            JFileChooser chooser = (JFileChooser) find(w, JFileChooser.class).get(0);
            // A chooser in multi-selection mode gets f as a one-file array.
            if (chooser.isMultiSelectionEnabled())
                chooser.setSelectedFiles(new File[] { f });
            else
                chooser.setSelectedFile(f);
            // approveSelection acts as the chooser's approve button, closing the dialog with f
            // chosen.
            chooser.approveSelection();
            return null;
        });
    }

    /** Waits for a message box, closes it and returns its text. */
    private static String closeMessage() throws Exception {
        Window w = waitWindow(x -> x instanceof JDialog && !find(x, JOptionPane.class).isEmpty());
        return onEdt(() -> {
            JOptionPane pane = (JOptionPane) find(w, JOptionPane.class).get(0);
            // Setting the value to OK_OPTION closes the dialog that JOptionPane built around the
            // pane; the message, which need not be a String, is turned into one.
            pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
            return String.valueOf(pane.getMessage());
        });
    }

    private static Window waitWindow(Predicate<Window> p) throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 s); only showing windows are tested, and
        // the first match in Window.getWindows wins.
        for (int i = 0; i < 100; i++) {
            Window found = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && p.test(w))
                        return w;
                return null;
            });
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    private static void waitIdle() throws Exception {
        onEdt(() -> null);
    }

    /** Runs an action of the designer's key bindings; called on the event thread it returns when the action does. */
    private static void action(String name) {
        // A name that is not in the action map gives a null Action and a NullPointerException.
        Runnable r = () -> ((Action) builder.getActionMap().get(name)).actionPerformed(new ActionEvent(builder, 0, name));
        try {
            // On the event thread the action runs directly, because invokeAndWait cannot be called
            // from that thread; checked exceptions are rethrown unchecked.
            if (SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JButton button(Container c, String text) {
        return (JButton) named(c, JButton.class, text);
    }

    /** A library's toolbar button by its tooltip. */
    private static AbstractButton tool(LibraryPanel lib, String tip) {
        for (Component c : find(lib.toolBar, AbstractButton.class))
            if (tip.equals(((AbstractButton) c).getToolTipText()))
                return (AbstractButton) c;
        throw new AssertionError("no tool " + tip);
    }

    /** The first button of class k with that text. */
    private static Component named(Container c, Class<?> k, String text) {
        // Every candidate is cast to AbstractButton, so k must be a button class; the first one
        // with matching text wins.
        for (Component x : find(c, k))
            if (text.equals(((AbstractButton) x).getText()))
                return x;
        throw new AssertionError("no " + k.getSimpleName() + " " + text);
    }
}
