package com.app.doc;

import static com.app.doc.DesignerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sollatec.swing.FormField;

/**
 * Elements of the designer's palette: a palette button, then a drag on the page inserts the
 * element; its view moves and resizes it under the mouse; the property panel edits it; checked in
 * the .xdoc the designer saves.
 */
public class DesignerElementTest {

    @BeforeClass
    public static void start() throws Exception {
        tempHome("designer-element");
        startDesigner();
    }

    @AfterClass
    public static void stop() throws Exception {
        disposeWindows();
    }

    /** A selection over two lines that begins right after an inline element deletes the text and keeps the element. */
    @Test
    public void deletingLinesThatBeginAfterAnElementKeepsIt() throws Exception {
        action("new");
        ResizableElement item = draw("方框");
        PageLayoutView view = onEdt(() -> builder.getCurrentView());
        // the lines "" and "next [rect]", then "last" below them
        type("\nnext");
        onEdt(() -> view.caret = view.new Position2(1, 2, 0));
        type("\nlast");
        onEdt(() -> {
            view.setSelectionRange(view.new Position2(1, 1, 1), view.new Position2(2, 0, 1));
            view.deleteSelectedText();
            return null;
        });
        assertTrue(onEdt(() -> view.embeddedItems.contains(item)));
        assertEquals("nextast", text(body(save("deleted"))));
    }

    /**
     * Each palette type drawn on the page becomes its element in the saved document, and the
     * property panel shows each its own fields (the conditional loop its condition).
     */
    @Test
    public void paletteInsertsEachType() throws Exception {
        action("new");
        String[][] types = { { "方框", "rect" }, { "椭圆", "ellipse" }, { "条件判断", "if" },
                { "计数循环", "for" }, { "条件循环", "while" }, { "列表循环", "list" }, { "分组表", "group" },
                { "交叉表", "cross" }, { "标记", "html" }, { "输入项:文本框", "input" }, { "字典", "dic" },
                { "分支", "switch" } };
        for (int i = 0; i < types.length; i++) {
            ResizableElement item = draw(types[i][0]);
            assertEquals(types[i][0], 0, (int) onEdt(() -> builder.getViewCount()));
            if (types[i][1].equals("while"))
                assertNotNull("the while loop's panel has its condition",
                        onEdt(() -> builder.propertyPanel.findField("condition")));
            assertTrue(types[i][0], item.isShowing());
        }
        List<String> tags = new ArrayList<>();
        for (Object o : body(save("types")).element("para").elements())
            tags.add(((Element) o).getName());
        for (int i = 0; i < types.length; i++)
            assertTrue(types[i][1] + " in " + tags, tags.contains(types[i][1]));
    }

    /**
     * A rectangle made floating moves with its move strip and grows with its corner handle; the
     * property panel sets its left edge and width; a negative width is not taken as it is and the
     * designer goes on.
     */
    @Test
    public void floatingElementMovesResizesAndTakesProperties() throws Exception {
        action("new");
        ResizableElement item = draw("方框");
        // a click on it selects it in the text, then the edit menu lets it float
        drag(item, new Point(item.getWidth() / 2, item.getHeight() / 2), 0, 0);
        menu("浮动/嵌入转换");
        assertTrue("floating", onEdt(() -> builder.getCurrentView().floatingItemsRoot.contains(item)));
        Element before = rect(save("before"));

        Rectangle b = onEdt(() -> item.getBounds());
        int up = builder.getPageHeightPx();
        // the move strip runs along the bottom, above the lower handles
        drag(item, new Point(b.width / 2, b.height - up * 3 + 1), 96, 48);
        Rectangle moved = onEdt(() -> item.getBounds());
        assertEquals(new Point(b.x + 96, b.y + 48), moved.getLocation());
        // the lower right handle
        drag(item, new Point(b.width - up, b.height - up), 48, 24);
        assertEquals(b.width + 48, (int) onEdt(() -> item.getWidth()));
        Element after = rect(save("moved"));
        assertEquals(num(before, "x") + 96, num(after, "x"));
        assertEquals(num(before, "y") + 48, num(after, "y"));
        assertEquals(num(before, "width") + 48, num(after, "width"));
        assertEquals(num(before, "height") + 24, num(after, "height"));

        onEdt(() -> {
            builder.setFocusedItemAndRefresh(item, true);
            return null;
        });
        assertEquals(String.valueOf(num(after, "x")), field("left").getText());
        enter("left", "30");
        enter("width", "200");
        Element edited = rect(save("edited"));
        assertEquals(30, num(edited, "x"));
        assertEquals(200, num(edited, "width"));

        enter("width", "-50");
        for (Window w : Window.getWindows())
            assertTrue("no dialog", !(w instanceof Dialog) || !w.isShowing());
        assertTrue(frame.isShowing());
        assertEquals(0, num(rect(save("negative")), "width"));
    }

    /**
     * A newly drawn element gives up its selection (its handles, and with them the drags of the
     * selection) when another element is clicked.
     */
    @Test
    public void clickOnAnotherElementClearsTheNewOne() throws Exception {
        action("new");
        ResizableElement rect = draw("方框");
        ResizableElement line = draw("线");
        assertFalse("the rectangle drawn before keeps its handles", rect.selected);
        drag(rect, new Point(rect.getWidth() / 2, rect.getHeight() / 2), 0, 0);
        assertTrue(rect.selected);
        assertFalse("the line keeps its handles", line.selected);
    }

    /**
     * A path typed into the property panel's path fields (an image's 路径, a rectangle's 填充图片)
     * and Enter reaches the element: saved, and the image draws the picture.
     */
    @Test
    public void typedPathsReachTheElement() throws Exception {
        File pic = new File(home, "pic.png");
        BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 20, 20);
        g.dispose();
        ImageIO.write(red, "png", pic);

        action("new");
        // 图片 opens the picture library; 取消 leaves an empty picture
        FutureTask<ResizableElement> drawing = new FutureTask<>(() -> draw("图片"));
        new Thread(drawing).start();
        for (int i = 0; i < 100 && !onEdt(() -> builder.getImageLib().isShowing()); i++)
            Thread.sleep(100);
        later(() -> builder.getImageLib().cancel());
        ResizableElement img = drawing.get(10, TimeUnit.SECONDS);
        drag(img, new Point(img.getWidth() / 2, img.getHeight() / 2), 0, 0);
        enterPath("src", pic.getPath());
        ResizableElement rect = draw("方框");
        enterPath("fillImg", pic.getPath());
        Element para = body(save("paths")).element("para");
        assertEquals(pic.getPath(), para.element("img").attributeValue("src"));
        assertEquals(pic.getPath(), para.element("rect").attributeValue("backImage"));
        assertTrue("the picture is drawn", redPixels(img) > 100);
        assertTrue("the fill picture is drawn", redPixels(rect) > 100);
    }

    /**
     * 文字图像 (textimg) from the 扩展元件 menu, its 文字 and 图像码 filled in, shows its glyphs on
     * the page and in the png XDocIO writes of the saved document.
     */
    @Test
    public void textImageFromMenuDraws() throws Exception {
        action("new");
        ResizableElement item = draw("扩展元件", "文字图像");
        onEdt(() -> {
            builder.setFocusedItemAndRefresh(item, true);
            return null;
        });
        enter("text", "Hi");
        onEdt(() -> {
            // typed into 图像码, then the focus moves on
            TextEditor img = (TextEditor) builder.propertyPanel.findField("img").component;
            img.setText("0000\n0000");
            for (java.awt.event.FocusListener l : img.textArea.getFocusListeners())
                l.focusLost(new java.awt.event.FocusEvent(img.textArea, java.awt.event.FocusEvent.FOCUS_LOST));
            item.selected = false;
            return null;
        });
        assertTrue("the page shows no glyphs", darkPixels(item) > 100);
        File png = new File(home, "textimg.png");
        com.hg.xdoc.XDocIO.write(com.hg.xdoc.XDocIO.read(save("textimg").getPath()), png);
        BufferedImage out = ImageIO.read(png);
        int dark = 0;
        for (int x = 0; x < out.getWidth(); x++)
            for (int y = 0; y < out.getHeight(); y++)
                if ((out.getRGB(x, y) & 0xff) < 128)
                    dark++;
        assertTrue("the png shows no glyphs", dark > 100);
    }

    private static ResizableElement draw(String tooltip) throws Exception {
        return draw(tooltip, null);
    }

    /** Draws the palette type, after choosing item (not null) in the menu its button opens. */
    private static ResizableElement draw(String tooltip, String item) throws Exception {
        AbstractButton button = onEdt(() -> paletteButton(tooltip));
        assertNotNull(tooltip, button);
        onEdt(() -> {
            if (button.getParent() instanceof javax.swing.JPopupMenu) // the palette's overflow menu, as opened
                ((javax.swing.JPopupMenu) button.getParent()).setInvoker(builder.designTabs);
            button.doClick(0);
            for (Component c : find(frame, javax.swing.JMenuItem.class))
                if (((javax.swing.JMenuItem) c).getText().equals(item))
                    ((javax.swing.JMenuItem) c).doClick(0);
            return null;
        });
        PageLayoutView view = onEdt(() -> builder.getCurrentView());
        List<Object> before = onEdt(() -> new ArrayList<Object>(view.embeddedItems));
        drag(view, new Point(300, 200), 150, 130);
        return onEdt(() -> {
            for (Object o : view.embeddedItems)
                if (!before.contains(o))
                    return (ResizableElement) o;
            throw new AssertionError(tooltip + " inserted nothing");
        });
    }

    /** A palette button, whether on the toolbar, in a collapsed group or in the overflow menu. */
    private static AbstractButton paletteButton(String tooltip) throws Exception {
        for (String name : new String[] { "buttons", "inputButtons" }) {
            java.lang.reflect.Field f = ElementPalette.class.getDeclaredField(name);
            f.setAccessible(true);
            for (AbstractButton b : (AbstractButton[]) f.get(builder.designTabs))
                if (b != null && tooltip.equals(b.getToolTipText()))
                    return b;
        }
        return null;
    }

    /** Press, drag and release with the left button, as the mouse does on c. */
    private static void drag(Component c, Point from, int dx, int dy) throws Exception {
        onEdt(() -> {
            long t = System.currentTimeMillis();
            int mask = InputEvent.BUTTON1_DOWN_MASK;
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mask, from.x, from.y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + 1, mask, from.x + dx / 2, from.y + dy / 2, 0, false, 0));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + 2, mask, from.x + dx, from.y + dy, 0, false, 0));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 3, 0, from.x + dx, from.y + dy, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Types a path into a path field of the property panel and presses Enter. */
    private static void enterPath(String name, String path) throws Exception {
        onEdt(() -> {
            FormField f = builder.propertyPanel.findField(name);
            assertNotNull(name, f);
            JTextField text = (JTextField) find(f.component, JTextField.class).get(0);
            text.setText(path);
            text.postActionEvent();
            return null;
        });
    }

    private static int redPixels(ResizableElement item) throws Exception {
        return pixels(item, Color.RED.getRGB(), 0xffffff);
    }

    /** The item's pixels painted in a dark colour. */
    private static int darkPixels(ResizableElement item) throws Exception {
        return pixels(item, 0, 0x808080);
    }

    /** The item's pixels whose colour, masked, is rgb. */
    private static int pixels(ResizableElement item, int rgb, int mask) throws Exception {
        BufferedImage img = new BufferedImage(item.getWidth(), item.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            item.paint(g);
            g.dispose();
            return null;
        });
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) & mask) == (rgb & mask))
                    n++;
        return n;
    }

    private static JTextField field(String name) throws Exception {
        return onEdt(() -> {
            FormField f = builder.propertyPanel.findField(name);
            assertNotNull(name, f);
            return (JTextField) f.component;
        });
    }

    /** Types a value into a property field and presses Enter. */
    private static void enter(String name, String value) throws Exception {
        JTextField f = field(name);
        onEdt(() -> {
            f.setText(value);
            f.postActionEvent();
            return null;
        });
    }

    private static void menu(String text) throws Exception {
        onEdt(() -> {
            DesignerSupport.menu(text);
            return null;
        });
    }

    /** The floating rectangle, a direct child of the body. */
    private static Element rect(File f) throws Exception {
        Element e = body(f).element("rect");
        assertNotNull("no floating rect in " + f, e);
        return e;
    }

    private static int num(Element e, String attr) {
        String v = e.attributeValue(attr);
        return v == null ? 0 : Integer.parseInt(v);
    }
}
