/*
 * Renders laid-out document pages as HTML. writeDocument opens the output, writes the head, then
 * calls writePage once per page, and writePage walks a page's paragraphs and floating items down
 * through writeParagraph, writeTable, writeBoxStyled, writeAlignedBlock and writeTextRun. Every
 * writer prints to the shared out field, so writeDocument has to set it before anything else is
 * written. Boxes that CSS styling alone does not cover are painted into a bitmap by
 * backgroundImageCss and used as a background image, either saved through HtmlExporter2 or, in
 * binaryMode, streamed into the same EncodedOutput that carries the HTML.
 */
package com.app.doc;

import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class HtmlExporter extends BaseLayout {
	
	/**
	 * Shared by every write method but assigned only in writeDocument, so the other writers depend
	 * on it having run first.
	 */
	private PrintWriter out;
	/**
	 * When true, images go into imageWriter alongside the HTML instead of through
	 * HtmlExporter2.saveImage; both writeDocument and backgroundImageCss branch on it.
	 */
	public boolean binaryMode = false;
	/**
	 * Set by writeDocument only in binaryMode; it receives image data and also sits under the out
	 * writer.
	 */
	public EncodedOutput imageWriter;
	
	public HtmlExporter(DocData data) {
		super(data);
	}
	
	/**
	 * pageno is zero-based and document.pageNo gets the one-based number, e.g. 0 becomes 1. The
	 * page background box is written with end=false, so its span stays open around the print-area
	 * div until the closing </span> at the end of this method.
	 */
	public void writePage(PrintWriter out, int pageno) {
		document.pageNo = pageno+1;
		// Guarantees a fill before styling, so writeBoxStyled always has a colour for the page
		// box; the white default is stored back into the document.
		if (document.backPage.fillColor == null) {
			document.backPage.fillColor = Color.WHITE;
		}
		writeBoxStyled(document.backPage, false, false, 0);
		PageLayout pgctx = document.getPageContext();
		// The print area is an absolutely placed, clipping div sized from the scaled margins and
		// printable size; absolutely placed items written inside it are measured from its corner.
		out.println(new StringBuffer("<div style=\"")
			.append("overflow:hidden;position:absolute;")
			.append("top:").append(document.scaleUp(pgctx.getTopMargin())).append("px;")
			.append("left:").append(document.scaleUp(pgctx.getLeftMargin())).append("px;")
			.append("width:").append(document.scaleUp(pgctx.getPrintWidth())).append("px;")
			.append("height:").append(document.scaleUp(pgctx.getPrintHeight())).append("px;")
			.append("\">").toString());

		// Paragraph lines are written first in flow order, then tables and boxes follow as
		// absolutely placed items.
		Box page_holder = (Box) pages.get(pageno);
		ArrayList paras = page_holder.getLines();

		for (int i = 0; i < paras.size(); ++i) {
			Line2 para = (Line2) paras.get(i);
			writeParagraph(para);
		}
		
		ArrayList elems = page_holder.getItems();
		
		for (int i = 0; i < elems.size(); ++i) {
			// Sheet is checked first; items that are neither Sheet nor Box are not written.
			if (elems.get(i) instanceof Sheet) {
				writeTable((Sheet) elems.get(i));
			}
			else if (elems.get(i) instanceof Box) {
				writeBoxStyled((Box) elems.get(i), true, true, 0);
			}
		}
		out.println("</div>");
		out.println("</span>");
	}
	
	/**
	 * rowHeights and columnWidths are comma-separated integers, e.g. "20,30" gives rows {20,30}.
	 * Cells whose gridRow or gridCol fall outside that grid are dropped, and a later cell at the
	 * same position replaces an earlier one.
	 */
	private void writeTable(Sheet tm) {
		String[] vals = tm.rowHeights.split(",");
		String[] ws = tm.columnWidths.split(",");
		int[] rows = new int[vals.length];
		int[] cols = new int[ws.length];
		for (int i=0; i < rows.length; ++i) {
			rows[i] = Integer.parseInt(vals[i]);
		}
		for (int i=0; i < cols.length; ++i) {
			cols[i] = Integer.parseInt(ws[i]);
		}
		Cell[][] cells = new Cell[rows.length][cols.length];
		for (int i=0; i < tm.children.size(); ++i) {
			Cell cell = (Cell)tm.children.get(i);
			if (cell.gridRow < rows.length && cell.gridCol < cols.length) {
				cells[cell.gridRow][cell.gridCol] = cell;
			}
		}
		
		for (int i=0; i < rows.length; ++i) {
			for (int j=0; j < cols.length; ++j) {
				if (cells[i][j] != null) {
					// The computed geometry is written back into the cell, shifted by the table
					// origin tm.x, tm.y, before writeBox places it absolutely.
					Rectangle rect = cellBounds(rows, cols, cells, i, j);
					cells[i][j].x = tm.x + rect.x;
					cells[i][j].y = tm.y + rect.y;
					cells[i][j].width = rect.width;
					cells[i][j].height = rect.height;
					writeBox(cells[i][j], true);
				}
			}
		}
	}
	
	// position and size of a cell, including its row and column spans
	private Rectangle cellBounds(int[] rows, int[] cols, Cell[][] cells, int row, int col) {
		Rectangle rect = new Rectangle();
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		// The offset is the sum of all rows above and columns to the left. For example, with rows
		// {20,30,40}, a cell in row 1 gets y=20.
		for(int i=0; i < row; ++i) {
			y += rows[i];
		}
		for(int i=0; i < col; ++i) {
			x += cols[i];
		}
		// Spans add the following rows or columns but stop at the grid edge. For example, with
		// rows {20,30,40}, row 1 with rowSpan 5 gives height 30+40=70.
		for (int i=0; i < cells[row][col].rowSpan; ++i) {
			if (row+i < rows.length) {
				height += rows[row+i];
			}
		}
		for (int j=0; j < cells[row][col].colSpan; ++j) {
			if (col+j < cols.length) {
				width += cols[col+j];
			}
		}
		rect.setFrame(x, y, width, height);
		return rect;
	}
	
	public void writeParagraph(Line2 para) {
		out.println(
			new StringBuffer("<div style=\"text-align:")
			.append(para.align)
			.append("\">").toString());
		// A paragraph holding only one empty text run prints &nbsp; so its div is not empty.
		if (para.items.size() == 1 && para.items.get(0) instanceof TextRun2 && ((TextRun2)para.items.get(0)).text.length() == 0) {
			out.print("&nbsp;");
		}
		else {
			for (int i = 0; i < para.items.size(); ++i) {
				if (para.items.get(i) instanceof Box) {
					// Inline boxes use abs=false, so they get relative placement and a border
					// instead of left/top.
					writeBox((Box) para.items.get(i), false);
				}
				else if (para.items.get(i) instanceof TextRun2) {
					writeTextRun((TextRun2) para.items.get(i));
				}
			}
		}
		out.println("</div>");
	}
	
	public void writeBox(Box box, boolean abs) {
		writeBoxStyled(box, abs, true, 0);
	}
	
	/**
	 * abs chooses absolute placement from box.x/box.y (plus deltaTop) or inline relative
	 * placement, and a false end leaves the span open for the caller to close. Padding is 2 units
	 * scaled.
	 */
	public void writeBoxStyled(Box box, boolean abs, boolean end, int deltaTop) {
		StringBuffer strb = new StringBuffer(new StringBuffer("<span style=\"")
			.append("overflow:hidden;padding:").append(document.scaleUp(2)).append("px;")
			.toString());
		if (abs) {
			strb.append("position:absolute;");
			// For example, if x scales to 100 and width to 50, this gives left:99px and
			// width:51px, so the right edge stays at 150 while the box grows one pixel to the
			// left.
			strb.append("left:").append(document.scaleUp(box.x)-1).append("px;");
			strb.append("top:").append(document.scaleUp(box.y)+deltaTop-1).append("px;");
		}
		else {
			strb.append("border:1px solid black;position:relative;");
			if (box.verticalAlign != null) {
				if (box.verticalAlign.equals("top")) {
					strb.append("vertical-align:top;");
				}
				else if (box.verticalAlign.equals("center")) {
					strb.append("vertical-align:middle;");
				}
			}
		}
		strb.append("width:").append(document.scaleUp(box.width)+1).append("px;");
		strb.append("height:").append(document.scaleUp(box.height)+1).append("px;");
		// boxes that plain CSS cannot show are rendered to a background image
		if (box instanceof ImageNode || box instanceof Picture2 || box instanceof BoxElement || 
			box instanceof HeaderElement || box instanceof ParagraphElement || box instanceof LineElement 
			|| box instanceof Note || (box.backImage != null && box.backImage.length()>0) 
				|| (box.fillColor != null && (box.bgMode.length() > 0 && !box.bgMode.equals("0")))
						|| box.text.length() > 0 || box.label.length() > 0 || (box.linkCount() > 0)) {
			strb.append(backgroundImageCss(box));
		}
		else {
			// In the plain-CSS branch, borderSides holds four '0'/'1' flags in left, top, right,
			// bottom order; empty or "1111" sets one width for all sides, and "1010" sets only the
			// left and right widths. borderWidth is multiplied by document.scale and rounded.
			if (box.borderColor != null) {
				int bwidth = (int) Math.round(document.scale * box.borderWidth);
				if (box.borderSides.length() > 0 && !box.borderSides.equals("1111")) {
					strb.append("border-width:0;");
					if (box.borderSides.length() > 0 && box.borderSides.charAt(0) == '1') {
						strb.append("border-left-width:").append(bwidth).append(";");
					}
					if (box.borderSides.length() > 0 && box.borderSides.charAt(1) == '1') {
						strb.append("border-top-width:").append(bwidth).append(";");
					}
					if (box.borderSides.length() > 0 && box.borderSides.charAt(2) == '1') {
						strb.append("border-right-width:").append(bwidth).append(";");
					}
					if (box.borderSides.length() > 0 && box.borderSides.charAt(3) == '1') {
						strb.append("border-bottom-width:").append(bwidth).append(";");
					}
				}
				else {
					strb.append("border-width:").append(bwidth).append(";");
				}
				// A borderStyle of "0" draws solid; any other value draws dotted.
				if (box.borderStyle.equals("0")) {
					strb.append("border-style:solid;");
				}
				else {
					strb.append("border-style:dotted;");
				}
				strb.append("border-color:").append(ColorUtil.toHexString(box.borderColor, false)).append(";");
			}
			if (box.fillColor != null) {
				strb.append("background-color:").append(ColorUtil.toHexString(box.fillColor, false)).append(";");
			}
		}
		strb.append("\">");
		// The link's anchor wraps all of the box's children, and the URL is escaped because it
		// sits inside a quoted href.
		if (box.link.length() > 0) {
			strb.append("<a href=\"").append(escapeAttribute(box.link)).append("\">");
		}
		out.println(strb.toString());

		// Group children go through writeAlignedBlock and Box children are placed absolutely;
		// other node types are not written.
		for (int i = 0; i < box.children.size(); ++i) {
			ContainerNode ele = (ContainerNode) box.children.get(i);
			if (ele instanceof Group) {
				writeAlignedBlock((Group) ele);
			}
			else if (ele instanceof Box) {
				writeBox((Box) ele, true);
			}
		}
		if (box.link.length() > 0) {
			out.println("</a>");
		}
		if (end) {
			out.println("</span>");
		}
	}

	/**
	 * Escapes the five characters that can break out of a quoted attribute, e.g. a"b becomes
	 * a&quot;b.
	 */
	private static String escapeAttribute(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Paints into an ARGB bitmap of the scaled size plus one pixel, using ImageNode.paintContent,
	 * paintContent when a back image is set, or paint otherwise. In binaryMode the image is
	 * written into imageWriter under a name from HtmlExporter2.nextImageName; otherwise saveImage
	 * supplies the path. Any exception returns an empty string, so the box gets no background.
	 */
	protected String backgroundImageCss(Box box) {
		BufferedImage image = new BufferedImage(document.scaleUp(box.width)+1, document.scaleUp(box.height)+1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		GraphicsUtil.applyQualityHints(g2);
		if (box instanceof ImageNode) {
			((ImageNode)box).paintContent(g2);
		}
		else if (box.backImage != null && box.backImage.length() > 0) {
			box.paintContent(g2);
		}
		else { 
			box.paint(g2);
		}
		try {
			String resourcePath;
			if (!binaryMode) {
				resourcePath = HtmlExporter2.saveImage(image);
			}
			else {
				resourcePath = HtmlExporter2.nextImageName();
				imageWriter.writeImage(resourcePath, image);
			}
			return new StringBuffer("background-image:url(").append(resourcePath).append(");background-repeat:no-repeat;").toString();
		}
		catch(Exception ex) {}
		return "";
	}
	
	/**
	 * Writes the group's text runs and inline boxes inside a div carrying the group's alignment;
	 * other child types are not written.
	 */
	public void writeAlignedBlock(Group para) {
		StringBuffer strb = new StringBuffer("<div style=\"");
		strb.append("text-align:").append(para.align).append(";");
		strb.append("\">");
		out.println(strb.toString());
		for (int i = 0; i < para.children.size(); ++i) {
			ContainerNode re = (ContainerNode) para.children.get(i);
			if (re instanceof TextRun2) {
				writeTextRun((TextRun2) re);
			}
			else if (re instanceof Box) {
				writeBox((Box) re, false);
			}
		}
		out.println("</div>");
	}
	
	/**
	 * Empty runs print nothing. The font size is scaled through the run's own context rather than
	 * this exporter's document, and underline wins over strike because only one text-decoration
	 * value is written.
	 */
	public void writeTextRun(TextRun2 run) {
		if (run.text.length() > 0) {
			StringBuffer strb = new StringBuffer("<span style=\"");
			if (run.verticalAlign != null) {
				if (run.verticalAlign.equals("top")) {
					strb.append("vertical-align:top;");
				}
				else if (run.verticalAlign.equals("center")) {
					strb.append("vertical-align:middle;");
				}
			}
			strb.append("font-family:").append(run.font.getName()).append(";");
			strb.append("font-size:").append(run.context.scaleUp(run.font.getSize())).append("px;");
			if (run.font.isBold()) {
				strb.append("font-weight:bold;");
			}
			if (run.font.isItalic()) {
				strb.append("font-style:italic;");
			}
			if (run.underline > 0) {
				strb.append("text-decoration:underline;");
			}
			else if (run.strike) {
				strb.append("text-decoration:line-through;");
			}
			strb.append("color:").append(ColorUtil.toHexString(run.color, false)).append(";");
			strb.append("background-color:").append(ColorUtil.toHexString(run.background, false)).append(";");
			strb.append("\">")
			.append(StringUtil.escape(run.getText()));
			
			strb.append("</span>");
			out.println(strb.toString());
		}
	}
	
	/**
	 * In binaryMode, one EncodedOutput carries both the HTML and the images and is finished after
	 * the body closes; otherwise a UTF-8 PrintWriter wraps the stream. The title is escaped the
	 * same way as link attributes.
	 */
	public void writeDocument(OutputStream out) throws Exception {
		if (!binaryMode) {
			this.out = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		}
		else {
			this.imageWriter = new EncodedOutput(out, "UTF-8");
			this.out = new PrintWriter(imageWriter);
		}
		StringBuffer strb = new StringBuffer("<html>\n");
		strb.append("<head>\n")
		.append(new StringBuffer("<title>").append(escapeAttribute(String.valueOf(document.getAttr("title")))).append("</title>\n").toString())
		.append("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">\n")
		.append("<meta name=\"Generator\" content=\"HG XDOC ").append("9.2.9").append("\">\n")
		.append("<meta name=\"DateTime\" content=\"").append(DateUtil.currentDateTime()).append("\">\n")
		.append("</head>\n");
		strb.append("<body style=\"margin:0;background-color:white;\">");
		this.out.println(strb.toString());
		for (int i = 0; i < document.pageCount; ++i) {
			writePage(this.out, i);
		}
		this.out.println("</body>\n</html>");
		if (binaryMode) {
			imageWriter.finish();
		}
		// Pushes the buffered HTML to the stream; the stream itself is left open for the caller.
		this.out.flush();
	}
	
}
