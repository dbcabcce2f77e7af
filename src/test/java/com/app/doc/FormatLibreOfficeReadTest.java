package com.app.doc;

import static org.junit.Assert.assertTrue;

import com.hg.xdoc.XDocIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files LibreOffice made, read through XDocIO into the model. In src/test/resources/com/app/doc/lo,
 * from doc.html (a heading, a paragraph and the 2x2 table of FormatSample.CELLS), sheet.csv and
 * slides.fodp: `soffice --headless --convert-to docx doc.html`, then doc and rtf from the docx; xls
 * and xlsx from the csv; ppt and pptx from the fodp (the ppt's 430 KB preview image taken out of
 * its SummaryInformation with POI). The ppt keeps its table as single text shapes.
 */
public class FormatLibreOfficeReadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * XDocIO reads from a path, so the resource is copied to a temp file under the same name. If
     * the resource is missing, `in` is null and the read fails with a NullPointerException.
     */
    private DocData read(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        InputStream in = getClass().getResourceAsStream("lo/" + name);
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        // `read` returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        out.close();
        in.close();
        return XDocIO.read(f.getPath()).getDocData();
    }

    private static void assertTexts(String name, DocData doc, String[] parts) {
        // The texts are compared whole and trimmed, so each part must equal one text run exactly.
        List texts = FormatSample.texts(doc);
        for (int i = 0; i < parts.length; i++)
            assertTrue(name + ": no '" + parts[i] + "' in " + texts, texts.contains(parts[i]));
    }

    @Test
    public void writerDocumentsKeepTheTextAndTheTableCells() throws Exception {
        String[] docText = {"Quarterly report", "Sales rose in the north"};
        String[] names = {"doc.docx", "doc.doc", "doc.rtf"};
        for (int i = 0; i < names.length; i++) {
            DocData doc = read(names[i]);
            assertTexts(names[i], doc, docText);
            assertTexts(names[i], doc, FormatSample.CELLS);
            FormatSample.assertTable(FormatSample.table(doc), 0, 0);
        }
    }

    @Test
    public void calcSheetsKeepTheCells() throws Exception {
        FormatSample.assertTable(FormatSample.table(read("sheet.xls")), 0, 0);
        FormatSample.assertTable(FormatSample.table(read("sheet.xlsx")), 0, 0);
    }

    @Test
    public void impressSlidesKeepTheTextAndTheTableCells() throws Exception {
        String[] names = {"slides.ppt", "slides.pptx"};
        for (int i = 0; i < names.length; i++) {
            DocData doc = read(names[i]);
            assertTexts(names[i], doc, new String[] {"Slide title"});
            assertTexts(names[i], doc, FormatSample.CELLS);
        }
        // The ppt is checked only for its cell texts, since its table reads back as separate text
        // shapes rather than a Sheet.
        FormatSample.assertTable(FormatSample.table(read("slides.pptx")), 0, 0);
    }
}
