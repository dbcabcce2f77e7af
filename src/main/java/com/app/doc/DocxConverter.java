/*
 * Converts between a Word docx package and the DocData model in both directions. Reading loads
 * every zip entry into memory and walks the body of word/document.xml. Each paragraph becomes a
 * Group of TextRun2 runs, each table a Sheet of Cells wrapped in a Group, and dc:title becomes the
 * title attribute. Writing builds one dom4j tree per part and streams them into a new zip in a
 * fixed order, converting document units to twips and EMUs. The instance field pictures is reset
 * and filled during each write, so the image relationships and media entries can be numbered to
 * match the references in the body.
 */
package com.app.doc;

import com.hg.util.HgException;
import com.hg.util.StreamUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes Word 2007 documents (.docx: a zip of WordprocessingML parts): paragraphs with
 * their runs (bold, italic, underline, strike, size, color), headings (styles Heading1-9),
 * alignment, page breaks and tables with merged cells. Images, shapes and charts are written as
 * pictures; on reading, images and other parts are not converted.
 */
public class DocxConverter {
	/**
	 * Used only when writing; reading compares local names, so any prefix the source file uses for
	 * this namespace still matches.
	 */
	static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	/** twips (1/1440 inch) per document unit (1/96 inch) */
	private static final int TWIPS = 15;
	/** EMUs (1/914400 inch) per document unit */
	private static final int EMU = 9525;
	/**
	 * Serves both as the r prefix's namespace and as the base of the relationship Type URIs built
	 * in documentRels.
	 */
	private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	/**
	 * Both the pic prefix's namespace and the graphicData uri, which must agree for the picture to
	 * be recognised.
	 */
	private static final String PIC = "http://schemas.openxmlformats.org/drawingml/2006/picture";
	/** the pictures of the document being written, word/media/image1.png... */
	private ArrayList pictures;

	// ---------------------------------------------------------------- reading

	public DocData read(InputStream in) throws Exception {
		// The whole package is held in memory before any part is parsed.
		HashMap parts = readParts(in);
		byte[] xml = (byte[]) parts.get("word/document.xml");
		if (xml == null)
			throw new HgException("docx文件中没有word/document.xml");
		DocData doc = new DocData();
		// Reads the title from docProps/core.xml; if that part is absent the title attribute is
		// left unset.
		readTitle(doc, parts);
		// The root is w:document; child matches on the local name body.
		Element body = child(parse(xml), "body");
		if (body == null)
			throw new HgException("docx文件的word/document.xml中没有body");
		// Only paragraphs and tables at body level are converted; sectPr and any other children
		// are skipped, so page size and margins are not read back.
		for (Iterator it = body.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if (e.getName().equals("p")) {
				doc.sections.add(readParagraph(doc, e));
			} else if (e.getName().equals("tbl")) {
				// Wrapping keeps doc.sections a list of Groups only, which
				// ElementFactory.renderThumbnail relies on when it casts each section to Group.
				Group g = new Group(doc);
				g.children.add(readTable(doc, e));
				doc.sections.add(g);
			}
		}
		return doc;
	}

	/** The entries of a zip as name to bytes. */
	static HashMap readParts(InputStream in) throws IOException {
		// A later entry with a duplicate name replaces the earlier one in the map.
		HashMap parts = new HashMap();
		ZipInputStream zis = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamUtils.copy(zis, bos);
			parts.put(entry.getName(), bos.toByteArray());
		}
		// When the stream yields no entries at all, the result is an IOException rather than an
		// empty map.
		if (parts.size() == 0)
			throw new IOException("不是zip文件");
		return parts;
	}

	static Element parse(byte[] xml) throws Exception {
		// External DTD loading and external entities are turned off, so parsing uses only the
		// bytes given.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return reader.read(new ByteArrayInputStream(xml)).getRootElement();
	}

	/** The first child element of that local name, or null. */
	static Element child(Element e, String name) {
		// A null parent returns null, which lets calls nest, as in child(child(tr, "trPr"),
		// "trHeight"), without null checks.
		if (e == null)
			return null;
		for (Iterator it = e.elementIterator(); it.hasNext();) {
			Element c = (Element) it.next();
			if (c.getName().equals(name))
				return c;
		}
		return null;
	}

	/**
	 * All direct children with that local name, in document order; a null parent gives an empty
	 * list.
	 */
	static List children(Element e, String name) {
		ArrayList list = new ArrayList();
		if (e != null)
			for (Iterator it = e.elementIterator(); it.hasNext();) {
				Element c = (Element) it.next();
				if (c.getName().equals(name))
					list.add(c);
			}
		return list;
	}

	/** The value of the attribute of that local name (w:val...), or "". */
	static String attr(Element e, String name) {
		// Matching on the local name means "val" finds w:val; returning "" lets callers test
		// length() instead of null.
		if (e == null)
			return "";
		for (int i = 0; i < e.attributeCount(); i++)
			if (e.attribute(i).getName().equals(name))
				return e.attribute(i).getValue();
		return "";
	}

	/** dc:title of docProps/core.xml */
	static void readTitle(DocData doc, HashMap parts) throws Exception {
		byte[] core = (byte[]) parts.get("docProps/core.xml");
		if (core != null) {
			// title is looked up as a direct child of the core-properties root.
			Element title = child(parse(core), "title");
			if (title != null && title.getTextTrim().length() > 0)
				doc.attributes.put("title", title.getTextTrim());
		}
	}

	/**
	 * Maps jc center/right as they are and both to justify; any other value keeps the Group's
	 * default alignment.
	 */
	private Group readParagraph(DocData doc, Element p) {
		Group g = new Group(doc);
		Element pPr = child(p, "pPr");
		String jc = attr(child(pPr, "jc"), "val");
		if (jc.equals("center") || jc.equals("right"))
			g.align = jc;
		else if (jc.equals("both"))
			g.align = "justify";
		// Runs inside a hyperlink are read as plain runs; other paragraph children are not
		// converted.
		for (Iterator it = p.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if (e.getName().equals("r"))
				readRun(doc, g, e);
			else if (e.getName().equals("hyperlink"))
				for (Iterator r = children(e, "r").iterator(); r.hasNext();)
					readRun(doc, g, (Element) r.next());
		}
		// Example: pStyle "Heading2" lowercases to "heading2", substring(7) gives "2" and so level
		// 2. "heading" alone or "Heading1Char" fails to parse and leaves level 0.
		String style = attr(child(pPr, "pStyle"), "val").toLowerCase();
		if (style.startsWith("heading")) {
			int level = 0;
			try {
				level = Integer.parseInt(style.substring(7).trim());
			} catch (NumberFormatException e) {
			}
			// This runs after the runs are read because applyHeading rewrites the fonts of runs
			// already in g. Levels 7 to 9 are capped at 6, the highest level applyHeading sizes.
			if (level > 0)
				ElementFactory.applyHeading(g, Math.min(level, 6));
		}
		return g;
	}

	private void readRun(DocData doc, Group g, Element r) {
		// Text from t, tab and br children is joined into one string. A page-type br marks the
		// whole paragraph instead of adding text.
		StringBuffer text = new StringBuffer();
		for (Iterator it = r.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if (e.getName().equals("t"))
				text.append(e.getText());
			else if (e.getName().equals("tab"))
				text.append('\t');
			else if (e.getName().equals("br") && attr(e, "type").equals("page"))
				g.pageBreak = true;
			else if (e.getName().equals("br"))
				text.append('\n');
		}
		// A run with no text adds nothing, though a page break it held has already been set on the
		// paragraph.
		if (text.length() == 0)
			return;
		TextRun2 run = new TextRun2(doc);
		run.text = text.toString();
		Element rPr = child(r, "rPr");
		int style = Font.PLAIN;
		if (isOn(child(rPr, "b")))
			style |= Font.BOLD;
		if (isOn(child(rPr, "i")))
			style |= Font.ITALIC;
		int size = TextRun2.defaultFontSize;
		// sz is in half-points and is parsed with Integer.parseInt, so an odd value truncates: 21
		// gives 14.
		String sz = attr(child(rPr, "sz"), "val");
		if (sz.length() > 0)
			// half-points to document units: 24 (12pt) gives 16
			size = Integer.parseInt(sz) * 2 / 3;
		// Only the ascii font slot is read; hAnsi and eastAsia are ignored here.
		String face = attr(child(rPr, "rFonts"), "ascii");
		run.font = new Font(face.length() > 0 ? face : TextRun2.DEFAULT_FONT_NAME, style, size);
		Element u = child(rPr, "u");
		// Any underline value other than none (double, wave and so on) becomes the single
		// underline value 1.
		run.underline = u != null && !attr(u, "val").equals("none") ? 1 : 0;
		run.strike = isOn(child(rPr, "strike"));
		String color = attr(child(rPr, "color"), "val");
		// "auto" and other non-hex values fail the pattern and leave the run's default color.
		// Example: "FF0000" becomes new Color(0xFF0000).
		if (color.matches("[0-9a-fA-F]{6}"))
			run.color = new Color(Integer.parseInt(color, 16));
		String va = attr(child(rPr, "vertAlign"), "val");
		if (va.equals("superscript"))
			run.verticalAlign = "super";
		else if (va.equals("subscript"))
			run.verticalAlign = "sub";
		g.children.add(run);
	}

	/** a toggle property: present and not val="0"/"false" */
	private static boolean isOn(Element e) {
		// A missing element is off. A bare <w:b/> has val "" and so is on; val "0" or "false" is
		// off.
		if (e == null)
			return false;
		String v = attr(e, "val");
		return !(v.equals("0") || v.equals("false"));
	}

	private Sheet readTable(DocData doc, Element tbl) {
		Sheet sheet = new Sheet(doc);
		ArrayList widths = new ArrayList();
		// gridCol widths are in twips: 1440 / 15 gives 96 units. A column without w gets 80.
		for (Iterator it = children(child(tbl, "tblGrid"), "gridCol").iterator(); it.hasNext();) {
			String w = attr((Element) it.next(), "w");
			widths.add(new Integer(w.length() > 0 ? Integer.parseInt(w) / TWIPS : 80));
		}
		List rows = children(tbl, "tr");
		// the cell starting a vertical merge, by column, while the merge goes on
		HashMap merging = new HashMap();
		StringBuffer heights = new StringBuffer();
		int totalHeight = 0;
		for (int r = 0; r < rows.size(); r++) {
			Element tr = (Element) rows.get(r);
			String h = attr(child(child(tr, "trPr"), "trHeight"), "val");
			// Heights below 24 units, or a missing trHeight, become 24: 300 twips gives 20 and so
			// 24.
			int height = h.length() > 0 ? Math.max(24, Integer.parseInt(h) / TWIPS) : 24;
			heights.append(r > 0 ? "," : "").append(height);
			totalHeight += height;
			// col counts grid columns, advancing by each cell's gridSpan rather than by one per
			// tc.
			int col = 0;
			for (Iterator it = children(tr, "tc").iterator(); it.hasNext();) {
				Element tc = (Element) it.next();
				Element tcPr = child(tc, "tcPr");
				String span = attr(child(tcPr, "gridSpan"), "val");
				int colSpan = span.length() > 0 ? Integer.parseInt(span) : 1;
				Element vMerge = child(tcPr, "vMerge");
				Integer key = new Integer(col);
				// A vMerge without val "restart" continues the merge only if one is open in this
				// same start column. No Cell is made; the top cell gets one more row.
				if (vMerge != null && !attr(vMerge, "val").equals("restart") && merging.containsKey(key)) {
					((Cell) merging.get(key)).rowSpan++;
					col += colSpan;
					continue;
				}
				Cell cell = new Cell(doc);
				cell.gridRow = r;
				cell.gridCol = col;
				cell.colSpan = colSpan;
				cell.rowSpan = 1;
				cell.borderColor = Color.BLACK;
				cell.borderWidth = 1;
				for (Iterator p = children(tc, "p").iterator(); p.hasNext();)
					cell.children.add(readParagraph(doc, (Element) p.next()));
				// A restart, or a continue with no open merge, opens a merge here. A cell without
				// vMerge closes any merge open in its column.
				if (vMerge != null)
					merging.put(key, cell);
				else
					merging.remove(key);
				sheet.children.add(cell);
				col += colSpan;
			}
			// Rows wider than tblGrid pad the width list with 80-unit columns.
			while (widths.size() < col)
				widths.add(new Integer(80));
		}
		// Widths and heights are stored as comma lists; widths 96 and 80 give "96,80" and a sheet
		// width of 176.
		StringBuffer ws = new StringBuffer();
		int totalWidth = 0;
		for (int i = 0; i < widths.size(); i++) {
			ws.append(i > 0 ? "," : "").append(widths.get(i));
			totalWidth += ((Integer) widths.get(i)).intValue();
		}
		sheet.columnWidths = ws.toString();
		sheet.rowHeights = heights.toString();
		sheet.width = totalWidth;
		sheet.height = totalHeight;
		return sheet;
	}

	// ---------------------------------------------------------------- writing

	/**
	 * Writes the sections and body elements: paragraphs, tables (table2), the paragraphs and tables
	 * inside other boxes, and images, shapes and charts as pictures. The zip is finished, the stream
	 * is not closed.
	 */
	public void write(DocData doc, OutputStream out) throws HgException {
		try {
			// Entry order matters: document.xml must be built before its relationships part,
			// because the picture count is only known once every node is written.
			ZipOutputStream zos = new ZipOutputStream(out);
			putXml(zos, "[Content_Types].xml", contentTypes());
			putXml(zos, "_rels/.rels", rels());
			putXml(zos, "docProps/core.xml", core(doc));
			Document dom = DocumentHelper.createDocument();
			Element root = dom.addElement("w:document", W);
			root.addNamespace("r", REL);
			root.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			root.addNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
			root.addNamespace("pic", PIC);
			// Filled by writePicture while nodes are written. Each write starts a fresh list, but
			// calls running at the same time on one instance would share it.
			pictures = new ArrayList();
			Element body = root.addElement("w:body");
			// Sections are written before bodyElements, all straight into the body.
			ArrayList nodes = new ArrayList(doc.sections);
			nodes.addAll(doc.bodyElements);
			for (int i = 0; i < nodes.size(); i++)
				writeNode(body, (ContainerNode) nodes.get(i));
			// sectPr is added last, after every paragraph and table. Example: a page width of 794
			// units becomes w:w 11910 twips.
			Element sect = body.addElement("w:sectPr");
			PageLayout page = doc.getPageContext();
			Element pgSz = sect.addElement("w:pgSz");
			pgSz.addAttribute("w:w", String.valueOf(page.width * TWIPS));
			pgSz.addAttribute("w:h", String.valueOf(page.height * TWIPS));
			Element pgMar = sect.addElement("w:pgMar");
			pgMar.addAttribute("w:top", String.valueOf(page.getTopMargin() * TWIPS));
			pgMar.addAttribute("w:right", String.valueOf(page.getRightMargin() * TWIPS));
			pgMar.addAttribute("w:bottom", String.valueOf(page.getBottomMargin() * TWIPS));
			pgMar.addAttribute("w:left", String.valueOf(page.getLeftMargin() * TWIPS));
			putXml(zos, "word/document.xml", dom);
			putXml(zos, "word/styles.xml", styles());
			// Ids rIdImage1 to rIdImageN here match the r:embed values writePicture set, index for
			// index.
			putXml(zos, "word/_rels/document.xml.rels", documentRels(pictures.size()));
			for (int i = 0; i < pictures.size(); i++) {
				// The file names image1.png onward use the same 1-based index as the
				// relationships.
				zos.putNextEntry(new ZipEntry("word/media/image" + (i + 1) + ".png"));
				ImageIO.write((BufferedImage) pictures.get(i), "png", zos);
				zos.closeEntry();
			}
			// finish writes the zip's central directory while leaving the caller's stream open.
			zos.finish();
			zos.flush();
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	private void writeNode(Element body, ContainerNode node) {
		// A Group is written as its paragraph, followed by any Box children as separate body-level
		// elements after it. Child types other than TextRun2 and Box are not written.
		if (node instanceof Group) {
			Group g = (Group) node;
			writeParagraph(body, g);
			// boxes placed in the paragraph
			for (int i = 0; i < g.children.size(); i++)
				if (g.children.get(i) instanceof Box)
					writeNode(body, (ContainerNode) g.children.get(i));
		} else if (node instanceof Sheet) {
			writeTable(body, (Sheet) node);
		} else if (node instanceof Box && node.children.size() == 0) {
			writePicture(body, (Box) node);
		} else {
			for (int i = 0; i < node.children.size(); i++)
				writeNode(body, (ContainerNode) node.children.get(i));
		}
	}

	private void writeParagraph(Element parent, Group g) {
		Element p = parent.addElement("w:p");
		// pPr is always added, even when it stays empty.
		Element pPr = p.addElement("w:pPr");
		if (g.level > 0)
			pPr.addElement("w:pStyle").addAttribute("w:val", "Heading" + g.level);
		if (g.pageBreak)
			pPr.addElement("w:pageBreakBefore");
		if ("center".equals(g.align) || "right".equals(g.align))
			pPr.addElement("w:jc").addAttribute("w:val", g.align);
		else if ("justify".equals(g.align))
			pPr.addElement("w:jc").addAttribute("w:val", "both");
		for (int i = 0; i < g.children.size(); i++) {
			if (!(g.children.get(i) instanceof TextRun2))
				continue;
			TextRun2 run = (TextRun2) g.children.get(i);
			if (run.text == null || run.text.length() == 0)
				continue;
			Element r = p.addElement("w:r");
			Element rPr = r.addElement("w:rPr");
			if (run.font != null) {
				// The same font name fills the ascii, hAnsi and eastAsia slots.
				rPr.addElement("w:rFonts").addAttribute("w:ascii", run.font.getName())
						.addAttribute("w:hAnsi", run.font.getName()).addAttribute("w:eastAsia", run.font.getName());
				if (run.font.isBold())
					rPr.addElement("w:b");
				if (run.font.isItalic())
					rPr.addElement("w:i");
			}
			if (run.strike)
				rPr.addElement("w:strike");
			if (run.color != null)
				rPr.addElement("w:color").addAttribute("w:val",
						Integer.toHexString(0x1000000 | (run.color.getRGB() & 0xffffff)).substring(1));
			if (run.font != null)
				rPr.addElement("w:sz").addAttribute("w:val", String.valueOf(run.font.getSize() * 3 / 2));
			if (run.underline > 0)
				rPr.addElement("w:u").addAttribute("w:val", "single");
			if ("super".equals(run.verticalAlign) || "sub".equals(run.verticalAlign))
				rPr.addElement("w:vertAlign").addAttribute("w:val", run.verticalAlign + "script");
			// The -1 limit keeps trailing empty pieces, so "a\n" still ends with a br. Empty
			// pieces add no w:t, and xml:space keeps leading and trailing spaces.
			String[] lines = run.text.split("\n", -1);
			for (int k = 0; k < lines.length; k++) {
				if (k > 0)
					r.addElement("w:br");
				String[] tabs = lines[k].split("\t", -1);
				for (int j = 0; j < tabs.length; j++) {
					if (j > 0)
						r.addElement("w:tab");
					if (tabs[j].length() > 0)
						r.addElement("w:t").addAttribute("xml:space", "preserve").setText(tabs[j]);
				}
			}
		}
	}

	/** An image, a shape or a chart drawn as EpubWriter draws it, in a paragraph of its own. */
	private void writePicture(Element body, Box box) {
		// The image's position in pictures is its number n: the media file name, the rIdImage id
		// and the docPr id all use it.
		BufferedImage image = ItemData.toImage(box);
		pictures.add(image);
		String n = String.valueOf(pictures.size());
		// Pixels to EMUs: a 100-pixel width gives cx 952500.
		String cx = String.valueOf(image.getWidth() * EMU), cy = String.valueOf(image.getHeight() * EMU);
		// Each picture is inline in a paragraph of its own.
		Element inline = body.addElement("w:p").addElement("w:r").addElement("w:drawing").addElement("wp:inline");
		inline.addElement("wp:extent").addAttribute("cx", cx).addAttribute("cy", cy);
		inline.addElement("wp:docPr").addAttribute("id", n).addAttribute("name", "Picture " + n);
		Element pic = inline.addElement("a:graphic").addElement("a:graphicData").addAttribute("uri", PIC).addElement("pic:pic");
		Element nvPicPr = pic.addElement("pic:nvPicPr");
		nvPicPr.addElement("pic:cNvPr").addAttribute("id", n).addAttribute("name", "image" + n + ".png");
		nvPicPr.addElement("pic:cNvPicPr");
		Element blipFill = pic.addElement("pic:blipFill");
		blipFill.addElement("a:blip").addAttribute("r:embed", "rIdImage" + n);
		blipFill.addElement("a:stretch").addElement("a:fillRect");
		Element spPr = pic.addElement("pic:spPr");
		Element xfrm = spPr.addElement("a:xfrm");
		xfrm.addElement("a:off").addAttribute("x", "0").addAttribute("y", "0");
		xfrm.addElement("a:ext").addAttribute("cx", cx).addAttribute("cy", cy);
		spPr.addElement("a:prstGeom").addAttribute("prst", "rect").addElement("a:avLst");
	}

	private void writeTable(Element body, Sheet sheet) {
		int[] widths = sheet.getColumnWidths();
		int[] heights = sheet.getRowHeights();
		// grid holds each cell at its origin; covered marks every other slot its row and column
		// spans reach. Spans below 1 count as 1, and cells outside the grid are ignored.
		Cell[][] grid = new Cell[heights.length][widths.length];
		boolean[][] covered = new boolean[heights.length][widths.length];
		for (int i = 0; i < sheet.children.size(); i++) {
			if (!(sheet.children.get(i) instanceof Cell))
				continue;
			Cell c = (Cell) sheet.children.get(i);
			if (c.gridRow < heights.length && c.gridCol < widths.length) {
				grid[c.gridRow][c.gridCol] = c;
				for (int r = c.gridRow; r < Math.min(heights.length, c.gridRow + Math.max(1, c.rowSpan)); r++)
					for (int k = c.gridCol; k < Math.min(widths.length, c.gridCol + Math.max(1, c.colSpan)); k++)
						if (r != c.gridRow || k != c.gridCol)
							covered[r][k] = true;
			}
		}
		Element tbl = body.addElement("w:tbl");
		Element borders = tbl.addElement("w:tblPr").addElement("w:tblBorders");
		String[] sides = { "top", "left", "bottom", "right", "insideH", "insideV" };
		for (int i = 0; i < sides.length; i++)
			borders.addElement("w:" + sides[i]).addAttribute("w:val", "single").addAttribute("w:sz", "4");
		Element tblGrid = tbl.addElement("w:tblGrid");
		for (int i = 0; i < widths.length; i++)
			tblGrid.addElement("w:gridCol").addAttribute("w:w", String.valueOf(widths[i] * TWIPS));
		for (int r = 0; r < heights.length; r++) {
			Element tr = tbl.addElement("w:tr");
			tr.addElement("w:trPr").addElement("w:trHeight").addAttribute("w:val", String.valueOf(heights[r] * TWIPS));
			for (int k = 0; k < widths.length; k++) {
				Cell c = grid[r][k];
				// For a covered slot with no cell, the nearest cell above in this column is found.
				// Example: a cell at row 0 with rowSpan 3 yields vMerge continuations in rows 1
				// and 2, with its gridSpan.
				if (c == null && covered[r][k]) {
					// under a cell that spans rows: a continued vertical merge, as wide as it
					Cell top = null;
					for (int rr = r - 1; rr >= 0 && top == null; rr--)
						if (grid[rr][k] != null)
							top = grid[rr][k];
					// When no cell above spans down to this row, no tc is written for the slot.
					if (top == null || top.gridRow + top.rowSpan <= r) {
						continue;
					}
					Element tc = tr.addElement("w:tc");
					Element tcPr = tc.addElement("w:tcPr");
					if (top.colSpan > 1)
						tcPr.addElement("w:gridSpan").addAttribute("w:val", String.valueOf(top.colSpan));
					tcPr.addElement("w:vMerge");
					tc.addElement("w:p");
					// Skips the columns the continuation's gridSpan already covers.
					k += Math.max(1, top.colSpan) - 1;
					continue;
				}
				// An empty uncovered slot still gets a tc, so every row keeps its full column
				// count.
				Element tc = tr.addElement("w:tc");
				Element tcPr = tc.addElement("w:tcPr");
				if (c != null && c.colSpan > 1)
					tcPr.addElement("w:gridSpan").addAttribute("w:val", String.valueOf(c.colSpan));
				if (c != null && c.rowSpan > 1)
					tcPr.addElement("w:vMerge").addAttribute("w:val", "restart");
				// Counts the children present before the content, so an unchanged count shows that
				// the content added nothing.
				int before = tc.elements().size();
				if (c != null)
					for (int i = 0; i < c.children.size(); i++)
						writeNode(tc, (ContainerNode) c.children.get(i));
				// a cell ends with a paragraph
				if (tc.elements().size() == before || !((Element) tc.elements().get(tc.elements().size() - 1)).getName().equals("p"))
					tc.addElement("w:p");
				// Moves past the columns the cell's gridSpan covers.
				if (c != null)
					k += Math.max(1, c.colSpan) - 1;
			}
		}
		// a table is followed by a paragraph
		body.addElement("w:p");
	}

	private static Document contentTypes() {
		Document dom = DocumentHelper.createDocument();
		// Defaults cover rels, xml and png parts by extension, including every media image.
		// Overrides give the three main parts their specific types.
		Element types = dom.addElement("Types", "http://schemas.openxmlformats.org/package/2006/content-types");
		types.addElement("Default").addAttribute("Extension", "rels")
				.addAttribute("ContentType", "application/vnd.openxmlformats-package.relationships+xml");
		types.addElement("Default").addAttribute("Extension", "xml").addAttribute("ContentType", "application/xml");
		types.addElement("Default").addAttribute("Extension", "png").addAttribute("ContentType", "image/png");
		types.addElement("Override").addAttribute("PartName", "/word/document.xml").addAttribute("ContentType",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml");
		types.addElement("Override").addAttribute("PartName", "/word/styles.xml").addAttribute("ContentType",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml");
		types.addElement("Override").addAttribute("PartName", "/docProps/core.xml")
				.addAttribute("ContentType", "application/vnd.openxmlformats-package.core-properties+xml");
		return dom;
	}

	private static Document rels() {
		Document dom = DocumentHelper.createDocument();
		// Package-level relationships pointing to the main document and the core properties.
		Element rels = dom.addElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
		rels.addElement("Relationship").addAttribute("Id", "rId1").addAttribute("Type",
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument")
				.addAttribute("Target", "word/document.xml");
		rels.addElement("Relationship").addAttribute("Id", "rId2").addAttribute("Type",
				"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties")
				.addAttribute("Target", "docProps/core.xml");
		return dom;
	}

	/** the styles the paragraphs refer to: Heading1-9 */
	private static Document styles() {
		Document dom = DocumentHelper.createDocument();
		Element styles = dom.addElement("w:styles", W);
		// Each style sets only keepNext and an outline level from 0 to 8. Heading size and bold
		// come from the run properties writeParagraph writes.
		for (int i = 1; i <= 9; i++) {
			Element style = styles.addElement("w:style").addAttribute("w:type", "paragraph").addAttribute("w:styleId", "Heading" + i);
			style.addElement("w:name").addAttribute("w:val", "heading " + i);
			Element pPr = style.addElement("w:pPr");
			pPr.addElement("w:keepNext");
			pPr.addElement("w:outlineLvl").addAttribute("w:val", String.valueOf(i - 1));
		}
		return dom;
	}

	/** word/document.xml's relationships: the styles and the pictures */
	private static Document documentRels(int pictureCount) {
		Document dom = DocumentHelper.createDocument();
		Element rels = dom.addElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
		// Targets are relative to word/, so media/image1.png resolves to word/media/image1.png.
		rels.addElement("Relationship").addAttribute("Id", "rIdStyles").addAttribute("Type", REL + "/styles")
				.addAttribute("Target", "styles.xml");
		for (int i = 1; i <= pictureCount; i++)
			rels.addElement("Relationship").addAttribute("Id", "rIdImage" + i).addAttribute("Type", REL + "/image")
					.addAttribute("Target", "media/image" + i + ".png");
		return dom;
	}

	private static Document core(DocData doc) {
		Document dom = DocumentHelper.createDocument();
		Element cp = dom.addElement("cp:coreProperties",
				"http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
		cp.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
		// Title and author come from the document's attributes.
		cp.addElement("dc:title").setText(doc.getAttr("title"));
		cp.addElement("dc:creator").setText(doc.getAttr("author"));
		return dom;
	}

	private static void putXml(ZipOutputStream zos, String name, Document dom) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		// A new writer is made for each entry. It is only flushed, so the zip stream stays open
		// for the next putNextEntry.
		OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		XMLWriter writer = new XMLWriter(zos, format);
		writer.write(dom);
		writer.flush();
		zos.closeEntry();
	}
}
