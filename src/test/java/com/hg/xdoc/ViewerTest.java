/*
 * Checks the XDoc viewer two ways. A document long enough for several pages is laid out, opened in
 * XDocViewer and saved as JPD bytes that JpdViewer reopens with the same page count.
 * XDocViewFrame, shown on the Swing event thread, gives its side panel a real width. The layout's
 * page count is taken first, and the later counts are compared with it.
 */
package com.hg.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.hg.jpdprint.JpdViewer;

/**
 * XDocViewer lays a document out (BaseLayout), records its pages into a JPD and shows it in the
 * JPD viewer; what it shows can be saved as the JPD viewer saves.
 */
public class ViewerTest {

    @Test
    public void aMultiPageDocumentIsRecordedIntoJpdPagesThatSaveAndReopen() throws Exception {
        // The small 600 by 400 paper keeps each page short.
        StringBuffer sb = new StringBuffer("<xdoc><paper width='600' height='400' topMargin='40'"
                + " leftMargin='50' rightMargin='50' bottomMargin='40'/><body>"
                + "<para level='1'><span>Title</span></para>");
        for (int i = 0; i < 12; i++) {
            sb.append("<para><span>Paragraph ").append(i)
                    .append(": the quick brown fox jumps over the lazy dog, again and again.</span></para>");
        }
        // The page break before the second chapter forces a second page even if the paragraphs fit
        // on one, which the assertion below relies on.
        sb.append("<para level='1' pageBreak='true'><span>Chapter Two</span></para></body></xdoc>");
        XDoc doc = new XDoc(sb.toString());
        int pages = new com.app.doc.BaseLayout(doc.getDocData()).getPageCount();
        assertTrue("pages " + pages, pages >= 2);

        XDocViewer viewer = new XDocViewer();
        viewer.open(doc);
        assertEquals(pages, viewer.getPageCount());
        // The viewer takes its page size from the paper element.
        assertEquals(600, viewer.getPageWidth());
        assertEquals(400, viewer.getPageHeight());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The viewer saves into memory; matching page counts after reopening show that every page
        // was recorded.
        viewer.save(out, "jpd");
        JpdViewer back = new JpdViewer();
        back.open(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(pages, back.getPageCount());
    }

    /** XDocViewFrame opens the side panel (bookmarks, pages, text) as JpdFrame does */
    @Test
    public void theFrameShowsTheSidePanel() throws Exception {
        final XDocViewFrame frame = new XDocViewFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
        frame.viewer.open(new XDoc("<xdoc><body><para level='1'><span>Title</span></para></body></xdoc>"));
        SwingUtilities.invokeAndWait(() -> frame.validate());
        // Child 1 of the viewer is expected to be the split pane that holds the side panel on its
        // left.
        JSplitPane split = (JSplitPane) frame.viewer.getComponent(1);
        // The frame is disposed before the assertion, so a failed check does not leave the window
        // open.
        SwingUtilities.invokeAndWait(() -> frame.dispose());
        assertTrue(split.getLeftComponent().getWidth() > 100);
    }
}
