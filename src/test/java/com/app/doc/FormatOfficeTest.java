/*
 * Writes the sample document to Office formats and opens each file with a separate reader. The xls
 * tests use POI's HSSF to check that the texts, the table layout and the page margins came
 * through. The ppt test uses HSLF to check the slide texts and pictures. doc, rtf, wps and dot are
 * all parsed as RTF by Swing's RTFEditorKit, and docx is unzipped and queried as XML. Two more
 * tests build small XDoc sources inline to check space handling, heading styles, pictures of
 * shapes and charts, and separate paragraphs within an RTF table cell.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.xdoc.XDocIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Office formats written from the sample and opened by POI, Swing's RTF reader and a zip/XML reader. */
public class FormatOfficeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void xlsHoldsTheTextAndTheTableInNeighbouringCells() throws Exception {
        // Maps each non-empty cell's text to its {row, column}. A repeated text keeps only its
        // last position.
        HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(FormatSample.write(tmp.getRoot(), "xls")));
        HSSFSheet sheet = wb.getSheetAt(0);
        HashMap at = new HashMap();
        // getRow returns null for rows with no cells, hence the guard. getLastCellNum is one past
        // the last cell index, so c < it covers every cell.
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
            HSSFRow row = sheet.getRow(r);
            for (int c = 0; row != null && c < row.getLastCellNum(); c++)
                if (row.getCell(c) != null && row.getCell(c).toString().length() > 0)
                    // a number cell reads as 4711.0
                    at.put(row.getCell(c).toString().replaceAll("\\.0$", ""), new int[] {r, c});
        }
        assertTrue(at.toString(), at.containsKey("Quarterly report"));
        assertTrue(at.containsKey("Sales rose by 12% in the north"));
        int[] region = (int[]) at.get("Region");
        // Region and Total share a row, Region and North share a column, and 4711 lies below and
        // to the right of Region, so the 2x2 table keeps its shape.
        assertEquals(region[0], ((int[]) at.get("Total"))[0]);
        assertEquals(region[1], ((int[]) at.get("North"))[1]);
        int[] total = (int[]) at.get("4711");
        assertTrue(total[0] > region[0] && total[1] > region[1]);
        // the ellipse and the image go in as pictures
        assertEquals(2, wb.getAllPictures().size());
    }

    /** xls keeps the page margins in inches with their fraction: 50 px is 0.52" */
    @Test
    public void xlsKeepsThePageMargins() throws Exception {
        // POI returns margins in inches. 50 units at 96 per inch is 0.5208, and the 0.001
        // tolerance fails a margin rounded to 0.5.
        HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(FormatSample.write(tmp.getRoot(), "xls"))).getSheetAt(0);
        assertEquals(50 / 96.0, sheet.getMargin(HSSFSheet.LeftMargin), 0.001);
        assertEquals(40 / 96.0, sheet.getMargin(HSSFSheet.TopMargin), 0.001);
    }

    @Test
    public void pptHasASlideWithTheTextsAndThePicture() throws Exception {
        // The file must hold exactly one slide. Text shapes with null text are skipped, and
        // pictures are counted separately.
        SlideShow ppt = new SlideShow(new HSLFSlideShow(new FileInputStream(FormatSample.write(tmp.getRoot(), "ppt"))));
        Slide[] slides = ppt.getSlides();
        assertEquals(1, slides.length);
        List texts = new ArrayList();
        int pictures = 0;
        Shape[] shapes = slides[0].getShapes();
        for (int i = 0; i < shapes.length; i++) {
            if (shapes[i] instanceof TextShape && ((TextShape) shapes[i]).getText() != null)
                texts.add(((TextShape) shapes[i]).getText());
            if (shapes[i] instanceof Picture) pictures++;
        }
        assertTrue(texts.toString(), texts.contains("Quarterly report"));
        for (int i = 0; i < FormatSample.CELLS.length; i++)
            assertTrue(texts.contains(FormatSample.CELLS[i]));
        assertTrue(pictures >= 1);
    }

    @Test
    public void docRtfWpsDotAreRtfWithTheTextAndATableDocxIsWordprocessingMl() throws Exception {
        // All four extensions are read as RTF text and must contain the heading, body, table and
        // number fragments. XDocIO must then read each file back with the heading as its first
        // section.
        String[] formats = {"doc", "rtf", "wps", "dot"};
        for (int i = 0; i < formats.length; i++) {
            DefaultStyledDocument styled = new DefaultStyledDocument();
            File written = FormatSample.write(tmp.getRoot(), formats[i]);
            new RTFEditorKit().read(new FileReader(written), styled, 0);
            String text = styled.getText(0, styled.getLength());
            FormatSample.assertContainsAll(text, new String[] {"Quarterly report", "Sales rose by 12%", "Region", "4711"});
            // and the program reads its own file back
            assertEquals("Quarterly report", XDocIO.read(written.getPath()).getDocData().sections.get(0).toString());
        }
        // sample.rtf was written by the loop above. ISO-8859-1 maps each byte to one char, so RTF
        // control words match as written. Splitting on \row gives one more piece than there are
        // rows, so 2 rows expected.
        String rtf = new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "sample.rtf").toPath()), "ISO-8859-1");
        assertEquals(2, rtf.split("\\\\row").length - 1);
        assertTrue(rtf.indexOf("\\title Round trip") > 0);

        // The docx needs its [Content_Types].xml part. Table cells are matched by local name, so
        // the namespace prefix does not matter, and the four cells must read CELLS in order.
        ZipFile docx = new ZipFile(FormatSample.write(tmp.getRoot(), "docx"));
        assertTrue(docx.getEntry("[Content_Types].xml") != null);
        Document body = new SAXReader().read(docx.getInputStream(docx.getEntry("word/document.xml")));
        docx.close();
        List cells = body.selectNodes("//*[local-name()='tc']");
        assertEquals(4, cells.size());
        for (int i = 0; i < 4; i++)
            assertEquals(FormatSample.CELLS[i], ((org.dom4j.Node) cells.get(i)).getStringValue());
        assertTrue(body.getRootElement().getStringValue().indexOf("Quarterly report") >= 0);
    }

    @Test
    public void docxKeepsSpacesDefinesHeadingStylesAndHasPicturesOfShapesAndCharts() throws Exception {
        // The three spans end or begin with spaces that Word runs must keep. The ellipse and the
        // chart have no docx equivalent and should appear as pictures.
        com.hg.xdoc.XDoc xdoc = new com.hg.xdoc.XDoc("<xdoc version=\"1.0\"><body><para level=\"1\"><span>Title</span></para>"
            + "<para><span italic=\"true\">Italic words </span><span>then plain, </span><span>end</span></para>"
            + "<ellipse x=\"300\" y=\"120\" width=\"120\" height=\"60\" fillColor=\"#ffcc00\"/>"
            + "<chart x=\"50\" y=\"300\" width=\"200\" height=\"150\" data=\"NAME,V&#10;a,1&#10;b,3\" valueField=\"V\"/></body></xdoc>");
        File file = new File(tmp.getRoot(), "spaces.docx");
        com.hg.xdoc.XDocIO.write(xdoc, file.getPath());
        ZipFile docx = new ZipFile(file);
        Document body = new SAXReader().read(docx.getInputStream(docx.getEntry("word/document.xml")));
        // The runs' text joined must read with its spaces intact, so no trailing space of a run
        // was trimmed.
        assertTrue(body.getRootElement().getStringValue().indexOf("Italic words then plain, end") >= 0);
        Document styles = new SAXReader().read(docx.getInputStream(docx.getEntry("word/styles.xml")));
        // A level="1" paragraph needs exactly one Heading1 style defined in styles.xml.
        assertEquals(1, styles.selectNodes("//*[local-name()='style'][@*[local-name()='styleId']='Heading1']").size());
        // Two blip references, one picture each for the ellipse and the chart; image2.png is 200
        // pixels wide, matching the chart's width.
        assertEquals(2, body.selectNodes("//*[local-name()='blip']").size());
        assertEquals(200, javax.imageio.ImageIO.read(docx.getInputStream(docx.getEntry("word/media/image2.png"))).getWidth());
        docx.close();
    }

    /** two paragraphs of one table cell stay two paragraphs in RTF */
    @Test
    public void rtfKeepsTheParagraphsOfACellApart() throws Exception {
        // One cell holds two paragraphs. Swing's RTF reader turns each paragraph break into "\n",
        // so "One\nTwo" proves they were not merged.
        File file = new File(tmp.getRoot(), "cell.rtf");
        XDocIO.write(new com.hg.xdoc.XDoc("<xdoc><body><table2 columnWidths=\"100\" rowHeights=\"40\"><cell row=\"0\" col=\"0\">"
            + "<para><span>One</span></para><para><span>Two</span></para></cell></table2></body></xdoc>"), file.getPath());
        DefaultStyledDocument styled = new DefaultStyledDocument();
        new RTFEditorKit().read(new FileReader(file), styled, 0);
        assertTrue(styled.getText(0, styled.getLength()), styled.getText(0, styled.getLength()).contains("One\nTwo"));
    }
}
