/*
 * Builds one DocData from an EPUB archive read as a map of entry path to bytes, following
 * container.xml to the package file, mapping manifest ids to hrefs, then parsing each spine
 * entry's XHTML as UTF-8 and moving its sections and body elements into the combined document.
 */
package com.app.doc;

import com.hg.util.HgException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Reads an EPUB book: the package file named by META-INF/container.xml gives the title and the
 * reading order (spine); each XHTML part is read by HtmlDocumentParser and its paragraphs and
 * elements are appended in that order, each part starting on a new page.
 */
public class EpubReader {

	public DocData read(InputStream in) throws Exception {
		HashMap parts = DocxConverter.readParts(in);
		byte[] container = (byte[]) parts.get("META-INF/container.xml");
		if (container == null)
			throw new HgException("epub文件中没有META-INF/container.xml");
		Element rootfile = DocxConverter.child(DocxConverter.child(DocxConverter.parse(container), "rootfiles"), "rootfile");
		// A missing rootfile element leaves the path empty instead of failing here.
		String opfPath = rootfile == null ? "" : rootfile.attributeValue("full-path", "");
		byte[] opf = (byte[]) parts.get(opfPath);
		if (opf == null)
			throw new HgException("epub文件中没有包文件" + opfPath);
		// Manifest hrefs are relative to the package file's folder, e.g. "OEBPS/content.opf" gives
		// "OEBPS/", so "ch1.xhtml" is looked up as "OEBPS/ch1.xhtml".
		String base = opfPath.lastIndexOf('/') >= 0 ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
		Element pkg = DocxConverter.parse(opf);
		DocData doc = new DocData();
		Element title = DocxConverter.child(DocxConverter.child(pkg, "metadata"), "title");
		if (title != null)
			doc.attributes.put("title", title.getTextTrim());
		Element creator = DocxConverter.child(DocxConverter.child(pkg, "metadata"), "creator");
		if (creator != null)
			doc.attributes.put("author", creator.getTextTrim());
		HashMap hrefs = new HashMap();
		for (Iterator it = DocxConverter.children(DocxConverter.child(pkg, "manifest"), "item").iterator(); it.hasNext();) {
			Element item = (Element) it.next();
			hrefs.put(item.attributeValue("id"), item.attributeValue("href"));
		}
		List spine = DocxConverter.children(DocxConverter.child(pkg, "spine"), "itemref");
		for (int i = 0; i < spine.size(); i++) {
			// A spine entry whose idref has no manifest item, or whose file is absent from the
			// archive, is skipped.
			String href = (String) hrefs.get(((Element) spine.get(i)).attributeValue("idref"));
			byte[] xhtml = href == null ? null : (byte[]) parts.get(base + href);
			if (xhtml == null)
				continue;
			DocData part = HtmlDocumentParser.parse(new InputStreamReader(new ByteArrayInputStream(xhtml), "UTF-8"), base + href);
			for (int k = 0; k < part.sections.size(); k++) {
				ContainerNode node = (ContainerNode) part.sections.get(k);
				// Nodes are re-attached to the combined document so they resolve against it rather
				// than the per-part DocData.
				node.setContext(doc);
				// Only the first section of the second and later parts gets the page break, and
				// only when it is a Group.
				if (k == 0 && i > 0 && node instanceof Group)
					((Group) node).pageBreak = true;
				doc.sections.add(node);
			}
			for (int k = 0; k < part.bodyElements.size(); k++) {
				ContainerNode node = (ContainerNode) part.bodyElements.get(k);
				node.setContext(doc);
				doc.bodyElements.add(node);
			}
		}
		return doc;
	}
}
