/*
 * Checks that XDocIO.read turns files of several formats into a DocData model that holds the
 * expected text and table. The files are written by hand, by Apache POI, or by this program's own
 * exports. Each test puts its input in the JUnit temporary folder, reads it with read, then
 * inspects the model with FormatSample's texts, table, cell and assertTable helpers. The common
 * check is the 2x2 table of FormatSample.CELLS, located by its top-left corner: most sources start
 * at 0,0, while the POI xls starts at B2 and so passes 1,1.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.xdoc.XDocIO;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.Table;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each readable format from a file another writer made, read through XDocIO into the model. */
public class FormatReadTest {

    /**
     * TemporaryFolder gives each test a fresh directory that JUnit deletes afterwards, so files
     * such as page.html or sample.xdoc are never shared between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes content as UTF-8 bytes under the given name in the temporary folder; the name keeps
     * its extension, so "data.csv" and "lines.txt" differ to the reader by name as well as
     * content.
     */
    private File file(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    /**
     * Reads any file by its path and keeps only the DocData, dropping the XDoc wrapper, so every
     * assertion works on the model.
     */
    private static DocData read(File f) throws Exception {
        return XDocIO.read(f.getPath()).getDocData();
    }

    @Test
    public void htmlCsvRtfAndTextFilesWrittenByHand() throws Exception {
        // The head title is expected as the document attribute "title", the h1 and p texts as text
        // runs, and the bordered table as the first table with its corner at 0,0.
        DocData html = read(file("page.html", "<html><head><title>Hello page</title></head><body><h1>Hello heading</h1>"
            + "<p>Some text here</p><table border=1><tr><td>Region</td><td>Total</td></tr>"
            + "<tr><td>North</td><td>4711</td></tr></table></body></html>"));
        assertEquals("Hello page", html.getAttr("title"));
        List texts = FormatSample.texts(html);
        assertTrue(texts.toString(), texts.contains("Hello heading") && texts.contains("Some text here"));
        FormatSample.assertTable(FormatSample.table(html), 0, 0);

        // The third CSV line tests quoting: "So, uth" keeps its comma inside one field, and "say
        // ""hi""" has its doubled quotes collapsed to say "hi"; both land in row 2, below the
        // Region/Total and North/4711 rows.
        DocData csv = read(file("data.csv", "Region,Total\nNorth,4711\n\"So, uth\",\"say \"\"hi\"\"\"\n"));
        Sheet sheet = FormatSample.table(csv);
        FormatSample.assertTable(sheet, 0, 0);
        assertEquals("So, uth", FormatSample.cell(sheet, 2, 0));
        assertEquals("say \"hi\"", FormatSample.cell(sheet, 2, 1));

        // RTF with one paragraph and two table rows, each built from \trowd ... \row; only the
        // presence of each text is checked, not the table's shape.
        DocData rtf = read(file("note.rtf", "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\f0\\fs24 Hello rtf\\par\n"
            + "\\trowd\\cellx2000\\cellx4000\\intbl Region\\cell Total\\cell\\row\n"
            + "\\trowd\\cellx2000\\cellx4000\\intbl North\\cell 4711\\cell\\row\n}"));
        String all = FormatSample.texts(rtf).toString();
        FormatSample.assertContainsAll(all, new String[] {"Hello rtf", "Region", "Total", "North", "4711"});

        // Each line of plain text becomes one run, in order; the trailing newline adds no run
        // because texts drops blank text.
        DocData txt = read(file("lines.txt", "first line\nsecond line\n"));
        assertEquals("[first line, second line]", FormatSample.texts(txt).toString());
    }

    @Test
    public void xlsAndPptMadeWithPoi() throws Exception {
        // The Sales sheet uses rows 1 and 2 and columns 1 and 2, so its table starts at B2 and
        // assertTable below is given 1,1.
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet s = wb.createSheet("Sales");
        // For r=0, row index 1 gets CELLS[0] "Region" and the string "Total"; for r=1, row index 2
        // gets CELLS[2] "North" and the number 4711, which must read back as "4711" with no
        // decimal part.
        for (int r = 0; r < 2; r++) {
            HSSFRow row = s.createRow(r + 1);
            row.createCell(1).setCellValue(FormatSample.CELLS[r * 2]);
            if (r == 0) row.createCell(2).setCellValue("Total");
            else row.createCell(2).setCellValue(4711);
        }
        File xls = new File(tmp.getRoot(), "poi.xls");
        FileOutputStream out = new FileOutputStream(xls);
        wb.write(out);
        out.close();
        DocData fromXls = read(xls);
        FormatSample.assertTable(FormatSample.table(fromXls), 1, 1);

        // PowerPoint through POI's HSLF: a text box title plus a 2x2 Table filled from CELLS, with
        // i/2 as the row and i%2 as the column, so i=3 fills cell (1,1) with "4711".
        SlideShow ppt = new SlideShow();
        Slide slide = ppt.createSlide();
        TextBox title = new TextBox();
        title.setText("Slide title");
        title.setAnchor(new java.awt.Rectangle(50, 20, 400, 40));
        slide.addShape(title);
        Table table = new Table(2, 2);
        for (int i = 0; i < 4; i++)
            table.getCell(i / 2, i % 2).setText(FormatSample.CELLS[i]);
        table.moveTo(50, 100);
        slide.addShape(table);
        File pptFile = new File(tmp.getRoot(), "poi.ppt");
        out = new FileOutputStream(pptFile);
        ppt.write(out);
        out.close();
        // For ppt only the collected texts are checked; the slide table's shape in the model is
        // not asserted.
        String texts = FormatSample.texts(read(pptFile)).toString();
        FormatSample.assertContainsAll(texts, new String[] {"Slide title", "Region", "Total", "North", "4711"});
    }

    @Test
    public void xlsSmallDecimalKeepsItsValue() throws Exception {
        // One numeric cell of 0.00015 at A1; the model must show exactly "0.00015", not a rounded
        // value or an exponent form such as 1.5E-4.
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("Rates").createRow(0).createCell(0).setCellValue(0.00015);
        File xls = new File(tmp.getRoot(), "small.xls");
        FileOutputStream out = new FileOutputStream(xls);
        wb.write(out);
        out.close();
        assertEquals("0.00015", FormatSample.cell(FormatSample.table(read(xls)), 0, 0));
    }

    /**
     * Writes a zip from parts taken as name, content pairs: each even index is an entry name and
     * the following odd index is that entry's UTF-8 content.
     */
    private File zip(String name, String[] parts) throws Exception {
        File f = new File(tmp.getRoot(), name);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < parts.length; i += 2) {
            zos.putNextEntry(new ZipEntry(parts[i]));
            zos.write(parts[i + 1].getBytes("UTF-8"));
        }
        zos.close();
        return f;
    }

    /** An xlsx of one sheet, Sales, holding the given rows; sharedStrings, unless null, are its shared strings. */
    private File xlsx(String name, String sharedStrings, String rows) throws Exception {
        // Namespace declarations shared by workbook, sheet and shared strings: the spreadsheet
        // main namespace as default and the relationships prefix r used by r:id.
        String m = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
            + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
        String[] parts = {
            "xl/workbook.xml", "<workbook " + m + "><sheets><sheet name=\"Sales\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\" Type=\"x\"/></Relationships>",
            "xl/worksheets/sheet1.xml", "<worksheet " + m + "><sheetData>" + rows + "</sheetData></worksheet>",
            "xl/sharedStrings.xml", "<sst " + m + ">" + sharedStrings + "</sst>"};
        // With sharedStrings null, copying the first six elements keeps workbook.xml, its rels and
        // sheet1.xml and drops the sharedStrings.xml pair, so the file has no shared strings part
        // at all.
        return zip(name, sharedStrings == null ? Arrays.copyOf(parts, 6) : parts);
    }

    @Test
    public void docxXlsxMadeByHandAndEpubJpdPdfFromTheExports() throws Exception {
        // The w prefix for the WordprocessingML namespace of the hand-written document.xml.
        String w = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";
        // A docx holding only word/document.xml: one Heading1 paragraph followed by a two-row,
        // two-cell table.
        DocData docx = read(zip("hand.docx", new String[] {
            "word/document.xml", "<w:document " + w + "><w:body><w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr>"
                + "<w:r><w:t>Word title</w:t></w:r></w:p><w:tbl>"
                + "<w:tr><w:tc><w:p><w:r><w:t>Region</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>Total</w:t></w:r></w:p></w:tc></w:tr>"
                + "<w:tr><w:tc><w:p><w:r><w:t>North</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>4711</w:t></w:r></w:p></w:tc></w:tr>"
                + "</w:tbl></w:body></w:document>"}));
        assertTrue(FormatSample.texts(docx).contains("Word title"));
        FormatSample.assertTable(FormatSample.table(docx), 0, 0);

        // Mixes three cell kinds: t="s" cells index the shared strings (0 gives Region, 1 gives
        // Total), A2 is an inline string, and B2 is a plain number.
        DocData xlsx = read(xlsx("hand.xlsx", "<si><t>Region</t></si><si><t>Total</t></si>",
            "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>"
                + "<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>North</t></is></c><c r=\"B2\"><v>4711</v></c></row>"));
        FormatSample.assertTable(FormatSample.table(xlsx), 0, 0);

        // epub from EpubWriter: the chapters' text (the table stays in the book's xdoc part)
        DocData epub = read(FormatSample.write(tmp.getRoot(), "epub"));
        FormatSample.assertContainsAll(FormatSample.texts(epub).toString(), new String[] {"Quarterly report", "Sales rose by 12% in the north"});
        // jpd from the jpd export: the whole document
        DocData jpd = read(FormatSample.write(tmp.getRoot(), "jpd"));
        assertTrue(FormatSample.texts(jpd).contains("Quarterly report"));
        FormatSample.assertTable(FormatSample.table(jpd), 0, 0);
        // pdf from the pdf export: covered with its page image in FormatPdfTest
    }

    /**
     * Rows and cells without r attributes must still be placed by their order: the first row at 0,
     * its cells at columns 0 and 1.
     */
    @Test
    public void xlsxRowsAndCellsWithoutTheirOptionalReferences() throws Exception {
        // Passing null leaves out sharedStrings.xml, so every text cell here is an inline string.
        DocData xlsx = read(xlsx("noref.xlsx", null,
            "<row><c t=\"inlineStr\"><is><t>Region</t></is></c><c t=\"inlineStr\"><is><t>Total</t></is></c></row>"
                + "<row><c t=\"inlineStr\"><is><t>North</t></is></c><c><v>4711</v></c></row>"));
        FormatSample.assertTable(FormatSample.table(xlsx), 0, 0);
    }

    @Test
    public void docWithAPageBreakAfterATableReadsWithTheBreakAtItsParagraph() throws Exception {
        // The .doc is a classpath resource beside this class; it is copied into the temporary
        // folder so that it is read from a file path like the other inputs.
        File f = new File(tmp.getRoot(), "table-then-page-break.doc");
        Files.copy(getClass().getResourceAsStream("table-then-page-break.doc"), f.toPath());
        DocData doc = read(f);
        FormatSample.assertContainsAll(FormatSample.texts(doc).toString(), new String[] {"PARA1", "A", "D", "PARA3 page two"});
        // Each section must have pageBreak set exactly when its text contains PARA3, so the break
        // sits on the paragraph after the table and on no other section.
        for (int i = 0; i < doc.sections.size(); i++) {
            Group g = (Group) doc.sections.get(i);
            assertEquals(g.toString(), g.toString().indexOf("PARA3") >= 0, g.pageBreak);
        }
    }
}
