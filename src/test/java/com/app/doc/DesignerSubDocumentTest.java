package com.app.doc;

import static com.app.doc.DesignerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sub-document field of the property panel (路径/url): its buttons 选择, 编辑 and 转为内置 on
 * a 子文档 element drawn from the palette in the window DocBuilder.main opens.
 */
public class DesignerSubDocumentTest {

    @BeforeClass
    public static void start() throws Exception {
        tempHome("designer-subdoc");
        startDesigner();
    }

    @AfterClass
    public static void stop() throws Exception {
        disposeWindows();
    }

    /**
     * 选择 puts the chosen .xdoc into the element, 编辑 opens that file in a tab, 转为内置 reads it
     * into the element and clears the path, and 编辑 then opens the embedded document in a tab
     * that belongs to the element.
     */
    @Test
    public void chooseEditAndEmbed() throws Exception {
        File sub = new File(home, "sub.xdoc");
        Files.write(sub.toPath(), "<xdoc><body><para><span>Hello sub {%$p.who%}</span></para></body></xdoc>"
                .getBytes(StandardCharsets.UTF_8));

        // the palette's 子文档, a drag in the page; the file it asks for at once is cancelled
        onEdt(() -> {
            builder.designTabs.showSelection(18, false);
            return null;
        });
        // Run later because drawing the element opens a modal file dialog at once. Press (150,150)
        // and release (400,330) span a 250 × 180 area.
        SwingUtilities.invokeLater(() -> {
            PageLayoutView v = builder.getCurrentView();
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 150, 150, 1, false, MouseEvent.BUTTON1));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 250, 230, 0, false, MouseEvent.BUTTON1));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 400, 330, 0, false, MouseEvent.BUTTON1));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, 0, 0, 400, 330, 1, false, MouseEvent.BUTTON1));
        });
        // Cancelling the path request still leaves the element in the page.
        chooseFile(null);
        LinkItem item = onEdt(() -> (LinkItem) find(builder.getCurrentView(), LinkItem.class).get(0));
        ExportRequest model = (ExportRequest) item.model;
        select(item);
        DocPropertyPanel.AttachmentEditor src = onEdt(
                () -> (DocPropertyPanel.AttachmentEditor) builder.propertyPanel.findField("src").component);

        // 选择
        press(src, "选择");
        chooseFile(sub);
        assertEquals(sub.getPath(), onEdt(() -> model.url));
        // 转为内置 is shown only while the element has a path; it is hidden again once embedded.
        assertTrue(onEdt(() -> button(src, "转为内置").isVisible()));

        // 编辑: the source file in a tab of its own
        int tabs = onEdt(() -> builder.docTabs.getTabCount());
        press(src, "编辑");
        assertEquals(tabs + 1, (int) onEdt(() -> builder.docTabs.getTabCount()));
        assertEquals(sub.getPath(), onEdt(() -> builder.getCurrentView().getDefaultDocument().path));

        // back in the first document, 转为内置
        onEdt(() -> {
            builder.docTabs.setSelectedIndex(0);
            return null;
        });
        // Selected again because switching tabs changes what the property panel is bound to.
        select(item);
        press(src, "转为内置");
        assertEquals("", onEdt(() -> model.url));
        assertNotNull(model.cachedDoc);
        assertTrue(onEdt(() -> DocXml.toXml(model.cachedDoc)).contains("Hello sub"));
        assertEquals("", onEdt(() -> src.getText()));
        assertFalse(onEdt(() -> button(src, "转为内置").isVisible()));

        // saved with the document and read back embedded
        File saved = save("embedded");
        // The embedded document is stored as XML text in the src attribute of the cdoc element.
        assertTrue(body(saved).element("para").element("cdoc").attributeValue("src").contains("Hello sub"));
        onEdt(() -> {
            builder.openPath(saved.getPath(), "");
            return null;
        });
        ExportRequest back = onEdt(() -> (ExportRequest) ((LinkItem) find(builder.getCurrentView(), LinkItem.class).get(0)).model);
        assertNotSame(model, back);
        assertEquals("", back.url);
        // On reading, the embedded XML moves from the src attribute into cachedDoc and the
        // attribute is left empty.
        assertEquals("", onEdt(() -> back.getAttributes().get("src")));
        assertTrue(onEdt(() -> DocXml.toXml(back.cachedDoc)).contains("Hello sub"));
        onEdt(() -> {
            // Tab 0 still holds the original item; the reopened copy is in another tab.
            builder.docTabs.setSelectedIndex(0);
            return null;
        });
        select(item);

        // 编辑 the embedded document: a tab whose view belongs to the element
        press(src, "编辑");
        // The tab's view is owned by the element and edits its cachedDoc object itself.
        assertSame(model, onEdt(() -> builder.getCurrentView().owner));
        assertSame(model.cachedDoc, onEdt(() -> builder.getCurrentView().getDefaultDocument()));
    }

    /** A click on the element makes it the focused item, which binds it to the property panel. */
    private static void select(LinkItem item) throws Exception {
        onEdt(() -> {
            item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                    item.getWidth() / 2, item.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
            item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_RELEASED, 0, 0,
                    item.getWidth() / 2, item.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        // Waits up to 50 × 50 ms = 2.5 s for the panel to bind the item.
        for (int i = 0; i < 50 && onEdt(() -> builder.propertyPanel.currentObject) != item; i++)
            Thread.sleep(50);
        assertSame(item, onEdt(() -> builder.propertyPanel.currentObject));
    }

    /** Clicks the button of that tooltip later on the event thread, so that a dialog it opens does not hold the test. */
    private static void press(Container c, String tip) throws Exception {
        SwingUtilities.invokeLater(() -> button(c, tip).doClick(0));
        // Returns once the click has run, or once the modal dialog it opened is showing, since
        // that dialog keeps dispatching events.
        onEdt(() -> null);
    }

    /** The open file dialog that is showing picks f, or is cancelled when f is null. */
    private static void chooseFile(File f) throws Exception {
        // Polls up to 100 × 50 ms = 5 s for a showing file dialog.
        AtomicReference<JFileChooser> found = new AtomicReference<>();
        for (int i = 0; i < 100 && found.get() == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && !find(w, JFileChooser.class).isEmpty())
                        found.set((JFileChooser) find(w, JFileChooser.class).get(0));
            });
        }
        assertNotNull("no file dialog", found.get());
        onEdt(() -> {
            if (f == null) {
                found.get().cancelSelection();
            } else {
                found.get().setSelectedFile(f);
                found.get().approveSelection();
            }
            return null;
        });
        onEdt(() -> null);
    }

    private static JButton button(Container c, String tip) {
        for (Component b : find(c, JButton.class))
            if (tip.equals(((JButton) b).getToolTipText()))
                return (JButton) b;
        throw new AssertionError("no button " + tip);
    }

    /**
     * Depth-first search that includes root itself; this class's find shadows the statically
     * imported one.
     */
    private static List<Component> find(Component root, Class<?> type) {
        List<Component> out = new ArrayList<>();
        if (type.isInstance(root))
            out.add(root);
        if (root instanceof Container)
            for (Component c : ((Container) root).getComponents())
                out.addAll(find(c, type));
        return out;
    }
}
