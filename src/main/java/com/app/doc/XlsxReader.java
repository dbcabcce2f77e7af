/*
 * Unzips the workbook into parts, then maps each sheet's relationship id to its worksheet part and
 * builds one Sheet per non-empty worksheet through readSheet, each wrapped in its own Group
 * section. The shared string table is read once and passed to every readSheet call, because cells
 * of type "s" store only an index into it. readSheet collects the cells first and applies merges
 * only afterwards, since a merge must find its top-left cell by position.
 */
package com.app.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Reads Excel 2007 workbooks (.xlsx: a zip of SpreadsheetML parts) into a table document: one
 * table (table2) per sheet with the cells' values as text, merged cells and the sheets' column
 * widths and row heights, like SheetImporter does for .xls. Formulas give their cached value.
 */
public class XlsxReader {

	public DocData read(InputStream in) throws Exception {
		// Part names map to their raw bytes; every later lookup casts the value to byte[].
		HashMap parts = DocxConverter.readParts(in);
		byte[] wb = (byte[]) parts.get("xl/workbook.xml");
		if (wb == null)
			throw new HgException("xlsx文件中没有xl/workbook.xml");
		DocData doc = new DocData();
		doc.attributes.put("view", "table");
		DocxConverter.readTitle(doc, parts);
		ArrayList strings = readSharedStrings(parts);
		// relationship id -> part name
		HashMap targets = new HashMap();
		byte[] rels = (byte[]) parts.get("xl/_rels/workbook.xml.rels");
		if (rels != null)
			for (Iterator it = DocxConverter.children(DocxConverter.parse(rels), "Relationship").iterator(); it.hasNext();) {
				Element r = (Element) it.next();
				String target = r.attributeValue("Target", "");
				// An absolute target "/xl/worksheets/sheet1.xml" and a relative one
				// "worksheets/sheet1.xml" both give "xl/worksheets/sheet1.xml".
				targets.put(r.attributeValue("Id"), target.startsWith("/") ? target.substring(1) : "xl/" + target);
			}
		List sheets = DocxConverter.children(DocxConverter.child(DocxConverter.parse(wb), "sheets"), "sheet");
		for (int i = 0; i < sheets.size(); i++) {
			Element s = (Element) sheets.get(i);
			String part = (String) targets.get(DocxConverter.attr(s, "id"));
			// Without a relationship, the part name is guessed from the sheet's position: the
			// third sheet gives "xl/worksheets/sheet3.xml".
			if (part == null)
				part = "xl/worksheets/sheet" + (i + 1) + ".xml";
			byte[] xml = (byte[]) parts.get(part);
			// A missing part skips the sheet, but i still counts it, so later guessed names and
			// default names keep their positions.
			if (xml == null)
				continue;
			Sheet sheet = readSheet(doc, DocxConverter.parse(xml), strings);
			// an empty sheet gives no section, as with .xls
			if (sheet.children.size() > 0) {
				sheet.name = s.attributeValue("name", "sheet" + (i + 1));
				Group g = new Group(doc);
				g.children.add(sheet);
				doc.sections.add(g);
			}
		}
		return doc;
	}

	private ArrayList readSharedStrings(HashMap parts) throws Exception {
		ArrayList list = new ArrayList();
		byte[] xml = (byte[]) parts.get("xl/sharedStrings.xml");
		if (xml != null)
			for (Iterator it = DocxConverter.children(DocxConverter.parse(xml), "si").iterator(); it.hasNext();)
				list.add(text((Element) it.next()));
		return list;
	}

	/** the text of all t elements under e (rich text runs are joined) */
	private static String text(Element e) {
		StringBuffer sb = new StringBuffer();
		// Rich text keeps its t elements inside r runs, so recursing joins them; rPh phonetic
		// hints are left out of the text.
		for (Iterator it = e.elementIterator(); it.hasNext();) {
			Element c = (Element) it.next();
			if (c.getName().equals("t"))
				sb.append(c.getText());
			else if (!c.getName().equals("rPh"))
				sb.append(text(c));
		}
		return sb.toString();
	}

	/** "B3" -> {2, 1} (0-based row, column) */
	private static int[] cellRef(String ref) {
		int col = 0, i = 0;
		while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
			// Letters are read as a base-26 number with digits 1 to 26: "AB" gives 1*26+2 = 28,
			// which is column 27 once made 0-based.
			col = col * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
			i++;
		}
		return new int[] { Integer.parseInt(ref.substring(i)) - 1, col - 1 };
	}

	private Sheet readSheet(DocData doc, Element ws, ArrayList strings) {
		Sheet sheet = new Sheet(doc);
		HashMap widths = new HashMap();
		for (Iterator it = DocxConverter.children(DocxConverter.child(ws, "cols"), "col").iterator(); it.hasNext();) {
			Element c = (Element) it.next();
			// width in characters; about 7 units a character
			int w = (int) (Double.parseDouble(c.attributeValue("width", "10")) * 7);
			// min and max are 1-based and inclusive; k < 1000 bounds the loop, so a range reaching
			// the last sheet column stores widths only up to column 999.
			for (int k = Integer.parseInt(c.attributeValue("min", "1")); k <= Integer.parseInt(c.attributeValue("max", "1")) && k < 1000; k++)
				widths.put(new Integer(k - 1), new Integer(w));
		}
		HashMap heights = new HashMap();
		int rows = 0, cols = 0;
		HashMap cells = new HashMap();
		int rowIdx = -1;
		for (Iterator it = DocxConverter.children(DocxConverter.child(ws, "sheetData"), "row").iterator(); it.hasNext();) {
			Element row = (Element) it.next();
			// without the optional r attributes, rows and cells follow on from the previous ones
			rowIdx = row.attributeValue("r") != null ? Integer.parseInt(row.attributeValue("r")) - 1 : rowIdx + 1;
			int colIdx = -1;
			for (Iterator ci = DocxConverter.children(row, "c").iterator(); ci.hasNext();) {
				Element c = (Element) ci.next();
				String r = c.attributeValue("r");
				// colIdx restarts at -1 on each row, so the first cell without r lands in column
				// 0.
				int[] rc = r != null ? cellRef(r) : new int[] { rowIdx, colIdx + 1 };
				colIdx = rc[1];
				String t = c.attributeValue("t", "n");
				String value;
				if (t.equals("inlineStr"))
					value = text(DocxConverter.child(c, "is"));
				else {
					Element v = DocxConverter.child(c, "v");
					value = v == null ? "" : v.getText();
					if (t.equals("s") && value.length() > 0)
						value = (String) strings.get(Integer.parseInt(value));
					else if (t.equals("b"))
						value = value.equals("1") ? "TRUE" : "FALSE";
				}
				// Blank cells make no Cell, so they neither appear in the sheet nor widen rows and
				// cols.
				if (value.length() == 0)
					continue;
				Cell cell = new Cell(doc);
				cell.gridRow = rc[0];
				cell.gridCol = rc[1];
				cell.rowSpan = 1;
				cell.colSpan = 1;
				cell.borderColor = Color.BLACK;
				cell.borderWidth = 0.5f;
				Group g = new Group(doc);
				g.addTextRun(value);
				// t defaults to "n", so a cell without a type counts as numeric and is
				// right-aligned.
				if (t.equals("n"))
					g.align = "right";
				cell.children.add(g);
				sheet.children.add(cell);
				// The "row,col" key lets the merge pass find a range's top-left cell.
				cells.put(rc[0] + "," + rc[1], cell);
				rows = Math.max(rows, rc[0] + 1);
				cols = Math.max(cols, rc[1] + 1);
			}
			String ht = row.attributeValue("ht");
			// Heights are kept only for rows that carry r; 15 points give 15*4/3 = 20, the same as
			// the default row height.
			if (ht != null && row.attributeValue("r") != null)
				// points to units
				heights.put(new Integer(Integer.parseInt(row.attributeValue("r")) - 1),
						new Integer((int) (Double.parseDouble(ht) * 4 / 3)));
		}
		for (Iterator it = DocxConverter.children(DocxConverter.child(ws, "mergeCells"), "mergeCell").iterator(); it.hasNext();) {
			String[] ref = ((Element) it.next()).attributeValue("ref", "").split(":");
			if (ref.length != 2)
				continue;
			int[] from = cellRef(ref[0]), to = cellRef(ref[1]);
			Cell cell = (Cell) cells.get(from[0] + "," + from[1]);
			// A merge whose top-left cell had no value is dropped; a kept one can enlarge the grid
			// past the last filled cell.
			if (cell != null) {
				cell.rowSpan = to[0] - from[0] + 1;
				cell.colSpan = to[1] - from[1] + 1;
				rows = Math.max(rows, to[0] + 1);
				cols = Math.max(cols, to[1] + 1);
			}
		}
		// Both lists are comma-separated per row or column, and the sheet's size is their sum:
		// widths 70 and 140 give "70,140" and a width of 210.
		StringBuffer ws2 = new StringBuffer(), hs = new StringBuffer();
		sheet.width = 0;
		sheet.height = 0;
		for (int k = 0; k < cols; k++) {
			Integer w = (Integer) widths.get(new Integer(k));
			int v = w != null ? w.intValue() : 70;
			ws2.append(k > 0 ? "," : "").append(v);
			sheet.width += v;
		}
		for (int k = 0; k < rows; k++) {
			Integer h = (Integer) heights.get(new Integer(k));
			int v = h != null ? h.intValue() : 20;
			hs.append(k > 0 ? "," : "").append(v);
			sheet.height += v;
		}
		sheet.columnWidths = ws2.toString();
		sheet.rowHeights = hs.toString();
		return sheet;
	}
}
