/*
 * Writes the sample page to raster image formats and to the two JPD archive forms, then opens each
 * with an independent reader. Images are read by ImageIO and probed with FormatPdfTest's yellow
 * and dark helpers at the points used for the rendered PDF, one pixel per document unit. The jar
 * is checked for a manifest that starts the viewer, for its viewer classes and for a page entry,
 * and it is then run in its own class loader. The jpd is opened in a JpdFrame on the event thread,
 * saved as text and read back through XDocIO.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.jpdprint.JpdFrame;
import com.hg.jpdprint.JpdViewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Page images (ImageIO) and the JPD archives (jar with the viewer, jpd opened by the JPD viewer). */
public class FormatImageArchiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void imageFormatsShowThePage() throws Exception {
        // Every format must give a 600x800 page, a yellow pixel in the ellipse and dark pixels in
        // the heading band and the Region cell.
        String[] formats = {"png", "gif", "jpg", "bmp"};
        for (int i = 0; i < formats.length; i++) {
            BufferedImage page = ImageIO.read(FormatSample.write(tmp.getRoot(), formats[i]));
            assertEquals(formats[i], 600, page.getWidth());
            assertEquals(800, page.getHeight());
            assertTrue(formats[i], FormatPdfTest.yellow(page.getRGB(410, 190)));
            assertTrue(formats[i], FormatPdfTest.dark(page, 200, 40, 400, 70) > 100);
            assertTrue(formats[i], FormatPdfTest.dark(page, 100, 160, 150, 180) > 20);
        }
    }

    @Test
    public void jarRunsTheViewerAndJpdOpensInItWithTheTexts() throws Exception {
        // The manifest's Main-Class must be the viewer frame, and the jar holds the frame class
        // plus at least the entry com/hg/jpd/0/1.
        JarFile jar = new JarFile(FormatSample.write(tmp.getRoot(), "jar"));
        assertEquals("com.hg.jpdprint.JpdFrame", jar.getManifest().getMainAttributes().getValue("Main-Class"));
        assertTrue(jar.getEntry("com/hg/jpdprint/JpdFrame.class") != null);
        assertTrue(jar.getEntry("com/hg/jpd/0/1") != null);
        jar.close();
        // run as java -jar runs it: the jar's own viewer classes show the pages it holds
        URLClassLoader run = new URLClassLoader(new URL[] {new File(jar.getName()).toURI().toURL()},
            ClassLoader.getPlatformClassLoader());
        // The parent loader is the platform loader, not the application loader, so JpdViewer has
        // to come from the jar itself. It is called by reflection because a cast to the test's own
        // JpdViewer class would fail across the two loaders.
        Object viewer = run.loadClass("com.hg.jpdprint.JpdViewer").getConstructor().newInstance();
        assertEquals(1, viewer.getClass().getMethod("getPageCount").invoke(viewer));
        // Closing the loader releases the jar file.
        run.close();

        final String jpd = FormatSample.write(tmp.getRoot(), "jpd").getPath();
        // The viewer is created and opened on the Swing event thread through invokeAndWait. The
        // one-element array carries it out, because an anonymous class can only capture
        // effectively final locals.
        final JpdViewer[] v = new JpdViewer[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                v[0] = new JpdFrame().viewer;
                v[0].open(jpd);
            }
        });
        assertEquals(1, v[0].getPageCount());
        assertEquals("Round trip", v[0].getTitle());
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        // The viewer's text export goes to memory; 4711 is a number from the sample table.
        v[0].save(txt, "txt");
        FormatSample.assertContainsAll(txt.toString("UTF-8"),
            new String[] {"Quarterly report", "Sales rose by 12% in the north", "Region", "Total", "North", "4711"});
        // the jpd (no viewer classes) keeps the source document: it reads back whole
        DocData back = com.hg.xdoc.XDocIO.read(jpd).getDocData();
        // The jpd has no viewer classes but keeps the source document, so XDocIO can recover the
        // table from it.
        FormatSample.assertTable(FormatSample.table(back), 0, 0);
    }
}
