/*
 * Tests chart rendering and color text handling. The first test takes every key in the chart-type
 * combo box, builds a small RowSet shaped for that key, and renders it with ChartBuilder into a
 * transparent 400x300 image. It checks that pixels were painted, and for bar, pie and line it also
 * checks the link areas. The second test checks ColorUtil parsing and hex output.
 */
package com.sollatec.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartRenderingInfo;
import org.junit.Test;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

/**
 * Draws every chart type the type chooser offers, as a report's chart element does.
 */
public class ChartBuilderTest {

    /**
     * Adds one Field per name and one Row per data array; each data row needs at least
     * names.length entries or indexing fails.
     */
    private static RowSet rows(String[] names, Object[][] data) throws Exception {
        ArrayList fields = new ArrayList();
        for (int i = 0; i < names.length; i++) fields.add(new Field(names[i]));
        RowSet rs = new RowSet(fields);
        for (int r = 0; r < data.length; r++) {
            Row row = rs.add();
            for (int c = 0; c < names.length; c++) row.set(c, data[r][c]);
        }
        return rs;
    }

    /**
     * Column shapes by key: gant gets a task with start and end dates, meter one value with its
     * bounds, bubble and scatter X/Y/SIZE numbers, and any other key three regions with two year
     * columns.
     */
    private static RowSet dataFor(String type) throws Exception {
        if (type.equals("gant"))
            return rows(new String[] {"TASK", "START", "END"}, new Object[][] {
                {"design", "2024-01-01", "2024-01-10"}, {"build", "2024-01-11", "2024-02-01"}});
        if (type.equals("meter"))
            return rows(new String[] {"VALUE", "LOW", "HIGH"}, new Object[][] {{"70", "0", "100"}});
        if (type.equals("bubble") || type.equals("scatter"))
            return rows(new String[] {"X", "Y", "SIZE"}, new Object[][] {
                {"1", "2", "3"}, {"2", "5", "1"}, {"4", "3", "2"}});
        return rows(new String[] {"REGION", "Y2023", "Y2024"}, new Object[][] {
            {"North", "10", "14"}, {"South", "7", "9"}, {"East", "12", "11"}});
    }

    @Test
    public void drawsEveryListedChartTypeWithLinkAreas() throws Exception {
        EditableComboBox types = ChartTypes.createChartTypes();
        assertTrue(types.getItemCount() >= 19);
        for (int i = 0; i < types.getItemCount(); i++) {
            String type = ((ComboItem) types.getItemAt(i)).key;
            // A new ARGB image is fully transparent, so any pixel with nonzero alpha was painted
            // by render.
            BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            ChartBuilder builder = new ChartBuilder();
            ChartRenderingInfo info = builder.render(g, dataFor(type), "show?k={0}&s={1}", "{0}: {1}",
                    "Sales", "by region", type, "", "", "", "Dialog", 12, Color.BLACK,
                    "#ff0000,#00ff00,#0000ff", 400, 300);
            g.dispose();
            assertNotNull(type, builder.chart);
            assertNotNull(type, info);
            int painted = 0;
            // Samples every fifth pixel, 80x60 = 4800 points, and needs more than 50 painted.
            for (int y = 0; y < 300; y += 5)
                for (int x = 0; x < 400; x += 5)
                    if ((img.getRGB(x, y) >>> 24) != 0) painted++;
            assertTrue(type + " drew nothing", painted > 50);
            if (type.equals("bar") || type.equals("pie") || type.equals("line")) {
                List areas = builder.getUrlAreas(img.createGraphics(), info);
                assertTrue(type + " has no link areas", areas.size() >= 3);
                ChartMapArea area = (ChartMapArea) areas.get(0);
                // The label must start with the URL pattern's text before its first placeholder.
                assertTrue(area.label, area.label.startsWith("show?k="));
                assertTrue(area.shape.getBounds().width > 0);
            }
        }
    }

    @Test
    public void colorsReadAsTextKeepTheirAlpha() throws Exception {
        assertEquals(new Color(255, 0, 0), com.hg.util.ColorUtil.parseColor("#ff0000", null));
        // Four comma-separated numbers are read as red, green, blue and alpha.
        assertEquals(new Color(1, 2, 3, 4), com.hg.util.ColorUtil.parseColor("1,2,3,4", null));
        assertEquals(Color.BLUE, com.hg.util.ColorUtil.parseColor("nonsense", Color.BLUE));
        assertEquals("#0a0b0c", com.hg.util.ColorUtil.toHex(new Color(10, 11, 12)));
        // Alpha 128 becomes a leading 80 byte, while the opaque color above has none.
        assertEquals("#800a0b0c", com.hg.util.ColorUtil.toHex(new Color(10, 11, 12, 128)));
        assertEquals(new Color(10, 11, 12, 128), com.hg.util.ColorUtil.parseColor("#800a0b0c", null));
    }
}
