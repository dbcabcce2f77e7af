/*
 * Drives the designer as a user would, started once for the class with user.home set to a
 * temporary folder that already holds a settings file choosing the system look and feel. Each test
 * works the real window: menus and buttons are found by their text or tooltip, actions that open a
 * modal dialog are started with later, and the test thread then polls for that dialog and fills or
 * closes it. A default uncaught-exception handler collects errors from every thread into a shared
 * list. checkNoErrors runs before each test and at the end of most tests, so a stray exception or
 * an open error box fails the run.
 */
package com.app.doc;

import static com.app.doc.DesignerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sollatec.swing.FullScreenWindow;
import com.sollatec.swing.MenuButton;

/**
 * The designer as a user starts it (DocBuilder.main, under a temporary user.home), driven through
 * its menus, toolbar buttons and file dialogs.
 */
public class DesignerStartTest {

    /**
     * One temporary folder serves the whole class; JUnit creates it before start and deletes it
     * after stop.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Folder under the temporary home where the tests save and open their documents.
     */
    private static File docs;
    /**
     * Filled by the default handler from whatever thread fails, so the list is synchronized;
     * checkNoErrors reports the first entry and empties it.
     */
    private static final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());

    @BeforeClass
    public static void start() throws Exception {
        home = tmp.newFolder("home");
        docs = new File(home, "docs");
        docs.mkdirs();
        // Set before startDesigner, so the settings file written below is the one the designer
        // reads; designerStarts later reads the same file back from home/.xdoc.
        System.setProperty("user.home", home.getPath());
        // a look and feel chosen in an earlier session
        new File(home, ".xdoc").mkdirs();
        // The stored value "system" is what designerStarts expects to find applied as the system
        // look and feel once the designer is up.
        Properties saved = new Properties();
        saved.setProperty("lookAndFeel", "system");
        OutputStream out = new FileOutputStream(new File(home, ".xdoc/settings.properties"));
        saved.store(out, null);
        out.close();
        // Installed before the designer starts, so exceptions thrown during start-up are also
        // caught; it replaces the JVM-wide default handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));

        startDesigner();
    }

    @AfterClass
    public static void stop() throws Exception {
        // frame stays null if startDesigner failed, and then there are no windows to dispose.
        if (frame != null)
            disposeWindows();
    }

    @Before
    public void noErrorsYet() throws Exception {
        // Errors or a dialog left over from an earlier test fail the next test here, but they are
        // cleared first, so the tests after it start clean.
        checkNoErrors();
    }

    /** Window, menus, side panels, the empty document, the look-and-feel and full-screen buttons. */
    @Test
    public void designerStarts() throws Exception {
        assertEquals("system", AppSettings.get("lookAndFeel", ""));
        assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
        assertFalse(MetalLookAndFeel.getCurrentTheme() instanceof com.sollatec.swing.DefaultMetalTheme);
        onEdt(() -> {
            JMenuBar mb = frame.getJMenuBar();
            // Four top-level menus, with 文件 first and 帮助 last.
            assertEquals(4, mb.getMenuCount());
            assertEquals("文件(F)", mb.getMenu(0).getText());
            assertEquals("帮助(H)", mb.getMenu(3).getText());
            // side panels: parameters, data, property panel
            assertTrue(SwingUtilities.isDescendingFrom(builder.paramPanel, frame));
            assertTrue(SwingUtilities.isDescendingFrom(builder.dataPanel, frame));
            assertTrue(SwingUtilities.isDescendingFrom(builder.propertyPanel.mainPanel, frame));
            JTabbedPane tabs = builder.docTabs;
            assertEquals("文档1", tabs.getTitleAt(0));
            assertEquals(PageLayoutView.class, builder.getViewAt(0).getClass());
            assertEquals("", builder.getViewAt(0).getDefaultDocument().path);
            return null;
        });

        // 外观主题 > Java: kept in the settings the window writes when it closes
        JButton laf = (JButton) button("外观主题");
        assertTrue(laf.isShowing());
        later(() -> laf.doClick(0));
        JMenuItem java = popupItem(popupOf("Java"), "Java");
        later(() -> java.doClick(0));
        assertEquals("外观主题已经修改,重新打开设计器生效！", closeMessage());
        // After choosing Java the setting holds "cross" rather than "system".
        assertEquals("cross", AppSettings.get("lookAndFeel", ""));
        onEdt(() -> {
            // saveSettings is called directly to write the file the window writes when it closes;
            // the file is then loaded from disk to check the stored value.
            builder.saveSettings();
            return null;
        });
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(home, ".xdoc/settings.properties"));
        p.load(in);
        in.close();
        assertEquals("cross", p.getProperty("lookAndFeel"));

        // full screen: the button XDocBuilder.setFullVisible(true) shows
        onEdt(() -> {
            builder.setRefreshEnabled(true);
            return null;
        });
        // The full-screen button has no tooltip to search for, so it is found by layout: a showing
        // JButton that is the only child of a panel placed directly in topToolPanel.
        JButton full = onEdt(() -> {
            for (Component c : find(frame, JButton.class))
                if (c.isShowing() && c.getParent().getComponentCount() == 1 && c.getParent().getParent() == builder.topToolPanel)
                    return (JButton) c;
            return null;
        });
        assertNotNull(full);
        onEdt(() -> {
            // The same button toggles: the first click moves the builder into a FullScreenWindow,
            // and the second returns it to the main frame.
            full.doClick(0);
            assertTrue(SwingUtilities.getWindowAncestor(builder) instanceof FullScreenWindow);
            full.doClick(0);
            assertSame(frame, SwingUtilities.getWindowAncestor(builder));
            return null;
        });
        checkNoErrors();
    }

    /** 文件 > 新建, 另存为 under a bare name, the recent-files list, 文件 > 打开 of the saved file. */
    /** the blinking cursor's timer thread does not keep the JVM alive */
    @Test
    public void cursorTimerLetsTheJvmExit() throws Exception {
        // Takes a snapshot of the live threads, so only threads started by creating a
        // DocMenuHelper are checked; java.util.Timer names its threads "Timer-" followed by a
        // number.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        onEdt(() -> new DocMenuHelper());
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Timer-"))
                assertTrue(t.isDaemon());
    }

    @Test
    public void newDocumentSavedAndReopened() throws Exception {
        int before = onEdt(() -> builder.getTabCount());
        // 新建 opens a tab titled 文档 plus the new tab count, for example 文档3 when two tabs were
        // open.
        click(menuItem("文件(F)", "新建"));
        assertEquals(before + 1, (int) onEdt(() -> builder.getTabCount()));
        assertEquals("文档" + (before + 1), onEdt(() -> builder.docTabs.getTitleAt(builder.docTabs.getSelectedIndex())));

        File saved = new File(docs, "blank.xdoc");
        later(() -> menuItem("文件(F)", "另存为").doClick(0));
        // Only the bare name "blank" is typed, and the file is expected as blank.xdoc, so the
        // extension is added on save.
        chooseFile(new File(docs, "blank"));
        assertTrue("not saved as blank.xdoc", saved.isFile());
        DocData read = DocXml.load(saved.getPath());
        assertEquals(onEdt(() -> builder.getCurrentView().getDefaultDocument().getAttr("id")), read.getAttr("id"));
        assertEquals(saved.getPath(), onEdt(() -> builder.getCurrentView().getDefaultDocument().path));
        assertEquals("blank", onEdt(() -> builder.docTabs.getTitleAt(builder.docTabs.getSelectedIndex())));
        // The saved path becomes the head of the recent-files list, and the 最近打开文档 popup holds an
        // item whose tooltip is that path.
        assertEquals(saved.getPath(), AppSettings.recentFiles.get(0));
        assertNotNull(onEdt(() -> {
            for (Component c : menuButton("最近打开文档").getPopupMenu().getComponents())
                if (c instanceof JMenuItem && saved.getPath().equals(((JMenuItem) c).getToolTipText()))
                    return c;
            return null;
        }));

        later(() -> menuItem("文件(F)", "打开").doClick(0));
        chooseFile(saved);
        // Opening the file just saved adds a further tab, two more than at the start, with the
        // title taken from the file name.
        assertEquals(before + 2, (int) onEdt(() -> builder.getTabCount()));
        assertEquals(saved.getPath(), onEdt(() -> builder.getCurrentView().getDefaultDocument().path));
        assertEquals("blank", onEdt(() -> builder.docTabs.getTitleAt(builder.docTabs.getSelectedIndex())));
        checkNoErrors();
    }

    /** 文件 > 打开 of a cut document or of a zip without xdoc.xdoc says why, in Chinese. */
    @Test
    public void badFilesSayWhy() throws Exception {
        File cut = new File(docs, "cut.xdoc");
        File zip = new File(docs, "notes.zip");
        // A truncated XML document and a zip without xdoc.xdoc; each open must end in a message
        // box whose text names the cause.
        try (OutputStream out = new FileOutputStream(cut)) {
            out.write("<xdoc><body><para><span>cut".getBytes("UTF-8"));
        }
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
            out.write('x');
        }
        later(() -> menuItem("文件(F)", "打开").doClick(0));
        // pickFile is used instead of chooseFile, because chooseFile's checkNoErrors would close
        // the expected message box and fail on it.
        pickFile(cut);
        String message = closeMessage();
        assertTrue(message, message.indexOf("xdoc文档格式错误: 第1行") >= 0);
        later(() -> menuItem("文件(F)", "打开").doClick(0));
        pickFile(zip);
        message = closeMessage();
        assertTrue(message, message.indexOf("xdoc压缩文件中没有xdoc.xdoc") >= 0);
    }

    /** Each kind the 由模板创建 button offers gets its view, and keeps it through a save and reopen. */
    @Test
    public void newDocumentKinds() throws Exception {
        // Each row holds the button label, the file name and the expected view attribute, and the
        // view class; the web kind uses the same PageLayoutView as text.
        String[][] kinds = { { "文字", "text", "PageLayoutView" }, { "表格", "table", "EditorView" },
                { "幻灯片", "slide", "SlideDocumentView" }, { "网页", "web", "PageLayoutView" } };
        for (String[] kind : kinds) {
            click(popupItem(menuButton("由模板创建").getPopupMenu(), kind[0]));
            assertEquals(kind[2], onEdt(() -> builder.getCurrentView().getClass().getSimpleName()));
            File f = new File(docs, kind[1] + ".xdoc");
            // 保存 on a document that has not been saved yet opens the file chooser.
            later(() -> menuItem("文件(F)", "保存").doClick(0));
            chooseFile(f);
            assertEquals(kind[1], DocXml.load(f.getPath()).getAttr("view"));
            onEdt(() -> {
                // openPath reopens the saved file without the chooser, and the view class must
                // match the one shown before the save.
                builder.openPath(f.getPath(), "");
                return null;
            });
            assertEquals(kind[2], onEdt(() -> builder.getCurrentView().getClass().getSimpleName()));
        }
        checkNoErrors();
    }

    /** 最近打开文档 > 内置: the built-in templates open from the resources. */
    @Test
    public void builtInTemplates() throws Exception {
        String[][] templates = { { "缺省模板", "PageLayoutView" }, { "布局模板", "PageLayoutView" },
                { "幻灯片版式", "SlideDocumentView" } };
        for (String[] t : templates) {
            int before = onEdt(() -> builder.getTabCount());
            JMenu builtIn = (JMenu) popupItem(menuButton("最近打开文档").getPopupMenu(), "内置");
            // The 内置 submenu is searched by item text; a missing template yields null, and click's
            // assertNotNull reports it.
            click(onEdt(() -> {
                for (int i = 0; i < builtIn.getItemCount(); i++)
                    if (t[0].equals(builtIn.getItem(i).getText()))
                        return builtIn.getItem(i);
                return null;
            }));
            checkNoErrors();
            assertEquals(before + 1, (int) onEdt(() -> builder.getTabCount()));
            assertEquals(t[1], onEdt(() -> builder.getCurrentView().getClass().getSimpleName()));
            // A template that opened but loaded no sections would pass the class check, so the
            // section list is checked as well.
            assertFalse(onEdt(() -> builder.getCurrentView().getDefaultDocument().sections.isEmpty()));
        }
    }

    // ---- driving the window

    /** Clicks an item whose action opens no dialog. */
    private static void click(AbstractButton b) throws Exception {
        // Lookups in the tests may return null, and this assertion turns that into a plain failure
        // instead of a NullPointerException.
        assertNotNull(b);
        onEdt(() -> {
            b.doClick(0);
            return null;
        });
    }

    /**
     * Also called from inside later, so it throws an AssertionError instead of returning null;
     * JMenu.getItem returns null for separators, hence the null check.
     */
    private static JMenuItem menuItem(String menu, String item) {
        JMenuBar mb = frame.getJMenuBar();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            JMenu m = mb.getMenu(i);
            if (m.getText().equals(menu))
                for (int j = 0; j < m.getItemCount(); j++)
                    if (m.getItem(j) != null && item.equals(m.getItem(j).getText()))
                        return m.getItem(j);
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    private static MenuButton menuButton(String tip) {
        return (MenuButton) button(tip);
    }

    /**
     * Returns the first button under the builder with this tooltip, in the order find lists them.
     */
    private static AbstractButton button(String tip) {
        for (Component c : find(builder, AbstractButton.class))
            if (tip.equals(((AbstractButton) c).getToolTipText()))
                return (AbstractButton) c;
        throw new AssertionError("no button " + tip);
    }

    /**
     * Only direct items of the popup are searched; items inside its submenus are not.
     */
    private static JMenuItem popupItem(JPopupMenu menu, String text) {
        for (Component c : menu.getComponents())
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
                return (JMenuItem) c;
        throw new AssertionError("no item " + text);
    }

    /** The showing popup that holds an item with this text. */
    private static JPopupMenu popupOf(String text) throws Exception {
        // Polls up to 50 times, 100 ms apart, over the popups of every window, and returns the one
        // that is showing and holds the item.
        for (int i = 0; i < 50; i++) {
            for (Window w : Window.getWindows())
                for (Component c : find(w, JPopupMenu.class))
                    if (c.isShowing())
                        for (Component k : ((JPopupMenu) c).getComponents())
                            if (k instanceof JMenuItem && text.equals(((JMenuItem) k).getText()))
                                return (JPopupMenu) c;
            Thread.sleep(100);
        }
        throw new AssertionError("no popup with " + text);
    }

    /**
     * Polls on the event thread up to 100 times, 100 ms apart, for about 10 s, for a showing
     * dialog that contains a component of the given class.
     */
    private static Dialog waitForDialog(Class<?> holding) throws Exception {
        for (int i = 0; i < 100; i++) {
            Dialog d = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && !find(w, holding).isEmpty())
                        return (Dialog) w;
                return null;
            });
            if (d != null)
                return d;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + holding.getSimpleName());
    }

    /** Types the file into the file dialog that opens and approves it. */
    private static void chooseFile(File f) throws Exception {
        pickFile(f);
        checkNoErrors();
    }

    private static void pickFile(File f) throws Exception {
        Dialog d = waitForDialog(JFileChooser.class);
        onEdt(() -> {
            JFileChooser chooser = (JFileChooser) find(d, JFileChooser.class).get(0);
            // Sets the file and approves it in the same way the chooser's own button does, then
            // waits up to 5 s for the dialog to close.
            chooser.setSelectedFile(f);
            chooser.approveSelection();
            return null;
        });
        for (int i = 0; i < 50 && d.isShowing(); i++)
            Thread.sleep(100);
        // An empty onEdt call lets events already queued on the event thread run before the
        // caller's checks.
        onEdt(() -> null);
    }

    /** Closes the message box that opens and gives its text. */
    private static String closeMessage() throws Exception {
        Dialog d = waitForDialog(JOptionPane.class);
        return onEdt(() -> {
            JOptionPane pane = (JOptionPane) find(d, JOptionPane.class).get(0);
            // The box is disposed before its message is read; String.valueOf also covers messages
            // that are not strings.
            d.dispose();
            return String.valueOf(pane.getMessage());
        });
    }

    /** No exception escaped to the event thread, and no error box is showing. */
    private static void checkNoErrors() throws Exception {
        // Flushes pending events first, so exceptions they throw reach the uncaught list before it
        // is checked.
        onEdt(() -> null);
        if (!uncaught.isEmpty()) {
            Throwable e = uncaught.remove(0);
            uncaught.clear();
            throw new AssertionError("uncaught: " + e, e);
        }
        // The first showing dialog is closed and named by its option-pane message, or by its title
        // when it holds no JOptionPane, so it cannot block the tests that follow.
        String error = onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing()) {
                    List<Component> panes = find(w, JOptionPane.class);
                    String msg = panes.isEmpty() ? ((Dialog) w).getTitle()
                            : String.valueOf(((JOptionPane) panes.get(0)).getMessage());
                    w.dispose();
                    return msg;
                }
            return null;
        });
        if (error != null)
            fail("a dialog is open: " + error);
    }
}
