package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.xdoc.XDoc;

/**
 * A document is laid out into pages of its paper (size and margins) and a page is rendered to PNG
 * through the XDoc API.
 */
public class PagingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a 600 x 400 paper with margins 40 (top, bottom) and 50 (left, right) */
    private static String xdoc(String body) {
        // The print area spans x 50..550 and y 40..360, 500 × 320.
        return "<xdoc version=\"1.0\"><paper width=\"600\" height=\"400\" topMargin=\"40\" leftMargin=\"50\""
                + " rightMargin=\"50\" bottomMargin=\"40\"/><body>" + body + "</body></xdoc>";
    }

    private static String paragraphs(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append("<para><span>Paragraph ").append(i)
                    .append(": the quick brown fox jumps over the lazy dog, again and again, until the line wraps.</span></para>");
        }
        return sb.toString();
    }

    @Test
    public void documentIsPagedAndAPageRendersToPng() throws Exception {
        // Twelve wrapping paragraphs overflow one print area, which gives the second page checked
        // at the end.
        XDoc doc = new XDoc(xdoc(paragraphs(12)
                + "<rect x=\"300\" y=\"20\" width=\"100\" height=\"60\" fillColor=\"#ffcc00\"/>"));

        BufferedImage page = doc.toImg();
        assertEquals(600, page.getWidth());
        assertEquals(400, page.getHeight());
        // ink only inside the print area, and the text starts at the left and top margins
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                // A non-zero alpha marks ink; unpainted pixels stay transparent.
                if ((page.getRGB(x, y) >>> 24) != 0) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // The 5 px and 10 px allowances cover the gap between the margin and the first glyph's
        // ink.
        assertTrue("left " + minX, minX >= 50 && minX < 55);
        assertTrue("top " + minY, minY >= 40 && minY < 50);
        assertTrue("right " + maxX, maxX < 550);
        assertTrue("bottom " + maxY, maxY < 360);
        // the rectangle is placed in the print area: 50 + 300, 40 + 20
        assertEquals(0xffffcc00, page.getRGB(360, 70));

        // the PNG of all pages stacks them: the 12 paragraphs fill more than one page
        File png = new File(tmp.getRoot(), "doc.png");
        doc.save(png.getPath(), "png");
        BufferedImage all = ImageIO.read(png);
        assertEquals(600, all.getWidth());
        // The pages are stacked vertically, and exactly two of them give 800.
        assertEquals(2 * 400, all.getHeight());
    }

    @Test
    public void pageBreakStartsANewPageAndHeadingsGoToTheOutline() throws Exception {
        DocData doc = DocXml.parse(xdoc("<para><span>first page</span></para>"
                + "<para level=\"1\" pageBreak=\"true\"><span>Chapter Two</span></para>"
                + "<para><span>text of chapter two</span></para>"));
        BaseLayout layout = new BaseLayout(doc);
        // pageBreak puts the heading on a second page even though all three paragraphs would fit
        // on one.
        assertEquals(2, doc.pageCount);
        assertEquals(1, ((Box) layout.pages.get(0)).getLines().size());
        assertEquals(2, ((Box) layout.pages.get(1)).getLines().size());

        for (int k = 0; k < doc.pageCount; k++) {
            BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB);
            // The outline is checked only after every page has been printed.
            layout.print(image.createGraphics(), null, k);
        }
        assertEquals(1, doc.items.size());
        OutlineEntry heading = (OutlineEntry) doc.items.get(0);
        assertEquals("Chapter Two", heading.getLabel());
        // Page 1 is the second page, counted from 0; y 40 is its top margin.
        assertEquals(1, heading.page);
        assertEquals(40, heading.y);
    }
}
