/*
 * Writes a three-page JPD once per class through JpdGraphics, then opens it in viewers built on
 * the Swing event thread. The tests check page count, title, zoom, navigation, bookmarks, text
 * entries and links, and saving as zipped PNG, text, HTML and JPD. They also print through
 * JpdPrintService, with a helper thread answering the dialogs, and cover a page transform, the
 * rejection of a plain text file and loading through the applet. The static temp directory and
 * sample file written by the @BeforeClass method are read by every test, while each test opens its
 * own viewer.
 */
package com.hg.jpdprint;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The JPD viewer's jobs: write, open, navigate, save, print, reject a non-JPD, applet. */
public class JpdViewerTest {

    /**
     * Shared by all tests as the place for the sample and every file they write (copy.jpd, printed
     * outputs, moved.jpd, notes.txt).
     */
    private static File dir;
    /**
     * The sample every test opens; the applet stub also hands out its path.
     */
    private static File jpd;

    /** Three pages with text, shapes, an image, a link and bookmarks, written by JpdGraphics */
    @BeforeClass
    public static void writeJpd() throws Exception {
        // A fresh temporary directory per run keeps the fixed names below from meeting files of an
        // earlier run.
        dir = Files.createTempDirectory("jpdtest").toFile();
        jpd = new File(dir, "sample.jpd");
        FileOutputStream os = new FileOutputStream(jpd);
        JpdGraphics jg = new JpdGraphics(os);
        // The page is 595 by 842 units; the PNG export check later expects exactly this width.
        Jpd doc = jg.addJpd(595, 842);
        doc.setTitle("Sample");
        // A new TYPE_INT_RGB image is zero-filled, so each page gets a 40 by 30 black block.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int p = 1; p <= 3; p++) {
            Graphics2D g = doc.addPage();
            g.setFont(new Font("Serif", Font.PLAIN, 14));
            g.setColor(Color.BLACK);
            // Only page 2 carries the word "zebra", so the text search below must find exactly one
            // entry.
            g.drawString(p == 2 ? "The zebra is on page two" : "Page " + p, 60, 100);
            g.setColor(Color.BLUE);
            g.fill(new Ellipse2D.Double(60, 200, 100, 60));
            g.drawRect(200, 200, 100, 60);
            g.drawImage(img, 60, 300, null);
            // The link exists on page 1 only; its rectangle spans x 60 to 160 and y 400 to 420,
            // and the test probes (70, 410) inside it.
            if (p == 1) Jpd.addHref(g, "#3", new Rectangle(60, 400, 100, 20));
            g.dispose();
            // Every page adds one level-1 heading; page 2 then adds a level-2 heading after its
            // own, which the bookmark model nests under "Chapter 2".
            doc.addHeading(1, "Chapter " + p, p - 1, 0, 60);
            if (p == 2) doc.addHeading(2, "Zebra section", 1, 0, 100);
        }
        // The graphics writer is closed before the stream it writes to, so whatever it still emits
        // reaches the file first.
        jg.close();
        os.close();
    }

    /**
     * Creates the frame and opens the file inside invokeAndWait, so Swing work stays on the event
     * thread and the viewer is ready when this returns; the one-element array lets the anonymous
     * Runnable hand the viewer back.
     */
    private static JpdViewer open(final String path) throws Exception {
        final JpdViewer[] v = new JpdViewer[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                v[0] = new JpdFrame().viewer;
                v[0].open(path);
            }
        });
        return v[0];
    }

    @Test
    public void opensNavigatesZoomsAndFindsText() throws Exception {
        JpdViewer viewer = open(jpd.getPath());
        assertEquals(3, viewer.getPageCount());
        assertEquals("Sample", viewer.getTitle());
        ViewerToolbar view = (ViewerToolbar) viewer.getView();
        view.setZoomPercent(50);
        assertEquals(50, view.getZoomPercent());
        // The page field shows a 1-based number, so moving to the last of three pages shows "3".
        view.pageView.lastPage();
        assertEquals("3", view.pageView.pageField.getText());
        // bookmarks: a level-2 heading sits under the heading before it
        BookmarkTreeModel model = new BookmarkTreeModel(viewer.document.topHeadings, "Sample");
        // Top-level headings are the root's children in order, so index 1 is the heading added on
        // page 2.
        Object chapter2 = model.getChild(model.getRoot(), 1);
        assertEquals("Chapter 2", chapter2.toString());
        assertEquals("Zebra section", model.getChild(chapter2, 0).toString());
        // the text search list and the link
        PageEntry zebra = null;
        // Each PageEntry holds a piece of page text; the loop keeps the last entry whose text
        // contains "zebra".
        ArrayList texts = viewer.document.getPageElements();
        for (int i = 0; i < texts.size(); i++) {
            if (((PageEntry) texts.get(i)).text.indexOf("zebra") >= 0) zebra = (PageEntry) texts.get(i);
        }
        assertEquals(1, zebra.size);
        // Page index 0 is the first page; (70, 410) lies inside the link rectangle, and the first
        // element returned is the link target.
        assertEquals("#3", viewer.document.getPage(0).findLinkAt(70, 410)[0]);
    }

    @Test
    public void savesAsImageTextHtmlAndJpd() throws Exception {
        JpdViewer viewer = open(jpd.getPath());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG export writes a zip with one image per page, named from 1, so the first entry is
        // "1.png" with the page width of 595.
        viewer.save(png, "png");
        ZipInputStream zis = new ZipInputStream(new java.io.ByteArrayInputStream(png.toByteArray()));
        assertEquals("1.png", zis.getNextEntry().getName());
        assertEquals(595, ImageIO.read(zis).getWidth());
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        viewer.save(txt, "txt");
        assertTrue(txt.toString("UTF-8").contains("The zebra is on page two"));
        ByteArrayOutputStream htm = new ByteArrayOutputStream();
        viewer.save(htm, "htm");
        assertTrue(htm.toString("UTF-8").contains("<title>Sample</title>"));
        File copy = new File(dir, "copy.jpd");
        // The copy is reopened as a new document to show the JPD export keeps all three pages.
        viewer.save(new FileOutputStream(copy), "jpd");
        assertEquals(3, open(copy.getPath()).getPageCount());
    }

    @Test
    public void printsThroughJpdPrintServiceToAFile() throws Exception {
        JpdViewer viewer = open(jpd.getPath());
        // The chosen target ends in .jar and is still opened as a document below.
        File target = new File(dir, "printed.jar");
        // The answering thread starts before print is called because the dialogs it answers appear
        // while print runs; join waits at most ten seconds.
        Thread user = answerDialogs(target);
        viewer.print(JpdPrintService.NAME);
        user.join(10000);
        JpdViewer printed = open(target.getPath());
        assertEquals(3, printed.getPageCount());
        assertEquals("Sample", printed.getTitle());

        // Print with no printer on the machine: JPD is the default in the print dialog, and the
        // picked printed.jpd is written as printed.jpd.jar
        Assume.assumeTrue(PrintServiceLookup.lookupPrintServices(null, null).length == 1);
        user = answerDialogs(new File(dir, "printed.jpd"));
        viewer.print();
        user.join(10000);
        // The picked name gains a ".jar" suffix, so the file to check is printed.jpd.jar.
        File written = new File(dir, "printed.jpd.jar");
        assertTrue(written.isFile());
        assertEquals(3, open(written.getPath()).getPageCount());
    }

    /** The user presses the print dialog's Print button, then picks the target in the print job's file dialog */
    private static Thread answerDialogs(final File target) {
        // Polls up to 100 times, 100 ms apart (about ten seconds), over every showing JDialog, and
        // does the Swing work through invokeLater on the event thread.
        Thread user = new Thread() {
            public void run() {
                for (int i = 0; i < 100; i++) {
                    Window[] windows = Window.getWindows();
                    for (int k = 0; k < windows.length; k++) {
                        if (windows[k] instanceof JDialog && windows[k].isShowing()) {
                            final JDialog dialog = (JDialog) windows[k];
                            final JFileChooser fc = find(dialog.getContentPane());
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if (fc == null) {
                                        // A dialog without a file chooser is taken as the print
                                        // dialog, and its default button is clicked.
                                        dialog.getRootPane().getDefaultButton().doClick();
                                        return;
                                    }
                                    fc.setSelectedFile(target);
                                    fc.approveSelection();
                                }
                            });
                            // The thread ends once a file chooser has been answered; a
                            // default-button click alone keeps it polling for the file dialog.
                            if (fc != null) return;
                        }
                    }
                    // An interrupt ends the thread quietly.
                    try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                }
            }
        };
        user.start();
        return user;
    }

    /**
     * Depth-first search of the component tree that returns the first JFileChooser found, or null
     * when there is none.
     */
    private static JFileChooser find(java.awt.Container c) {
        if (c instanceof JFileChooser) return (JFileChooser) c;
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof java.awt.Container) {
                JFileChooser fc = find((java.awt.Container) c.getComponent(i));
                if (fc != null) return fc;
            }
        }
        return null;
    }

    /** A page that sets its own transform shows what follows where that transform puts it */
    @Test
    public void setTransformMovesWhatIsDrawnAfterIt() throws Exception {
        File moved = new File(dir, "moved.jpd");
        FileOutputStream os = new FileOutputStream(moved);
        JpdGraphics jg = new JpdGraphics(os);
        // A single 200 by 100 page whose graphics are used straight away, without a title or
        // headings.
        Graphics2D g = jg.addJpd(200, 100).addPage();
        g.setColor(Color.RED);
        // The square drawn next should land 100 units to the right, at page x 110 to 160 and y 10
        // to 60.
        g.setTransform(AffineTransform.getTranslateInstance(100, 0));
        g.fillRect(10, 10, 50, 50);
        g.dispose();
        jg.close();
        os.close();
        // With the pixel checks read at a factor of two, the square covers image x 220 to 320 and
        // y 20 to 120: (260, 60) must be red, while (60, 60), where the square would sit
        // untranslated, must stay white.
        BufferedImage img = open(moved.getPath()).document.pageImage(0, 2, 2);
        assertEquals(Color.RED.getRGB(), img.getRGB(260, 60));
        assertEquals(Color.WHITE.getRGB(), img.getRGB(60, 60));
    }

    @Test
    public void notAJpdShowsTheErrorAndKeepsTheDocument() throws Exception {
        final List errors = new ArrayList();
        final JpdViewer[] v = new JpdViewer[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The override records each error message instead of showing it, so the test can
                // count them.
                v[0] = new JpdViewer() {
                    protected void showError(Throwable ex) {
                        errors.add(ex.getMessage());
                    }
                };
                v[0].open(jpd.getPath());
            }
        });
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "just text".getBytes());
        // Called from the test thread rather than the event thread, after the sample is already
        // loaded.
        v[0].open(text.getPath());
        assertEquals(1, errors.size());
        assertEquals(Resource.getString("NotJpd"), errors.get(0));
        // The failed open leaves the three-page sample in place.
        assertEquals(3, v[0].getPageCount());
    }

    @Test
    public void appletShowsTheFile() throws Exception {
        final JpdApplet applet = new JpdApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            // Only the "url" parameter is answered, and document and code base are null, so init
            // must load the file from that parameter alone.
            public String getParameter(String name) { return name.equals("url") ? jpd.getPath() : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // init runs on the event thread, and the viewer holds the loaded document once
                // invokeAndWait returns.
                applet.init();
            }
        });
        assertEquals(3, applet.viewer.getPageCount());
        assertEquals("Sample", applet.viewer.getTitle());
    }
}
