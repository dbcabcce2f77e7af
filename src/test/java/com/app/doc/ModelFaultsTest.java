/*
 * Exercises the document model through XDoc, Picture2, XDocIO and DocData on cases where charts,
 * tables and data queries must keep their values. The chart test checks that attributes survive
 * toXml before and after run, and that putAttributes changes the painted pixels. The table tests
 * write one xdoc table to csv, xls and an image and look for each cell at its place. One of them
 * uses 4200 cells to check the xls cell-format limit. The last test queries, by XPath, an HTML
 * document held by DocData.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.xdoc.XDoc;
import com.hg.xdoc.XDocIO;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Faults of the document model met by a new user: charts' attributes, tables' cells. */
public class ModelFaultsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Six name="value" attributes separated by single spaces; splitting at a space followed by a
     * lowercase letter recovers each name="value" piece for the contains checks.
     */
    private static final String CHART_ATTRS = "title=\"Sales\" labelX=\"Region\" labelY=\"Units\""
        + " legend=\"hidden\" fontName=\"Serif\" fontSize=\"16\" palette=\"#ff0000,#00aa00\"";

    /**
     * Paints the chart onto a white image of the chart's own size, so two charts of equal size can
     * be compared pixel by pixel.
     */
    private static BufferedImage paint(Picture2 chart) {
        BufferedImage img = new BufferedImage(chart.width, chart.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, chart.width, chart.height);
        chart.paintContent(g);
        g.dispose();
        return img;
    }

    /** a chart keeps what its painting reads in the file and after a run, and the wizard's values draw */
    @Test
    public void chartKeepsAndDrawsTitleLabelsLegendFontAndPalette() throws Exception {
        // subTitle holds an expression reading parameter t (declared with Default), and data uses
        // &#10; for newlines, giving the rows R,V then North,3 then South,5.
        XDoc doc = new XDoc("<xdoc><param name='t' value='Default'/><body><chart name='c' width='300'"
            + " height='200' " + CHART_ATTRS + " subTitle=\"{%P('t')%}\" data=\"R,V&#10;North,3&#10;South,5\"/>"
            + "</body></xdoc>");
        HashMap params = new HashMap();
        params.put("t", "Q1");
        // outs[0] is the document as loaded and outs[1] the result of run with t=Q1; both must
        // still carry all six chart attributes.
        String[] outs = {doc.toXml(), doc.run(params).toXml()};
        for (int i = 0; i < outs.length; i++)
            FormatSample.assertContainsAll(outs[i], CHART_ATTRS.split(" (?=[a-z])"));
        // After run, the subTitle expression must be replaced by the parameter's value Q1.
        assertTrue(outs[1], outs[1].contains("subTitle=\"Q1\""));

        // DataSourceWizard.confirm hands its 标题/X轴/Y轴/图例 fields over with putAttributes
        Picture2 plain = new Picture2(new DocData());
        plain.data = "R,V\nNorth,3\nSouth,5";
        plain.width = 300;
        plain.height = 200;
        // The clone starts with plain's data, width and height, so after putAttributes the two
        // charts differ in title and the two axis labels.
        Picture2 titled = (Picture2) plain.clone();
        HashMap values = new HashMap();
        values.put("title", "Sales");
        values.put("labelX", "Region");
        values.put("labelY", "Units");
        titled.putAttributes(values);
        // getRGB over the full area gives one int per pixel, row by row; the arrays differ if any
        // single pixel differs.
        int[] a = paint(plain).getRGB(0, 0, plain.width, plain.height, null, 0, plain.width);
        int[] b = paint(titled).getRGB(0, 0, plain.width, plain.height, null, 0, plain.width);
        assertFalse("the title and labels are not drawn", Arrays.equals(a, b));
    }

    /**
     * Each string is one table row, and its two words are the row's two columns; both the table
     * built below and the checks on csv and xls use it.
     */
    private static final List ROWS = Arrays.asList(new String[] {"Name Qty", "Apple 3", "Pear 5", "Plum 7"});

    /** a 2-column by 4-row table: every cell at its row and column in csv, xls and its image */
    @Test
    public void tableCellsLandAtTheirRowAndColumn() throws Exception {
        StringBuffer table = new StringBuffer("<table2 name='t' x='20' y='60' columnWidths='150,90' rowHeights='24,24,24,24'>");
        // For i from 0 to 7 the cell goes to row i/2, column i%2, with that word of the row; for
        // example, i=5 gives row 2, column 1, text "5".
        for (int i = 0; i < 8; i++)
            table.append("<cell row='" + i / 2 + "' col='" + i % 2 + "'><para><span>"
                + ((String) ROWS.get(i / 2)).split(" ")[i % 2] + "</span></para></cell>");
        table.append("</table2>");
        File src = tmp.newFile("t.xdoc");
        // Paragraphs before and after the table mean the table rows sit among other lines, and
        // indexOfSubList > 0 requires at least one line before them.
        Files.write(src.toPath(), ("<xdoc><body><para><span>Before</span></para>" + table
            + "<para><span>After</span></para></body></xdoc>").getBytes("UTF-8"));
        File csv = new File(tmp.getRoot(), "t.csv");
        File xls = new File(tmp.getRoot(), "t.xls");
        XDocIO.write(XDocIO.read(src.getPath()), csv.getPath());
        XDocIO.write(XDocIO.read(src.getPath()), xls.getPath());

        List lines = new ArrayList();
        List csvLines = Files.readAllLines(csv.toPath());
        for (int i = 0; i < csvLines.size(); i++)
            lines.add(((String) csvLines.get(i)).replaceAll(",+", " ").trim());
        assertTrue(lines.toString(), Collections.indexOfSubList(lines, ROWS) > 0);

        lines.clear();
        HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(xls)).getSheetAt(0);
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            HSSFRow row = sheet.getRow(r);
            StringBuffer text = new StringBuffer();
            // Missing rows and cells are skipped; numeric cells print as, for example, "3.0", and
            // the trailing .0 is removed so that they match "3".
            for (int c = 0; row != null && c < row.getLastCellNum(); c++)
                if (row.getCell(c) != null)
                    text.append(' ').append(row.getCell(c).toString().replaceAll("\\.0$", ""));
            lines.add(text.toString().replaceAll(" +", " ").trim());
        }
        assertTrue(lines.toString(), Collections.indexOfSubList(lines, ROWS) > 0);

        // the table alone as an image (and as EPUB's picture of it): the grid's size, a cell per place
        BufferedImage img = XDocIO.toImg(table.toString());
        assertEquals(240, img.getWidth());
        assertEquals(96, img.getHeight());
        for (int i = 0; i < 8; i++) {
            int drawn = 0;
            // For cell i, scans the left 40 pixels and the full 24-pixel height of its grid box,
            // starting at x 0 or 150 and at y row×24, and counts the pixels whose alpha is
            // non-zero.
            for (int x = i % 2 * 150; x < i % 2 * 150 + 40; x++)
                for (int y = i / 2 * 24; y < i / 2 * 24 + 24; y++)
                    if ((img.getRGB(x, y) >>> 24) != 0) drawn++;
            assertTrue("nothing drawn in cell " + i, drawn > 0);
        }
    }

    /** a table of more cells than an xls file may have cell formats (4000) exports within that limit, every row in place */
    @Test
    public void largeTableExportsToXls() throws Exception {
        // 2100 rows by 2 columns makes 4200 cells, more than the 4000 cell formats named in the
        // test's comment.
        int rows = 2100;
        StringBuffer table = new StringBuffer("<table2 name='t' columnWidths='80,80' rowHeights='20");
        for (int i = 1; i < rows; i++)
            table.append(",20");
        table.append("'>");
        for (int i = 0; i < rows * 2; i++)
            table.append("<cell row='" + i / 2 + "' col='" + i % 2 + "'><para><span>R" + i / 2 + "C" + i % 2
                + "</span></para></cell>");
        File src = tmp.newFile("big.xdoc");
        // The paper height is 2100×20 + 200 = 42200, tall enough for the table's 42000 of row
        // height plus 200.
        Files.write(src.toPath(), ("<xdoc><paper width='400' height='" + (rows * 20 + 200) + "'/><body>" + table + "</table2></body></xdoc>").getBytes("UTF-8"));
        File xls = new File(tmp.getRoot(), "big.xls");
        XDocIO.write(XDocIO.read(src.getPath()), xls.getPath());

        StringBuffer text = new StringBuffer();
        HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls));
        // The workbook's count of cell styles must stay at or below 4000.
        assertTrue("cell formats: " + book.getNumCellStyles(), book.getNumCellStyles() <= 4000);
        HSSFSheet sheet = book.getSheetAt(0);
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            HSSFRow row = sheet.getRow(r);
            for (int c = 0; row != null && c < row.getLastCellNum(); c++)
                if (row.getCell(c) != null)
                    text.append(' ').append(row.getCell(c));
        }
        String all = text.toString();
        // All cell texts are joined in row order; the start checks the first two rows and the end
        // checks R2099C0 R2099C1, and each failure message shows at most 60 characters.
        assertTrue(all.substring(0, Math.min(60, all.length())), all.startsWith(" R0C0 R0C1 R1C0 R1C1 "));
        assertTrue(all.substring(Math.max(0, all.length() - 60)), all.endsWith(" R" + (rows - 1) + "C0 R" + (rows - 1) + "C1"));
    }

    /** an xpath that finds the one table of an html data document gives that table's rows */
    @Test
    public void xpathOfTheOnlyTableGivesItsRows() throws Exception {
        // The parsed HTML is set directly as the data document; selectRows("//table") should take
        // the th row as field names and the two td rows as data.
        DocData data = new DocData();
        data.document = org.dom4j.DocumentHelper.parseText("<html><body><table><tr><th>Name</th><th>Qty</th></tr>"
            + "<tr><td>Apple</td><td>3</td></tr><tr><td>Pear</td><td>5</td></tr></table></body></html>");
        com.hg.data.RowSet rows = data.selectRows("//table");
        assertEquals(2, rows.size());
        assertEquals("Qty", rows.fieldAt(1).name);
        // Row and field indexes are zero-based, so (1,1) is the Pear row's Qty value "5".
        assertEquals("5", String.valueOf(rows.getCellValue(1, 1)));
    }
}
