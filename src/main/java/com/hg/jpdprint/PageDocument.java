package com.hg.jpdprint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A JPD document in memory: its info, headings, shape, glyph and image pools and its pages, read
 * from the entries of one document (info, heading, shape, font, imgN, back, src and the page
 * records 1..N). It prints as a Printable and exports to jar, jpd, txt, htm, png, jpg, gif and
 * xdat (the values of its form fields).
 */
public class PageDocument implements Printable {

	public String title = "";
	public String author = "";
	/** organization of the author */
	public String creator = "";
	/** description */
	public String keywords = "";
	/** the document's action */
	public String summary = "";
	public String docId = "";
	public Date date = new Date();
	public BufferedImage thumbnail;
	public int pageWidth = 595;
	public int pageHeight = 842;
	public int pageCount = 0;
	/** whether the document has form fields */
	public boolean hasData = false;
	/** headings of the first level; deeper ones are in each Column's values */
	public ArrayList topHeadings = new ArrayList();

	private String resourceDir;
	private Map entries = new HashMap();
	private ArrayList headings = new ArrayList();
	private ArrayList shapes;
	private ArrayList glyphs;
	private BufferedImage[] images = new BufferedImage[0];
	private Page[] pages = new Page[0];
	private HashMap canvases = new HashMap();
	private BufferedImage background;
	private boolean backgroundRead = false;

	/** The document stored in the viewer's jar under com/hg/jpd/&lt;ix&gt;/; empty when there is none */
	public PageDocument(String ix) {
		// With a resource directory, openStream reads only from the class path; entries stay
		// empty.
		resourceDir = "/com/hg/jpd/" + ix + "/";
		readInfo();
	}

	/** A document from its entries, name to InputStream */
	public PageDocument(Map docMap) {
		Iterator it = docMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Each entry is copied into a byte array so it can be opened any number of times.
				// An entry that fails to copy is left out.
				StreamUtil.copy((InputStream) docMap.get(key), bos);
				entries.put(key, bos.toByteArray());
			} catch (IOException e) {
			}
		}
		readInfo();
	}

	/** A document recorded in memory by a closed Jpd */
	public PageDocument(Jpd jpd) {
		Iterator it = jpd.streams.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object v = jpd.streams.get(key);
			// Buffered streams are kept as bytes. Other values, such as a Page set on the Jpd, are
			// kept as they are for readInfo.
			entries.put(key, v instanceof ByteArrayOutputStream ? (Object) ((ByteArrayOutputStream) v).toByteArray() : v);
		}
		readInfo();
	}

	public static void setRenderHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	/** An entry of this document, null when absent */
	public InputStream openStream(String name) {
		// The resource directory takes precedence over entries.
		if (resourceDir != null) return Resource.class.getResourceAsStream(resourceDir + name);
		Object v = entries.get(name);
		// Entries that are not bytes (a Page object) open as null.
		return v instanceof byte[] ? new ByteArrayInputStream((byte[]) v) : null;
	}

	private void readInfo() {
		InputStream is = openStream("info");
		// Without info the document keeps zero pages and its headings are not read.
		if (is == null) return;
		try {
			DataInputStream in = new DataInputStream(is);
			// Fields must be read in the order they were written. The version is read but not
			// checked.
			in.readInt(); // format version
			pageCount = in.readInt();
			pageWidth = in.readInt();
			pageHeight = in.readInt();
			title = in.readUTF();
			author = in.readUTF();
			creator = in.readUTF();
			keywords = in.readUTF();
			date = new Date(in.readLong());
			// Only the image count is stored here; getImage loads each image on first use.
			images = new BufferedImage[in.readInt()];
			docId = in.readUTF();
			hasData = in.readBoolean();
			// A length of 0 means no thumbnail.
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			if (b.length > 0) thumbnail = ImageIO.read(new ByteArrayInputStream(b));
			summary = in.readUTF();
		} catch (IOException e) {
			// an older info ends early: what was read stands
		}
		pages = new Page[pageCount];
		for (int i = 0; i < pageCount; i++) {
			Object v = entries.get("" + (i + 1));
			// a page set on the Jpd (setPage) is used as it is
			pages[i] = v instanceof Page ? (Page) v : new Page(this, i);
		}
		readHeadings();
	}

	private void readHeadings() {
		InputStream is = openStream("heading");
		if (is == null) return;
		DataInputStream in = new DataInputStream(is);
		ArrayList path = new ArrayList();
		try {
			while (true) {
				Column c = new Column(in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readInt());
				headings.add(c);
				// the level (sqlType) places a heading under the last one of a smaller level
				while (path.size() > 0 && ((Column) path.get(path.size() - 1)).sqlType >= c.sqlType) path.remove(path.size() - 1);
				if (path.size() == 0) {
					topHeadings.add(c);
				} else {
					Column parent = (Column) path.get(path.size() - 1);
					if (parent.values == null) parent.values = new ArrayList();
					parent.values.add(c);
				}
				path.add(c);
			}
		} catch (IOException e) {
			// end of the heading records
		}
	}

	public ArrayList getHeadings() {
		return headings;
	}

	/** The first heading with the given name */
	public Column findColumn(String name) {
		for (int i = 0; i < headings.size(); i++) {
			// Only the first match is returned when names repeat.
			if (((Column) headings.get(i)).name.equals(name)) return (Column) headings.get(i);
		}
		return null;
	}

	private static ArrayList readPaths(InputStream is) {
		ArrayList r = new ArrayList();
		if (is == null) return r;
		DataInputStream in = new DataInputStream(is);
		try {
			while (true) {
				// Each path is prefixed with its byte length. A truncated pool ends after its last
				// complete path.
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				r.add(decodePath(b));
			}
		} catch (IOException e) {
			// end of the pool
		}
		return r;
	}

	/** Inverse of GraphicsRecorder.encodePath */
	private static GeneralPath decodePath(byte[] b) throws IOException {
		GeneralPath p = new GeneralPath();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		// Each segment is an int type followed by 2, 4 or 6 floats. Any other type closes the path
		// and reads no floats.
		while (in.available() > 0) {
			int type = in.readInt();
			if (type == java.awt.geom.PathIterator.SEG_MOVETO) p.moveTo(in.readFloat(), in.readFloat());
			else if (type == java.awt.geom.PathIterator.SEG_LINETO) p.lineTo(in.readFloat(), in.readFloat());
			else if (type == java.awt.geom.PathIterator.SEG_QUADTO) p.quadTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			else if (type == java.awt.geom.PathIterator.SEG_CUBICTO) p.curveTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			else p.closePath();
		}
		return p;
	}

	/** The shape pool */
	public synchronized ArrayList getShapes() {
		// Read once and kept. A missing entry gives an empty pool.
		if (shapes == null) shapes = readPaths(openStream("shape"));
		return shapes;
	}

	/** The glyph outlines of embedded fonts */
	public synchronized ArrayList getGlyphs() {
		if (glyphs == null) glyphs = readPaths(openStream("font"));
		return glyphs;
	}

	public synchronized BufferedImage getImage(int index) {
		// An index out of range gives null. A failed read leaves null and is tried again on the
		// next call.
		if (index < 0 || index >= images.length) return null;
		if (images[index] == null) {
			try {
				InputStream is = openStream("img" + index);
				if (is != null) images[index] = ImageIO.read(is);
			} catch (IOException e) {
			}
		}
		return images[index];
	}

	public BufferedImage getBackground() {
		// Read at most once, even when the entry is missing or unreadable.
		if (!backgroundRead) {
			backgroundRead = true;
			try {
				InputStream is = openStream("back");
				if (is != null) background = ImageIO.read(is);
			} catch (IOException e) {
			}
		}
		return background;
	}

	/** The embedded source of the document, null when there is none */
	public InputStream getSource() {
		return openStream("src");
	}

	public Page getPage(int index) {
		return pages[index];
	}

	public Canvas getCanvas(int pageIx) {
		return (Canvas) canvases.get(new Integer(pageIx));
	}

	public Canvas createCanvas(int pageIx) {
		Canvas c = new Canvas();
		canvases.put(new Integer(pageIx), c);
		return c;
	}

	/** The texts of all pages as PageEntry objects */
	public ArrayList getPageElements() {
		ArrayList r = new ArrayList();
		for (int i = 0; i < pageCount; i++) r.addAll(pages[i].getPageList());
		return r;
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		// pf is not read, so pageImage can pass null. The page draws in page coordinates on
		// whatever transform g carries.
		if (pageIndex < 0 || pageIndex >= pageCount) return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g;
		setRenderHints(g2);
		if (getBackground() != null) g2.drawImage(getBackground(), null, 0, 0);
		// The background is drawn under the page, and with completely set the form fields are
		// painted too.
		pages[pageIndex].drawPage(g2, true);
		return PAGE_EXISTS;
	}

	public String toString() {
		return title;
	}

	/*------------------------------ form fields ------------------------------*/

	/** The form fields of a page; null when it has none */
	public ArrayList getItems(int pageIx, boolean create) {
		ArrayList r = pages[pageIx].collectItems();
		// A page without fields gives null, not an empty list.
		return r.size() > 0 ? r : null;
	}

	public ArrayList getAllItems() {
		ArrayList r = new ArrayList();
		for (int i = 0; i < pageCount; i++) r.addAll(pages[i].collectItems());
		return r;
	}

	public Item findItem(String name) {
		ArrayList all = getAllItems();
		for (int i = 0; i < all.size(); i++) {
			if (((Item) all.get(i)).getName().equals(name)) return (Item) all.get(i);
		}
		return null;
	}

	public void replaceItem(String name, Item item) {
		for (int i = 0; i < pageCount; i++) {
			ArrayList list = pages[i].collectItems();
			for (int k = 0; k < list.size(); k++) {
				// Every field with that name is replaced, on all pages.
				if (((Item) list.get(k)).getName().equals(name)) list.set(k, item);
			}
		}
	}

	public String getValue(String name) {
		Item item = findItem(name);
		return item != null ? item.getValue2() : null;
	}

	public void setItemValue(String name, String value) {
		Item item = findItem(name);
		if (item != null) item.setValue(value);
	}

	public Map getValues() {
		// LinkedHashMap keeps page and field order. With a repeated name the later value wins, but
		// the key keeps its first position.
		Map r = new LinkedHashMap();
		ArrayList all = getAllItems();
		for (int i = 0; i < all.size(); i++) {
			Item item = (Item) all.get(i);
			r.put(item.getName(), item.getValue2());
		}
		return r;
	}

	public void setValues(Map values) {
		Iterator it = values.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			// A null value becomes the text "null".
			setItemValue(name, String.valueOf(values.get(name)));
		}
	}

	public void clearValues() {
		ArrayList all = getAllItems();
		for (int i = 0; i < all.size(); i++) ((Item) all.get(i)).clearValue();
	}

	/** Validates every field; all are checked so each shows its own error */
	public boolean isValid() {
		boolean valid = true;
		ArrayList all = getAllItems();
		for (int i = 0; i < all.size(); i++) {
			// No short-circuit: every field is validated, so each one can show its error.
			if (!((Item) all.get(i)).validate()) valid = false;
		}
		return valid;
	}

	public void setAllEnabled(boolean b) {
		ArrayList all = getAllItems();
		for (int i = 0; i < all.size(); i++) ((Item) all.get(i)).setEnable(b);
	}

	/** Enables or disables the fields while the document is busy (printing) */
	public void setAllActive(boolean b) {
		ArrayList all = getAllItems();
		for (int i = 0; i < all.size(); i++) ((Item) all.get(i)).getComp().setEnabled(b);
	}

	public void setItemEnabled(String name, boolean b) {
		Item item = findItem(name);
		if (item != null) item.setEnable(b);
	}

	public void setItemVisible(String name, boolean b) {
		Item item = findItem(name);
		if (item != null) item.getComp().setVisible(b);
	}

	/** Field values as &lt;xdat&gt;&lt;item name="..."&gt;value&lt;/item&gt;...&lt;/xdat&gt; */
	public String toXml(String encoding) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n<xdat>\n");
		Map values = getValues();
		Iterator it = values.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			sb.append("<item name=\"").append(xml(name)).append("\">").append(xml(String.valueOf(values.get(name)))).append("</item>\n");
		}
		return sb.append("</xdat>\n").toString();
	}

	private static String xml(String s) {
		// & must be replaced first. Otherwise the & of the entities added later would be escaped
		// again: "<" would become "&amp;lt;".
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}

	/** Sets field values from XML written by toXml */
	public void loadXml(InputStream is) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// A DOCTYPE is rejected, so entity declarations and external DTDs are never processed.
			// Such input fails here with an IllegalArgumentException.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			NodeList list = dbf.newDocumentBuilder().parse(is).getElementsByTagName("item");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				// Names without a matching field are ignored by setItemValue.
				setItemValue(e.getAttribute("name"), e.getTextContent());
			}
		} catch (Exception e) {
			// Every parse or configuration failure becomes an IllegalArgumentException carrying
			// the original message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public String toQueryString(String encoding) {
		StringBuffer sb = new StringBuffer();
		Map values = getValues();
		Iterator it = values.keySet().iterator();
		try {
			while (it.hasNext()) {
				String name = (String) it.next();
				// Pairs are joined by &, with none before the first pair.
				if (sb.length() > 0) sb.append("&");
				sb.append(URLEncoder.encode(name, encoding)).append("=").append(URLEncoder.encode(String.valueOf(values.get(name)), encoding));
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(encoding);
		}
		return sb.toString();
	}

	/** The XML of the values as one parameter */
	public String toUrlParam(String param, String encoding) {
		try {
			// The whole XML is URL-encoded as the single value of param.
			return URLEncoder.encode(param, encoding) + "=" + URLEncoder.encode(toXml(encoding), encoding);
		} catch (IOException e) {
			throw new IllegalArgumentException(encoding);
		}
	}

	/*-------------------------------- export --------------------------------*/

	/** Names of the entries the document has */
	private ArrayList entryNames() {
		ArrayList names = new ArrayList();
		// The fixed names are listed even when absent; export skips every name whose stream is
		// null.
		String[] fixed = new String[] { "info", "heading", "shape", "font", "back", "src" };
		for (int i = 0; i < fixed.length; i++) names.add(fixed[i]);
		for (int i = 0; i < images.length; i++) names.add("img" + i);
		// Page entries are numbered 1..pageCount.
		for (int i = 1; i <= pageCount; i++) names.add("" + i);
		return names;
	}

	/**
	 * Writes the document in the given format: jar and jpd as an archive (jar with the viewer),
	 * txt and htm as its texts, png, jpg and gif as page images at the given scale (a zip of
	 * 1.png, 2.png... when there are more pages), xdat as the field values.
	 */
	public void export(OutputStream os, String format, double sx, double sy) throws IOException {
		// Format names are matched case-insensitively.
		format = format.toLowerCase();
		try {
			if (format.equals("jar") || format.equals("jpd")) {
				ZipOutputStream zip = new ZipOutputStream(os);
				ArrayList names = entryNames();
				for (int i = 0; i < names.size(); i++) {
					InputStream is = openStream((String) names.get(i));
					if (is == null) continue;
					// Entries go under com/hg/jpd/0/, the directory that PageDocument("0") reads
					// from.
					zip.putNextEntry(new ZipEntry("com/hg/jpd/0/" + names.get(i)));
					StreamUtil.copy(is, zip);
				}
				if (format.equals("jar")) JpdGraphics.writeViewer(zip);
				// finish, not close: the finally block closes os.
				zip.finish();
			} else if (format.equals("txt")) {
				Writer w = new OutputStreamWriter(os, "UTF-8");
				for (int i = 0; i < pageCount; i++) {
					ArrayList texts = pages[i].getPageList();
					for (int k = 0; k < texts.size(); k++) w.write(((PageEntry) texts.get(k)).text + "\r\n");
					// A form feed line separates pages, with none after the last page.
					if (i < pageCount - 1) w.write("\f\r\n");
				}
				w.flush();
			} else if (format.equals("htm") || format.equals("html")) {
				Writer w = new OutputStreamWriter(os, "UTF-8");
				w.write("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>" + xml(title) + "</title>\n</head>\n<body>\n");
				if (headings.size() > 0) {
					w.write("<ul>\n");
					for (int i = 0; i < headings.size(); i++) {
						Column c = (Column) headings.get(i);
						// Each level indents by 16 pixels. The link target p<page + 1> matches the
						// anchors of the page divs below.
						w.write("<li style=\"margin-left:" + (c.sqlType * 16) + "px\"><a href=\"#p" + (c.size + 1) + "\">" + xml(c.name) + "</a></li>\n");
					}
					w.write("</ul>\n");
				}
				for (int i = 0; i < pageCount; i++) {
					w.write("<div><a name=\"p" + (i + 1) + "\"></a>\n");
					ArrayList texts = pages[i].getPageList();
					for (int k = 0; k < texts.size(); k++) w.write("<p>" + xml(((PageEntry) texts.get(k)).text) + "</p>\n");
					w.write("</div>\n<hr>\n");
				}
				w.write("</body>\n</html>\n");
				w.flush();
			} else if (format.equals("png") || format.equals("jpg") || format.equals("gif")) {
				// A single page is written as one image. More pages, or none, give a zip of 1.png,
				// 2.png and so on.
				if (pageCount == 1) {
					ImageIO.write(pageImage(0, sx, sy), format, os);
				} else {
					ZipOutputStream zip = new ZipOutputStream(os);
					for (int i = 0; i < pageCount; i++) {
						zip.putNextEntry(new ZipEntry((i + 1) + "." + format));
						ImageIO.write(pageImage(i, sx, sy), format, zip);
					}
					zip.finish();
				}
			} else if (format.equals("xdat")) {
				os.write(toXml("UTF-8").getBytes("UTF-8"));
			} else {
				throw new IOException(Resource.getString("UnknownFormat", format));
			}
			os.flush();
		} finally {
			// os is always closed, even on failure, so callers must not write to it afterwards.
			os.close();
		}
	}

	/** Page pageIx drawn at the given scale */
	public BufferedImage pageImage(int pageIx, double sx, double sy) {
		// RGB without alpha, so the white fill is the backdrop. An A4 page (595×842) at scale 2
		// gives 1190×1684 pixels, and the size is never below 1.
		BufferedImage img = new BufferedImage(Math.max(1, (int) (pageWidth * sx)), Math.max(1, (int) (pageHeight * sy)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.scale(sx, sy);
		try {
			// A print failure leaves the image white or partly drawn.
			print(g, null, pageIx);
		} catch (PrinterException e) {
		}
		g.dispose();
		return img;
	}
}
