package com.app.doc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.xdoc.XDoc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** Faults of the document model met by a new user (issue 22): charts' attributes, tables' cells. */
public class ModelFaultsTest {

    private static final String CHART_ATTRS = "title=\"Sales\" labelX=\"Region\" labelY=\"Units\""
        + " legend=\"hidden\" fontName=\"Serif\" fontSize=\"16\" palette=\"#ff0000,#00aa00\"";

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
        XDoc doc = new XDoc("<xdoc><param name='t' value='Default'/><body><chart name='c' width='300'"
            + " height='200' " + CHART_ATTRS + " subTitle=\"{%P('t')%}\" data=\"R,V&#10;North,3&#10;South,5\"/>"
            + "</body></xdoc>");
        HashMap params = new HashMap();
        params.put("t", "Q1");
        String[] outs = {doc.toXml(), doc.run(params).toXml()};
        for (int i = 0; i < outs.length; i++)
            FormatSample.assertContainsAll(outs[i], CHART_ATTRS.split(" (?=[a-z])"));
        assertTrue(outs[1], outs[1].contains("subTitle=\"Q1\""));

        // DataSourceWizard.confirm hands its 标题/X轴/Y轴/图例 fields over with putAttributes
        Picture2 plain = new Picture2(new DocData());
        plain.data = "R,V\nNorth,3\nSouth,5";
        plain.width = 300;
        plain.height = 200;
        Picture2 titled = (Picture2) plain.clone();
        HashMap values = new HashMap();
        values.put("title", "Sales");
        values.put("labelX", "Region");
        values.put("labelY", "Units");
        titled.putAttributes(values);
        int[] a = paint(plain).getRGB(0, 0, plain.width, plain.height, null, 0, plain.width);
        int[] b = paint(titled).getRGB(0, 0, plain.width, plain.height, null, 0, plain.width);
        assertFalse("the title and labels are not drawn", Arrays.equals(a, b));
    }
}
