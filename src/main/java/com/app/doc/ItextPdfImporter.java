package com.app.doc;

import java.io.InputStream;
import java.util.HashMap;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Reads the text of a PDF file through iText: one paragraph per text line, and a page break
 * before each page after the first. The document title comes from the PDF's Title entry.
 */
public class ItextPdfImporter {

	public DocData read(InputStream in) throws Exception {
		// The reader is closed in the finally block, also when extraction fails.
		PdfReader reader = new PdfReader(in);
		try {
			DocData doc = new DocData();
			HashMap info = reader.getInfo();
			// Title and author are copied only when the PDF's info has them.
			if (info != null && info.get("Title") != null)
				doc.attributes.put("title", info.get("Title").toString());
			if (info != null && info.get("Author") != null)
				doc.attributes.put("author", info.get("Author").toString());
			PdfTextExtractor extractor = new PdfTextExtractor(reader);
			// iText numbers pages from 1.
			for (int page = 1; page <= reader.getNumberOfPages(); page++) {
				// Splits on LF or CRLF. A page with no text still yields one empty paragraph,
				// because splitting "" gives [""].
				String[] lines = extractor.getTextFromPage(page).split("\r?\n");
				for (int i = 0; i < lines.length; i++) {
					Group line = new Group(doc);
					// Only the first line of each page after page 1 breaks the page.
					line.pageBreak = page > 1 && i == 0;
					line.addTextRun(lines[i]);
					doc.sections.add(line);
				}
			}
			return doc;
		} finally {
			reader.close();
		}
	}
}
