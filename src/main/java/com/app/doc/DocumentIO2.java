/*
 * Static entry points that load DocData from files or streams and write it to files or streams,
 * with FileUtils opening the streams and DocumentIO doing the format work. Every read path ends in
 * parseStreamWith and every write path in writeDocumentWith. Each of those two holds an
 * XDocRequest for the length of the call and releases its slot afterwards. Overloads without an
 * options argument pass a new empty HashMap.
 */
package com.app.doc;

import com.hg.util.FileUtils;
import com.hg.util.HgException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class DocumentIO2 {

    /**
     * An empty or null mime falls back to the detected type (a server's content type that names no
     * readable format: the path's extension). A non-empty encoding is appended
     * after a comma, e.g. "text/plain" and "UTF-8" give "text/plain,UTF-8". The stream is closed
     * even when parsing fails.
     */
    public static DocData loadDocument(String file, String mime) throws Exception {
        // The input stream is opened before the type is resolved.
        FileUtils fu = new FileUtils(file);
        InputStream fis = fu.openInputStream();
        if (mime == null || mime.length() == 0) {
            // A detected type without a '/' is used unchanged; only types with a slash go through
            // readFormat.
            mime = fu.getMimeType();
            // 服务器所给的类型：可读的格式取其格式名，否则由路径的扩展名决定
            if (mime.indexOf('/') >= 0) {
                String format = ElementFactory.readFormat(mime);
                // An empty format name means readFormat found no readable format, so detection
                // falls back to the file path.
                mime = format.length() > 0 ? format : ElementFactory.detectFormat(file);
            }
        }
        if (fu.getEncoding().length() > 0) {
            mime = mime + "," + fu.getEncoding();
        }
        try {
            // The final mime string, with any encoding suffix, is passed on with the original
            // path.
            DocData parseDocument = parseDocument(fis, mime, file);
            return parseDocument;
        } finally {
            fis.close();
        }
    }

    private static DocData parseDocument(InputStream is, String mime, String file) throws Exception {
        // Each call gets its own empty options map.
        return parseStreamWith(is, mime, file, new HashMap());
    }

    public static DocData parseStream(InputStream is, String mime) throws Exception {
        // A bare stream has no path, so an empty file name is passed.
        return parseDocument(is, mime, "");
    }

    public static DocData parseStreamWith(InputStream is, String mime, String file, Map options) throws Exception {
        XDocRequest sess = null;
        try {
            // The request is created before reading. If its constructor throws, sess stays null
            // and no slot is released.
            sess = new XDocRequest(null, null);
            DocData ReadStreamWithOptions = DocumentIO.readStreamWithOptions(is, mime, file, options);
            return ReadStreamWithOptions;
        } finally {
            if (sess != null) {
                sess.releaseSlot();
            }
        }
    }

    public static void saveDocument(DocData doc, String file) throws Exception {
        // The output type is derived from the file name by DocumentIO.getFileType.
        saveDocumentWith(doc, file, DocumentIO.getFileType(file), new HashMap());
    }

    public static void saveDocumentTo(DocData doc, String file, String mime) throws Exception {
        saveDocumentWith(doc, file, mime, new HashMap());
    }

    public static void writeDocument(DocData doc, OutputStream out, String mime) throws Exception {
        writeDocumentWith(doc, out, mime, new HashMap());
    }

    /**
     * The output is always flushed and closed. IOExceptions while closing are thrown unless
     * writing has already failed.
     */
    public static void saveDocumentWith(DocData doc, String file, String mime, Map options) throws Exception {
        OutputStream out = new FileUtils(file).openOutputStream();
        boolean written = false;
        try {
            writeDocumentWith(doc, out, mime, options);
            // Set only after writing returns, so a failed write's exception is not replaced by a
            // later close failure.
            written = true;
        } catch (HgException e2) {
            throw e2;
        } finally {
            try {
                out.flush();
                out.close();
            } catch (IOException e3) {
                if (written) {
                    throw e3;
                }
            }
        }
    }

    public static void writeDocumentWith(DocData doc, OutputStream out, String mime, Map options) throws Exception {
        XDocRequest sess = null;
        try {
            // Held for the whole write and released in finally, whether writeFormat returns or
            // throws.
            sess = new XDocRequest(null, null);
            DocumentIO.writeFormat(doc, out, mime, options);
        } finally {
            if (sess != null) {
                sess.releaseSlot();
            }
        }
    }
}
