/*
 * Turns a laid-out document into an HTML page in which every layout row becomes a fixed-width
 * table whose cells carry inline CSS. The constructor writes the page head at once; onGridSize
 * then sizes the row-height, column-width and cell arrays, which the gap, fillRect and paint
 * callbacks fill, each cell collecting its attributes in a HashMap. onRowEnd turns those maps into
 * td elements and onLayoutEnd closes the page. Graphics that HTML cannot express are painted to
 * PNG images and used as cell backgrounds, either saved as temp files or, in streamed mode, handed
 * to the EncodedOutput that wraps the stream.
 */
package com.app.doc;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.TempFile;

public class HtmlExporter2 extends TableLayout {

	/**
	 * Both modes print through this writer; in streamed mode it wraps outputStream, so text and
	 * images go to one encoded stream.
	 */
	private PrintWriter writer;

	public boolean streamed = true;

	public EncodedOutput outputStream;

	private int[] rowHeights;

	private int[] columnWidths;

	private Object[][] cells;

	/**
	 * Shared by every exporter in the JVM, so image names stay distinct across exports; it is only
	 * advanced inside the synchronized nextImageName.
	 */
	private static long imageCounter = 0;

	public HtmlExporter2(DocData model, OutputStream out) throws Exception {
		this(model, out, false);
	}

	public HtmlExporter2(DocData model, OutputStream out, boolean streamed) throws Exception {
		super(model);
		this.streamed = streamed;
		if (!streamed) {
			// Only this mode leaves outputStream null, which is why onLayoutEnd and paintItem
			// check streamed before using it.
			this.writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		} else {
			this.outputStream = new EncodedOutput(out, "UTF-8");
			this.writer = new PrintWriter(outputStream);
		}
		writer.println("<html>");
		writer.println("<head>");
		// The title goes through escapeHtml, so a null attribute is written as the text null.
		writer.println("<title>" + escapeHtml(model.getAttr("title")) + "</title>");
		writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		writer.println("<meta name=\"Generator\" content=\"HG XDOC 9.2.9\">");
		writer.println("<meta name=\"DateTime\" content=\"" + DateUtil.currentDateTime() + "\">");
		writer.println("</head>");
		writer.println("<body style=\"background-color:white;\">");
		writer.flush();

	}

	protected void onRowEnd(int y) {
		// The summed widths fix the table width in pixels, e.g. columns of 100, 50 and 30 give
		// width:180px.
		int totalWidth = 0;
		for (int x = 0; x < columnWidths.length; x++) {
			totalWidth += columnWidths[x];
		}
		writer.println("<table cellspacing=0 cellpadding=" + document.scaleUp(4) + " style=\"border-collapse:collapse;width:" + totalWidth + "px\">");
		// A zero-height first row of empty cells sets each column's width, so the later rows,
		// whose cells may span columns, keep the grid.
		writer.println("<tr height=0>");
		for (int i = 0; i < columnWidths.length; i++) {
			writer.print("<td width=" + columnWidths[i] + "/>");
		}
		writer.println("</tr>");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < rowHeights.length; i++) {
			writer.println("<tr height=" + rowHeights[i] + ">");
			for (int j = 0; j < columnWidths.length; j++) {
				Object value = cells[i][j];
				// null means nothing was painted, and an empty td keeps the column count; a
				// Boolean.FALSE set by fillRect matches neither branch, so no td is written for a
				// cell covered by a span.
				if (value == null) {
					writer.println("<td></td>");
				} else if (value instanceof Map) {
					Map attributes = (Map) value;
					buffer.setLength(0);
					buffer.append("<td ");
					if (attributes.containsKey("colspan")) {
						// The special keys are removed as they are read so that whatever remains
						// in the map is written as CSS properties below.
						buffer.append("colspan=").append(attributes.remove("colspan")).append(" ");
					}
					if (attributes.containsKey("rowspan")) {
						buffer.append("rowspan=").append(attributes.remove("rowspan")).append(" ");
					}
					String $text;
					if (attributes.containsKey("$text")) {
						$text = (String) attributes.remove("$text");
					} else {
						$text = "";
					}
					String href;
					if (attributes.containsKey("href")) {
						href = (String) attributes.remove("href");
					} else {
						href = "";
					}
					if (attributes.size() > 0) {
						// When a painted image is the cell background, a border set by paintCell
						// is left out of the style.
						if (attributes.containsKey("background-image")) {
							attributes.remove("border");
						}
						buffer.append("style=\"");
						for (String key : (Set<String>) attributes.keySet()) {
							buffer.append(escapeHtml(key)).append(":").append(escapeHtml(attributes.get(key))).append(";");
						}
						buffer.append("\"");
					}
					buffer.append(">");
					// A non-empty link wraps only the cell text in an anchor; the style stays on
					// the td.
					if (href.length() > 0) {
						buffer.append("<a href=\"").append(escapeHtml(href)).append("\">");
					}
					buffer.append(escapeHtml($text));
					if (href.length() > 0) {
						buffer.append("</a>");
					}
					buffer.append("</td>");
					writer.println(buffer.toString());
				}
			}
			writer.println("</tr>");
		}
		writer.println("</table>");
		writer.flush();
	}

	protected void onLayoutEnd() {
		writer.println("</body></html>");
		if (streamed) {
			try {
				outputStream.finish();
			} catch (IOException e) {
			}
		}
		writer.flush();
	}

	protected void onGridSize(int rows, int columns) {
		// New arrays discard any earlier grid, and the gap, fillRect and paint callbacks index
		// into them, so this has to run before those.
		this.rowHeights = new int[rows];
		this.columnWidths = new int[columns];
		this.cells = new Object[rows][columns];
	}

	protected void onRowGap(int i, int height) {
		// Negative heights are clamped, e.g. -3 becomes a row of height 0.
		rowHeights[i] = (height < 0) ? 0 : height;
	}

	protected void onColumnGap(int i, int width) {
		columnWidths[i] = width;
	}

	protected void fillRect(int row1, int col1, int row2, int col2) {
		// The bounds are inclusive: for rows 1..2 and columns 2..4 the top-left cell gets colspan
		// 3 and rowspan 2, and the other five cells are set to Boolean.FALSE so onRowEnd writes
		// nothing for them.
		for (int row = row1; row < (row2 + 1); row++) {
			for (int col = col1; col < (col2 + 1); col++) {
				if (row == row1 && col == col1) {
					HashMap attrs = cellMap(row, col);
					attrs.put("colspan", String.valueOf(col2 - col1 + 1));
					attrs.put("rowspan", String.valueOf(row2 - row1 + 1));
				} else {
					cells[row][col] = Boolean.FALSE;
				}
			}
		}
	}

	public synchronized static String nextImageName() {
		// Names run 0.png, 1.png, 2.png and so on.
		return new StringBuffer(String.valueOf(imageCounter++)).append(".png").toString();
	}

	public static String saveImage(BufferedImage image) throws FileNotFoundException, IOException {
		StringBuffer buffer = new StringBuffer();
		// The reference is a download query when DocServlet is initialized (server mode), otherwise the local
		// file path.
		File file = TempFile.createFile();
		if (ElementFactory.serverMode) {
			buffer.append("?_func=down&_tmpid=");
			buffer.append(file.getName());
		} else {
			buffer.append(file.getPath());
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			ImageIO.write(image, "png", out);
		} catch (Exception e) {
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return buffer.toString();
	}

	protected void paintItem(Box box, Rectangle bounds) throws Exception {
		// The image is one pixel larger than the scaled box in each direction.
		BufferedImage image = new BufferedImage(document.scaleUp(box.width) + 1, document.scaleUp(box.height) + 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		GraphicsUtil.applyQualityHints(g2);
		// Image nodes draw only their content, boxes with a background image go through render,
		// and all others through paint.
		if (box instanceof ImageNode) {
			((ImageNode) box).paintContent(g2);
		} else if (box.backImage != null && box.backImage.length() > 0) {
			box.render(g2);
		} else {
			box.paint(g2);
		}
		String href;
		// Non-streamed output refers to a temp file or download query; streamed output refers to a
		// generated name whose image is put into the same stream.
		if (!streamed) {
			href = saveImage(image);
		} else {
			href = nextImageName();
			outputStream.putImage(href, image);
		}
		// bounds.y serves as the row and bounds.x as the column of the cell that receives the
		// image.
		cellMap(bounds.y, bounds.x).put("background-image", new StringBuffer("url(").append(href).append(")").toString());
		cellMap(bounds.y, bounds.x).put("background-repeat", "no-repeat");
	}

	protected void paintLabel(Box box, int row, int col, String text) {
		HashMap attrs = cellMap(row, col);
		attrs.put("$text", text);
		// The label's first child is cast to a Group and its first child to a TextRun2; only that
		// run's font, decoration and colour are copied, and only when its text is non-empty.
		Group block = (Group) box.children.get(0);
		TextRun2 run = (TextRun2) block.children.get(0);
		if (run.text.length() > 0) {
			// Left alignment adds nothing and leaves the browser default.
			if (block.align.equals("right")) {
				attrs.put("text-align", "right");
			} else if (block.align.equals("center")) {
				attrs.put("text-align", "center");
			}
			attrs.put("font-size", String.valueOf(document.scaleUp(run.font.getSize())));
			attrs.put("font-family", run.font.getName());
			if (run.font.isItalic()) {
				attrs.put("font-style", "italic");
			}
			// Underline wins over strike when both are set, as only one text-decoration value is
			// kept.
			if (run.underline > 0) {
				attrs.put("text-decoration", "underline");
			} else if (run.strike) {
				attrs.put("text-decoration", "line-through");
			}
			if (run.font.isBold()) {
				attrs.put("font-weight", "bold");
			}
			if (run.color != null) {
				attrs.put("color", ColorUtil.toHexString(run.color, false));
			}
		}
	}

	private static String escapeHtml(Object value) {
		// String.valueOf turns null into "null" and any other object into its toString before the
		// five special characters are replaced.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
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

	private HashMap cellMap(int row, int col) {
		// Any non-map value, including the Boolean.FALSE of a spanned cell, is replaced by a fresh
		// map, so painting into a covered cell makes it write a td again.
		if (cells[row][col] == null || !(cells[row][col] instanceof HashMap)) {
			cells[row][col] = new HashMap();
		}
		return (HashMap) cells[row][col];
	}

	protected void paintCell(Box cell, int row, int col) {
		HashMap attrs = cellMap(row, col);
		// Any value other than bottom or center maps to top.
		if (cell.verticalAlign.equals("bottom")) {
			attrs.put("vertical-align", "bottom");
		} else if (cell.verticalAlign.equals("center")) {
			attrs.put("vertical-align", "center");
		} else {
			attrs.put("vertical-align", "top");
		}
		if (cell.fillColor != null) {
			attrs.put("background-color", ColorUtil.toHexString(cell.fillColor, false));
		}
		if (cell.strokeColor != null) {
			// The width is rounded, e.g. 1.5 gives "2px ". A stroke style other than "" or "0" is shown as
			// dotted.
			String b = new StringBuffer(String.valueOf(Math.round(cell.strokeWidth))).append("px ").toString();
			if (cell.strokeStyle.length() > 0 && !cell.strokeStyle.equals("0")) {
				b = new StringBuffer(String.valueOf(b)).append("dotted ").toString();
			} else {
				b = new StringBuffer(String.valueOf(b)).append("solid ").toString();
			}
			attrs.put("border", new StringBuffer(String.valueOf(b)).append(ColorUtil.toHexString(cell.strokeColor, false)).toString());
		}
		// Stored under href, which onRowEnd takes out of the style and turns into an anchor.
		if (cell.link != null && cell.link.length() > 0) {
			attrs.put("href", cell.link);
		}
	}

}
