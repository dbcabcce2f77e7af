/*
 * Turns a PDF stream into a slide-view document with one picture per page. The whole input is
 * buffered in memory, and title, author, company and subject are copied into the document
 * attributes. Every page is rendered at the size of page 1 scaled by 1.33, with zero margins. Each
 * page becomes its own section holding an image stored as a data URI. Any failure is turned into a
 * document with a single text run holding the error's stack message instead of being thrown.
 */
package com.app.doc;

import com.hg.util.HgException;
import com.hg.util.StreamUtils;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Imports PDF format.
 * 
 */
public class PdfImporter {

    /**
     * Returns the metadata value for the key, or an empty string.
     */
    private String getMetadata(PDFFile file, String key) throws IOException {
        // A missing metadata key yields "" so the attribute is never null.
        String value = file.getStringMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Renders every page of the PDF as an image in a new document.
     */
    public DocData convert(InputStream input, Map options) {
        DocData doc = new DocData();
        try {
            boolean singlePage = ElementFactory.isSinglePage(options);
            // Transfers data to buffer.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            StreamUtils.copy(input, buf);

            // PDFFile reads from a ByteBuffer, so the stream is first copied into memory in full.
            PDFFile file = new PDFFile(ByteBuffer.wrap(buf.toByteArray()));
            doc.attributes.put("title", getMetadata(file, "Title"));
            doc.attributes.put("author", getMetadata(file, "Author"));
            doc.attributes.put("organization", getMetadata(file, "Company"));
            doc.attributes.put("description", getMetadata(file, "Subject"));

            // Sets slide book mode.
            doc.attributes.put("view", "slide");
            int count = file.getNumPages();
            // Pages are numbered from 1. Page 1's size is used for all pages: 612 by 792 gives 813
            // by 1053 pixels after the int cast.
            PDFPage page = file.getPage(1);
            PageLayout pc = doc.getPageContext();
            pc.width = (int) (page.getWidth() * 1.33);
            pc.height = (int) (page.getHeight() * 1.33);
            pc.setAllMargins(0);
            for (int i = 1; i <= count; i++) {
                page = file.getPage(i);
                BufferedImage img = new BufferedImage(pc.width, pc.height,
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D g = (Graphics2D) img.getGraphics();
                // A page that fails to render is still added, showing whatever the image holds.
                try {
                    PDFRenderer renderer = new PDFRenderer(page, g,
                            new Rectangle(0, 0, pc.width, pc.height), null,
                            Color.WHITE);
                    page.waitForFinish();
                    renderer.run();
                }
                catch (Exception e) {
                }
                g.dispose();

                Group g2 = new Group(doc);
                doc.sections.add(g2);
                ImageNode e = new ImageNode(doc);
                e.width = pc.getPrintWidth();
                e.height = pc.getPrintHeight();
                e.content = null;
                g2.children.add(e);
                e.source = GraphicsUtil.toDataUri((Image) img);
                // With the single-page option only page 1 is imported.
                if (singlePage)
                    break;
            }
        }
        catch (Exception e) {
            Group g = new Group(doc);
            doc.sections.add(g);
            TextRun2 run = new TextRun2(doc);
            run.text = HgException.getStackMsg(e);
            g.children.add(run);
        }
        return doc;
    }

}
