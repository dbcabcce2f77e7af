/*
 * Builds one sample document as xdoc XML and gives the format tests helpers to write it out and to
 * inspect a read DocData. write turns the XML into a file of any format through XDocIO. texts,
 * table and cell walk the model's sections and body elements, and assertTable and
 * assertContainsAll check the results. The table's cell texts come from CELLS, which the tests
 * also use as expected values.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;

import com.hg.xdoc.XDoc;
import com.hg.xdoc.XDocIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/** The format tests' document: a heading and a paragraph, a 2x2 table, a yellow ellipse, an image. */
class FormatSample {

    /**
     * Cell texts of the sample's 2x2 table in row-major order: index i sits at row i/2, column
     * i%2.
     */
    static final String[] CELLS = {"Region", "Total", "North", "4711"};

    /**
     * A 4x3 RGB image with one red pixel at (1,1), PNG-encoded and embedded as BASE64 in the img
     * element's src; the #ffcc00 ellipse is what the page-image checks look for.
     */
    static String xml() throws Exception {
        BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xdoc version=\"1.0\">\n"
            + " <meta title=\"Round trip\" author=\"fmt\"/>\n"
            + " <paper width=\"600\" height=\"800\" topMargin=\"40\" leftMargin=\"50\" rightMargin=\"50\" bottomMargin=\"40\"/>\n"
            + " <body>\n"
            + "  <para align=\"center\" level=\"1\"><span fontSize=\"20\" bold=\"true\">Quarterly report</span></para>\n"
            + "  <para><span>Sales rose by 12% in the north</span></para>\n"
            + "  <table2 name=\"grid\" x=\"50\" y=\"120\" columnWidths=\"100,80\" rowHeights=\"24,24\">\n"
            + "   <cell row=\"0\" col=\"0\"><para><span>Region</span></para></cell>\n"
            + "   <cell row=\"0\" col=\"1\"><para><span>Total</span></para></cell>\n"
            + "   <cell row=\"1\" col=\"0\"><para><span>North</span></para></cell>\n"
            + "   <cell row=\"1\" col=\"1\"><para><span>4711</span></para></cell>\n"
            + "  </table2>\n"
            + "  <ellipse name=\"shape1\" x=\"300\" y=\"120\" width=\"120\" height=\"60\" fillColor=\"#ffcc00\" strokeColor=\"#000000\" strokeWidth=\"2\"/>\n"
            + "  <img name=\"logo\" x=\"440\" y=\"120\" width=\"16\" height=\"12\" src=\"BASE64:"
            + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"/>\n"
            + " </body>\n</xdoc>\n";
    }

    /** Writes the sample in the given format through the API, as a user of XDocIO does. */
    static File write(File dir, String format) throws Exception {
        // sample.xdoc is written only if it is not yet in the directory, so several writes in one
        // test reuse the same source file.
        File src = new File(dir, "sample.xdoc");
        if (!src.exists())
            Files.write(src.toPath(), xml().getBytes("UTF-8"));
        XDoc xdoc = XDocIO.read(src.getPath());
        File out = new File(dir, "sample." + format);
        XDocIO.write(xdoc, out.getPath());
        return out;
    }

    /** Every text run of a read document, depth first (sections, then body elements). */
    static List texts(DocData doc) {
        // Sections are walked before body elements, so section text comes first in the returned
        // list.
        List out = new ArrayList();
        for (int i = 0; i < doc.sections.size(); i++)
            collect((ContainerNode) doc.sections.get(i), out);
        for (int i = 0; i < doc.bodyElements.size(); i++)
            collect((ContainerNode) doc.bodyElements.get(i), out);
        return out;
    }

    private static void collect(ContainerNode node, List out) {
        // Only TextRun2 nodes with non-blank text are kept, trimmed; every other node contributes
        // only through its children.
        if (node instanceof TextRun2 && ((TextRun2) node).text.trim().length() > 0)
            out.add(((TextRun2) node).text.trim());
        // Children that are not ContainerNode instances are skipped rather than cast.
        for (int i = 0; i < node.children.size(); i++)
            if (node.children.get(i) instanceof ContainerNode)
                collect((ContainerNode) node.children.get(i), out);
    }

    /** The first table of a read document. */
    static Sheet table(DocData doc) {
        // Breadth-first search: all serves as a queue that grows while it is read, so the first
        // Sheet at the shallowest depth wins, with sections ahead of body elements; the result is
        // null when there is no Sheet.
        List all = new ArrayList(doc.sections);
        all.addAll(doc.bodyElements);
        for (int i = 0; i < all.size(); i++) {
            ContainerNode node = (ContainerNode) all.get(i);
            if (node instanceof Sheet)
                return (Sheet) node;
            all.addAll(node.children);
        }
        return null;
    }

    /** The text of the cell at row, col of a table read into the model. */
    static String cell(Sheet sheet, int row, int col) {
        // Cells are matched by grid position, not by list order, and the result is null when no
        // child has that row and column; each child is cast to Cell.
        for (int i = 0; i < sheet.children.size(); i++) {
            Cell cell = (Cell) sheet.children.get(i);
            if (cell.gridRow == row && cell.gridCol == col)
                return TextExtractor.extractText(cell).trim();
        }
        return null;
    }

    /** The 2x2 table of CELLS, at its top-left corner (row0, col0). */
    static void assertTable(Sheet sheet, int row0, int col0) {
        // For example, row0=1 and col0=1 check (1,1) Region, (1,2) Total, (2,1) North and (2,2)
        // 4711.
        assertEquals("Region", cell(sheet, row0, col0));
        assertEquals("Total", cell(sheet, row0, col0 + 1));
        assertEquals("North", cell(sheet, row0 + 1, col0));
        assertEquals("4711", cell(sheet, row0 + 1, col0 + 1));
    }

    /**
     * Plain substring search; on failure the message names the missing part and shows the whole
     * text, which assertTrue alone would not.
     */
    static void assertContainsAll(String text, String[] parts) {
        for (int i = 0; i < parts.length; i++)
            if (text.indexOf(parts[i]) < 0)
                throw new AssertionError("no '" + parts[i] + "' in: " + text);
    }
}
