/*
 * Reads a document from a zip stream by scanning its entries for one fixed entry path and parsing
 * only that entry as document XML.
 */
package com.app.doc;

import com.hg.util.HgException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DocumentZipReader {
   public static DocData readDocument(InputStream is)
         throws IOException, HgException {
      DocData doc = null;
      ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(is));

      ZipEntry entry;
      while((entry = zipIn.getNextEntry()) != null) {
         if(entry.getName().equals("com/hg/jpd/0/src")) {
            doc = DocXml.readDocumentStream(zipIn);
            break;
         }
      }

      zipIn.close();
      // A zip without that entry yields a new empty DocData, never null.
      return doc != null ? doc : new DocData();
   }
}
