/*
 * Shared static helpers for the Swing tests that drive the designer window. tempHome points
 * user.home at a new temporary folder, and startDesigner launches DocBuilder.main and waits until
 * a showing JFrame that holds a DocBuilder appears. Those two calls set home, frame and builder,
 * which the window helpers and save read, so they must run first. The other helpers do their work
 * on the event thread through invokeAndWait, so the test thread waits for each step. save and body
 * write the current document into home and parse it back with dom4j.
 */
package com.app.doc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/** What the designer tests share: the window DocBuilder.main opens, driven from the test thread. */
class DesignerSupport {

    static File home;
    static JFrame frame;
    static DocBuilder builder;

    /** A new temporary folder as user.home. */
    static void tempHome(String prefix) throws Exception {
        // home is also the folder save writes its .xdoc files into.
        home = Files.createTempDirectory(prefix).toFile();
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the designer as a user does and waits for its window. */
    static void startDesigner() throws Exception {
        // Clearing frame makes the loop wait for a new window instead of stopping at once on one
        // found by an earlier test class.
        frame = null;
        DocBuilder.main(new String[0]);
        // Polls up to 100 times, 100 ms apart, so it waits about ten seconds; each check runs on
        // the event thread, where the window list and isShowing are read.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JFrame && w.isShowing() && !find(w, DocBuilder.class).isEmpty())
                        frame = (JFrame) w;
            });
        }
        assertNotNull("the designer's window did not open", frame);
        // Takes the first DocBuilder in depth-first component order.
        builder = (DocBuilder) find(frame, DocBuilder.class).get(0);
    }

    static void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        // invokeAndWait throws an Error when called on the event thread, so the callable runs
        // directly there.
        if (SwingUtilities.isEventDispatchThread())
            return c.call();
        AtomicReference<T> r = new AtomicReference<T>();
        AtomicReference<Exception> x = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                // An Exception thrown by the callable, checked or unchecked, is kept here and
                // rethrown on the calling thread.
                x.set(e);
            }
        });
        if (x.get() != null)
            throw x.get();
        return r.get();
    }

    static void edt(Runnable r) throws Exception {
        // Unlike onEdt, this must not be called from the event thread.
        SwingUtilities.invokeAndWait(r);
    }

    static void later(Runnable r) {
        // Returns before r runs, so a modal dialog that r opens does not block the caller.
        SwingUtilities.invokeLater(r);
    }

    static void click(AbstractButton b) throws Exception {
        onEdt(() -> {
            b.doClick(0);
            return null;
        });
    }

    /** Runs an action of the designer's key bindings. */
    static void action(String name) throws Exception {
        onEdt(() -> {
            ((Action) builder.getActionMap().get(name)).actionPerformed(new ActionEvent(builder, 0, name));
            return null;
        });
    }

    /** Keys go to the canvas's own key listener, as the focused page gets them. */
    static void type(String text) throws Exception {
        onEdt(() -> {
            PageLayoutView v = builder.getCurrentView();
            for (char c : text.toCharArray())
                for (KeyListener l : v.getKeyListeners())
                    l.keyTyped(new KeyEvent(v, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            return null;
        });
    }

    static void key(int code, int modifiers) throws Exception {
        onEdt(() -> {
            PageLayoutView v = builder.getCurrentView();
            for (KeyListener l : v.getKeyListeners())
                l.keyPressed(new KeyEvent(v, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    /** Clicks the menu bar's item of that text (called on the event thread). */
    static void menu(String text) {
        // Only the direct items of each top-level menu are searched, not nested submenus.
        JMenuBar bar = frame.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                JMenuItem item = bar.getMenu(i).getItem(j);
                // getItem returns null for separators and for components that are not menu items.
                if (item != null && text.equals(item.getText())) {
                    item.doClick(0);
                    return;
                }
            }
        throw new AssertionError("no menu item " + text);
    }

    /** Saves through the designer (the document's own path, no dialog) and reads the file. */
    static File save(String name) throws Exception {
        File f = new File(home, name + ".xdoc");
        onEdt(() -> {
            // Setting the path is what lets saveDocument(false) write to f; later saves of this
            // document go to the same file.
            builder.getCurrentView().getDefaultDocument().path = f.getPath();
            builder.saveDocument(false);
            return null;
        });
        assertTrue(f.isFile());
        return f;
    }

    static Element body(File f) throws Exception {
        // Returns null when the root has no body element.
        return new SAXReader().read(f).getRootElement().element("body");
    }

    /** The text of the spans under e, in order. */
    static String text(Element e) {
        StringBuilder b = new StringBuilder();
        // The XPath finds spans at any depth in document order, and their text is joined without
        // separators, e.g. "Hello" and " world" give "Hello world".
        for (Object span : e.selectNodes(".//span"))
            b.append(((Element) span).getText());
        return b.toString();
    }

    static List<Component> find(Container c, Class<?> k) {
        List<Component> r = new ArrayList<Component>();
        // Only the descendants of c are checked, not c itself.
        for (Component x : c.getComponents()) {
            if (k.isInstance(x))
                r.add(x);
            if (x instanceof Container)
                r.addAll(find((Container) x, k));
        }
        return r;
    }
}
