package com.app.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes a document as Rich Text Format: paragraphs with their runs (font, size, bold, italic,
 * underline, strike, color), alignment, headings, page breaks, and tables (table2) with merged
 * cells; the paragraphs and tables inside other boxes follow in document order.
 */
public class RtfExporter {
	/** twips per document unit (1/96 inch) */
	private static final int TWIPS = 15;
	/**
	 * A font's position is its \fN number; the default font is added first so it is \f0, the
	 * \deff0 font.
	 */
	private ArrayList fonts = new ArrayList();
	/**
	 * The color at position i is \cf(i+1), since the color table starts with an empty auto entry.
	 */
	private ArrayList colors = new ArrayList();
	private StringBuffer body = new StringBuffer();

	public static void writeRtf(DocData doc, OutputStream out) throws HgException {
		try {
			new RtfExporter().write(doc, out);
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	private void write(DocData doc, OutputStream out) throws IOException {
		fonts.add(TextRun2.DEFAULT_FONT_NAME);
		ArrayList nodes = new ArrayList(doc.sections);
		nodes.addAll(doc.bodyElements);
		// The body is written before the header because the font and color tables are only
		// complete after the walk.
		for (int i = 0; i < nodes.size(); i++)
			writeNode((ContainerNode) nodes.get(i), false);
		StringBuffer sb = new StringBuffer("{\\rtf1\\ansi\\ansicpg1252\\deff0\n{\\fonttbl");
		for (int i = 0; i < fonts.size(); i++)
			sb.append("{\\f").append(i).append(' ').append(escape((String) fonts.get(i))).append(";}");
		sb.append("}\n{\\colortbl;");
		for (int i = 0; i < colors.size(); i++) {
			Color c = (Color) colors.get(i);
			sb.append("\\red").append(c.getRed()).append("\\green").append(c.getGreen()).append("\\blue")
					.append(c.getBlue()).append(';');
		}
		sb.append("}\n");
		if (doc.getAttr("title").length() > 0)
			sb.append("{\\info{\\title ").append(escape(doc.getAttr("title"))).append("}}\n");
		PageLayout page = doc.getPageContext();
		// Units times 15 give twips: a width of 800 becomes \paperw12000.
		sb.append("\\paperw").append(page.width * TWIPS).append("\\paperh").append(page.height * TWIPS)
				.append("\\margl").append(page.getLeftMargin() * TWIPS).append("\\margr")
				.append(page.getRightMargin() * TWIPS).append("\\margt").append(page.getTopMargin() * TWIPS)
				.append("\\margb").append(page.getBottomMargin() * TWIPS).append('\n');
		sb.append(body).append("}\n");
		out.write(sb.toString().getBytes("US-ASCII"));
		out.flush();
	}

	private void writeNode(ContainerNode node, boolean inTable) {
		if (node instanceof Group) {
			writeParagraph((Group) node, inTable);
			// Only Box children are walked here; text runs are written by writeParagraph.
			for (int i = 0; i < node.children.size(); i++)
				if (node.children.get(i) instanceof Box)
					writeNode((ContainerNode) node.children.get(i), inTable);
		} else if (node instanceof Sheet && !inTable) {
			writeTable((Sheet) node);
		} else {
			// A sheet met inside a table cell lands here, so its cells' paragraphs are written
			// into the enclosing cell.
			for (int i = 0; i < node.children.size(); i++)
				writeNode((ContainerNode) node.children.get(i), inTable);
		}
	}

	private void writeParagraph(Group g, boolean inTable) {
		// Inside a cell, a second paragraph gets a \par; the first one in a cell follows nothing
		// or a \cell and needs none.
		if (inTable && body.length() > 0 && !body.toString().endsWith("\\cell\n"))
			body.append("\\par\n");
		body.append("\\pard");
		if (inTable)
			body.append("\\intbl");
		if (g.pageBreak)
			body.append("\\pagebb");
		// Level 1 becomes \outlinelevel0.
		if (g.level > 0)
			body.append("\\outlinelevel").append(g.level - 1);
		if ("center".equals(g.align))
			body.append("\\qc");
		else if ("right".equals(g.align))
			body.append("\\qr");
		else if ("justify".equals(g.align))
			body.append("\\qj");
		if (g.indent > 0)
			body.append("\\li").append(g.indent * TWIPS);
		body.append(' ');
		for (int i = 0; i < g.children.size(); i++) {
			if (!(g.children.get(i) instanceof TextRun2))
				continue;
			TextRun2 run = (TextRun2) g.children.get(i);
			if (run.text == null || run.text.length() == 0)
				continue;
			body.append('{');
			if (run.font != null) {
				body.append("\\f").append(index(fonts, run.font.getName()));
				// half-points: 16 units (12pt) give 24
				body.append("\\fs").append(run.font.getSize() * 3 / 2);
				if (run.font.isBold())
					body.append("\\b");
				if (run.font.isItalic())
					body.append("\\i");
			}
			if (run.underline > 0)
				body.append("\\ul");
			if (run.strike)
				body.append("\\strike");
			if ("super".equals(run.verticalAlign))
				body.append("\\super");
			else if ("sub".equals(run.verticalAlign))
				body.append("\\sub");
			if (run.color != null)
				body.append("\\cf").append(index(colors, run.color) + 1);
			body.append(' ').append(escape(run.text)).append('}');
		}
		// In a cell no \par is written; the \cell that follows ends the paragraph.
		body.append(inTable ? "\n" : "\\par\n");
	}

	private void writeTable(Sheet sheet) {
		int[] widths = sheet.getColumnWidths();
		int[] heights = sheet.getRowHeights();
		Cell[][] grid = new Cell[heights.length][widths.length];
		// owner marks every grid slot a cell covers, spans clipped to the grid and spans below 1
		// counted as 1, so later rows see cells merged from above.
		Cell[][] owner = new Cell[heights.length][widths.length];
		for (int i = 0; i < sheet.children.size(); i++) {
			if (!(sheet.children.get(i) instanceof Cell))
				continue;
			Cell c = (Cell) sheet.children.get(i);
			if (c.gridRow >= heights.length || c.gridCol >= widths.length)
				continue;
			grid[c.gridRow][c.gridCol] = c;
			for (int r = c.gridRow; r < Math.min(heights.length, c.gridRow + Math.max(1, c.rowSpan)); r++)
				for (int k = c.gridCol; k < Math.min(widths.length, c.gridCol + Math.max(1, c.colSpan)); k++)
					owner[r][k] = c;
		}
		for (int r = 0; r < heights.length; r++) {
			body.append("\\trowd\\trrh").append(heights[r] * TWIPS);
			StringBuffer cells = new StringBuffer();
			int x = 0;
			for (int k = 0; k < widths.length; k++) {
				Cell c = owner[r][k];
				// With widths 80,80,120 and a two-column cell at column 0, x becomes 160
				// (\cellx2400); k then skips to column 2 and x becomes 280 (\cellx4200).
				int span = c == null ? 1 : Math.min(widths.length - k, Math.max(1, c.colSpan));
				for (int j = 0; j < span; j++)
					x += widths[k + j];
				// The first row of a vertical merge starts it, and later rows continue it.
				if (c != null && c.rowSpan > 1)
					body.append(c.gridRow == r ? "\\clvmgf" : "\\clvmrg");
				body.append("\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\\cellx").append(x * TWIPS);
				// Content is written only in the cell's own first row; slots covered from above
				// and empty slots get an empty paragraph.
				if (c != null && c.gridRow == r)
					for (int i = 0; i < c.children.size(); i++)
						writeCellContent(cells, (ContainerNode) c.children.get(i));
				else
					cells.append("\\pard\\intbl ");
				cells.append("\\cell\n");
				k += span - 1;
			}
			body.append('\n').append(cells).append("\\row\n");
		}
		body.append("\\pard\\par\n");
	}

	private void writeCellContent(StringBuffer cells, ContainerNode node) {
		// Restored in finally so a failure does not leave body pointing at the row buffer.
		StringBuffer outer = body;
		body = cells;
		try {
			writeNode(node, true);
		} finally {
			body = outer;
		}
	}

	private static int index(ArrayList list, Object o) {
		// Uses equals, so equal colors or repeated font names share one entry.
		int i = list.indexOf(o);
		if (i < 0) {
			list.add(o);
			i = list.size() - 1;
		}
		return i;
	}

	/** RTF text: control characters escaped, line breaks and tabs as controls, others as \\uN? */
	private static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '{' || c == '}')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\line ");
			else if (c == '\t')
				sb.append("\\tab ");
			else if (c == '\r')
				continue;
			else if (c < 128)
				sb.append(c);
			else
				sb.append("\\u").append((int) (short) c).append('?');
		}
		return sb.toString();
	}
}
