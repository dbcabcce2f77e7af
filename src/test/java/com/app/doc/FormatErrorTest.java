/*
 * Checks the messages that XDocIO gives for an unsupported output extension and for corrupt input
 * files. readError writes the given bytes under a name whose extension picks the reader and
 * returns the exception text. The test fails if the file was read without an exception. A corrupt
 * PDF is the exception to this: it reads into a document whose text carries the reader's message.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.xdoc.XDoc;
import com.hg.xdoc.XDocIO;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An unknown output extension and corrupt input files give the writer's or reader's message. */
public class FormatErrorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The result is e.toString(), which puts the exception class name before the message. That
     * prefix is why the callers' indexOf(...) > 0 checks can succeed.
     */
    private String readError(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        try {
            XDocIO.read(f.getPath());
        } catch (Exception e) {
            return e.toString();
        }
        fail(name + " was read");
        return null;
    }

    /**
     * A valid zip holding only a mimetype entry. The zip reader accepts it, but the epub reader
     * finds no META-INF/container.xml.
     */
    private static byte[] emptyZip() throws Exception {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(buf);
        zos.putNextEntry(new java.util.zip.ZipEntry("mimetype"));
        zos.write("application/epub+zip".getBytes());
        zos.close();
        return buf.toByteArray();
    }

    @Test
    public void unknownOutputFormatAndCorruptFiles() throws Exception {
        // The sample is written as xdoc and read back, which gives an XDoc to hand to the writer.
        XDoc doc = XDocIO.read(FormatSample.write(tmp.getRoot(), "xdoc").getPath());
        try {
            XDocIO.write(doc, new File(tmp.getRoot(), "out.qqq").getPath());
            fail();
        } catch (Exception e) {
            // The message is compared whole, and it ends with the extension without its dot.
            assertEquals("不支持的输出格式qqq", e.getMessage());
        }

        // Plain text fails the xls header read. "PK\3\4" is a zip local-header signature followed
        // by junk, and "PK\5\6" is an end-of-directory signature alone (Java octal escapes). Both
        // are rejected as not zip.
        assertTrue(readError("bad.xls", "garbage".getBytes()).indexOf("Unable to read entire header") > 0);
        assertTrue(readError("bad.docx", "PK\3\4garbage".getBytes()).indexOf("不是zip文件") > 0);
        assertTrue(readError("bad.epub", "PK\5\6".getBytes()).indexOf("不是zip文件") > 0);
        assertTrue(readError("bare.epub", emptyZip()).indexOf("epub文件中没有META-INF/container.xml") > 0);

        // a corrupt pdf gives a document that shows the reader's message
        File pdf = new File(tmp.getRoot(), "bad.pdf");
        // Reading this file does not throw; the texts of the returned document carry the PDF
        // reader's message instead.
        Files.write(pdf.toPath(), "%PDF-1.4 junk".getBytes());
        assertTrue(FormatSample.texts(XDocIO.read(pdf.getPath()).getDocData()).toString().indexOf("This may not be a PDF File") >= 0);
    }
}
