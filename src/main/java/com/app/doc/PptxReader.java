/*
 * Converts a .pptx into a slide DocData in page order. read gets the zip parts, sizes the page
 * from sldSz, and maps relationship ids to part paths. It then walks sldIdLst to find each slide's
 * XML. readShapes fills a page box per slide: text shapes become boxes of paragraphs via place and
 * readParagraph, and table frames become sheets via readTable. Slides whose part cannot be found
 * are left out.
 */
package com.app.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Reads PowerPoint 2007 presentations (.pptx: a zip of PresentationML parts) into a slide
 * document, as SlideShowConverter does for .ppt: one section per slide holding a page-sized box,
 * and in it one box per shape at its position with the shape's paragraphs, and a table per table
 * frame. Pictures and charts are not converted.
 */
public class PptxReader {
	/** EMUs per document unit (1/96 inch) */
	private static final int EMU = 9525;
	/**
	 * sldId carries its part link in the relationships namespace, so the lookup needs this
	 * qualified name.
	 */
	private static final Namespace R_NS = Namespace.get("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

	public DocData read(InputStream in) throws Exception {
		// Zip entry path to the entry's bytes.
		HashMap parts = DocxConverter.readParts(in);
		byte[] pres = (byte[]) parts.get("ppt/presentation.xml");
		if (pres == null)
			throw new HgException("pptx文件中没有ppt/presentation.xml");
		DocData doc = new DocData();
		doc.attributes.put("view", "slide");
		DocxConverter.readTitle(doc, parts);
		Element root = DocxConverter.parse(pres);
		Element size = DocxConverter.child(root, "sldSz");
		PageLayout layout = doc.getPageLayout();
		if (size != null) {
			// Integer division: a cx of 9144000 gives 960 units.
			layout.width = Integer.parseInt(size.attributeValue("cx")) / EMU;
			layout.height = Integer.parseInt(size.attributeValue("cy")) / EMU;
		}
		// Shapes carry absolute slide positions, so the page has no margins.
		layout.setAllMargins(0);
		HashMap targets = new HashMap();
		byte[] rels = (byte[]) parts.get("ppt/_rels/presentation.xml.rels");
		if (rels != null)
			for (Iterator it = DocxConverter.children(DocxConverter.parse(rels), "Relationship").iterator(); it.hasNext();) {
				Element r = (Element) it.next();
				// Targets are relative to ppt/, so "slides/slide1.xml" becomes
				// "ppt/slides/slide1.xml", matching the part keys.
				targets.put(r.attributeValue("Id"), "ppt/" + r.attributeValue("Target", ""));
			}
		// This list fixes the slide order, not the relationship order.
		List ids = DocxConverter.children(DocxConverter.child(root, "sldIdLst"), "sldId");
		for (int i = 0; i < ids.size(); i++) {
			// r:id, not the slide's own id attribute
			byte[] xml = (byte[]) parts.get(targets.get(((Element) ids.get(i)).attributeValue(QName.get("id", R_NS))));
			// An unknown id or missing part drops that slide rather than failing.
			if (xml == null)
				continue;
			Box page = new Box(doc);
			page.width = layout.width;
			page.height = layout.height;
			readShapes(doc, page, DocxConverter.child(DocxConverter.child(DocxConverter.parse(xml), "cSld"), "spTree"));
			// Each slide is one section holding only its page box, which the title step below
			// relies on.
			Group g = new Group(doc);
			g.children.add(page);
			doc.sections.add(g);
		}
		// the title is the text of the first slide's first paragraph, unless the file has one
		if (doc.getAttr("title").length() == 0 && doc.sections.size() > 0) {
			Box page = (Box) ((Group) doc.sections.get(0)).children.get(0);
			// The first child may be a table sheet, whose children are cells, not paragraphs.
			if (page.children.size() > 0 && ((Box) page.children.get(0)).children.size() > 0)
				doc.attributes.put("title", ((Box) page.children.get(0)).children.get(0).toString());
		}
		return doc;
	}

	private void readShapes(DocData doc, Box page, Element tree) {
		if (tree == null)
			return;
		// Shapes are added in tree order, which is the slide's back-to-front order.
		for (Iterator it = tree.elementIterator(); it.hasNext();) {
			Element sp = (Element) it.next();
			if (sp.getName().equals("grpSp")) {
				// Children of a group shape go straight onto the same page.
				readShapes(doc, page, sp);
				continue;
			}
			// child is asked for on every element, so this is non-null only when the whole
			// graphic/graphicData/tbl chain exists.
			Element tbl = DocxConverter.child(DocxConverter.child(DocxConverter.child(sp, "graphic"), "graphicData"), "tbl");
			if (sp.getName().equals("graphicFrame") && tbl != null)
				page.children.add(readTable(doc, DocxConverter.child(sp, "xfrm"), tbl));
			// A graphicFrame ends here after its table is added; pictures and other kinds add
			// nothing.
			if (!sp.getName().equals("sp"))
				continue;
			Element body = DocxConverter.child(sp, "txBody");
			// Shapes without a text body, such as plain drawings, are skipped.
			if (body == null)
				continue;
			Box box = new Box(doc);
			place(box, DocxConverter.child(DocxConverter.child(sp, "spPr"), "xfrm"));
			for (Iterator p = DocxConverter.children(body, "p").iterator(); p.hasNext();)
				box.children.add(readParagraph(doc, (Element) p.next()));
			page.children.add(box);
		}
	}

	/**
	 * If off or ext is missing, the box keeps its default position and size.
	 */
	private static void place(Box box, Element xfrm) {
		Element off = DocxConverter.child(xfrm, "off");
		Element ext = DocxConverter.child(xfrm, "ext");
		if (off != null && ext != null) {
			box.x = (int) (Long.parseLong(off.attributeValue("x")) / EMU);
			box.y = (int) (Long.parseLong(off.attributeValue("y")) / EMU);
			box.width = (int) (Long.parseLong(ext.attributeValue("cx")) / EMU);
			box.height = (int) (Long.parseLong(ext.attributeValue("cy")) / EMU);
		}
	}

	/** A DrawingML table (a:tbl): one cell per a:tc that no merge covers, with its paragraphs. */
	private Sheet readTable(DocData doc, Element xfrm, Element tbl) {
		// Widths and row heights are collected as comma lists in EMU divided down, e.g. "320,320".
		Sheet sheet = new Sheet(doc);
		place(sheet, xfrm);
		StringBuffer widths = new StringBuffer();
		for (Iterator it = DocxConverter.children(DocxConverter.child(tbl, "tblGrid"), "gridCol").iterator(); it.hasNext();)
			widths.append(widths.length() > 0 ? "," : "").append(Long.parseLong(((Element) it.next()).attributeValue("w", "0")) / EMU);
		StringBuffer heights = new StringBuffer();
		List rows = DocxConverter.children(tbl, "tr");
		for (int r = 0; r < rows.size(); r++) {
			Element tr = (Element) rows.get(r);
			heights.append(r > 0 ? "," : "").append(Long.parseLong(tr.attributeValue("h", "0")) / EMU);
			List tcs = DocxConverter.children(tr, "tc");
			for (int c = 0; c < tcs.size(); c++) {
				Element tc = (Element) tcs.get(c);
				// Continuation cells of a merge are skipped. c still counts them, so it stays the
				// true grid column.
				if (tc.attributeValue("hMerge", "0").equals("1") || tc.attributeValue("vMerge", "0").equals("1"))
					continue;
				Cell cell = new Cell(doc);
				cell.gridRow = r;
				cell.gridCol = c;
				// Absent spans default to 1.
				cell.rowSpan = Integer.parseInt(tc.attributeValue("rowSpan", "1"));
				cell.colSpan = Integer.parseInt(tc.attributeValue("gridSpan", "1"));
				for (Iterator p = DocxConverter.children(DocxConverter.child(tc, "txBody"), "p").iterator(); p.hasNext();)
					cell.children.add(readParagraph(doc, (Element) p.next()));
				sheet.children.add(cell);
			}
		}
		sheet.columnWidths = widths.toString();
		sheet.rowHeights = heights.toString();
		// Runs only after both lists are set.
		sheet.layout();
		return sheet;
	}

	private Group readParagraph(DocData doc, Element p) {
		Group g = new Group(doc);
		// Other alignments, including justified, keep the group's default.
		String algn = DocxConverter.attr(DocxConverter.child(p, "pPr"), "algn");
		if (algn.equals("ctr"))
			g.align = "center";
		else if (algn.equals("r"))
			g.align = "right";
		for (Iterator it = p.elementIterator(); it.hasNext();) {
			Element r = (Element) it.next();
			// Only a:r runs carry text here; line breaks and fields are dropped.
			if (!r.getName().equals("r"))
				continue;
			Element t = DocxConverter.child(r, "t");
			if (t == null || t.getText().length() == 0)
				continue;
			TextRun2 run = new TextRun2(doc);
			run.text = t.getText();
			Element rPr = DocxConverter.child(r, "rPr");
			int style = Font.PLAIN;
			if (DocxConverter.attr(rPr, "b").equals("1"))
				style |= Font.BOLD;
			if (DocxConverter.attr(rPr, "i").equals("1"))
				style |= Font.ITALIC;
			String sz = DocxConverter.attr(rPr, "sz");
			// hundredths of a point to units: 1800 (18pt) gives 24
			int size = sz.length() > 0 ? Integer.parseInt(sz) * 4 / 300 : TextRun2.defaultFontSize;
			run.font = new Font(TextRun2.DEFAULT_FONT_NAME, style, size);
			String u = DocxConverter.attr(rPr, "u");
			// Any underline style except none becomes a single underline.
			run.underline = u.length() > 0 && !u.equals("none") ? 1 : 0;
			String strike = DocxConverter.attr(rPr, "strike");
			run.strike = strike.length() > 0 && !strike.equals("noStrike");
			String color = DocxConverter.attr(DocxConverter.child(DocxConverter.child(rPr, "solidFill"), "srgbClr"), "val");
			// Only a literal six-digit RGB is used; theme colors leave the run's default color.
			if (color.matches("[0-9a-fA-F]{6}"))
				run.color = new Color(Integer.parseInt(color, 16));
			g.children.add(run);
		}
		return g;
	}
}
