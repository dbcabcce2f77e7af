package com.app.doc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.print.attribute.standard.MediaSize;

import org.dom4j.Element;

/**
 * Creates and configures the document elements.
 */
public class ElementFactory
{
  /** prefix of a path that names a resource beside ResourceLoader */
  public static final String resourcePrefix = "res:";

  /** the built-in database that named data sources fall back to (null until set) */
  public static com.hg.virtualdb.DatabaseManager database;

  /** element type (the XML tag of an element) to model class */
  private static final HashMap types = new HashMap();

  /**
   * Keys are the element tags createElement builds; a tag not listed here becomes a plain Box.
   */
  static
  {
    types.put("rect", Box.class);
    types.put("ellipse", BoxElement.class);
    types.put("polygon", LineElement.class);
    types.put("path", Note.class);
    types.put("text", ParagraphElement.class);
    types.put("para", Group.class);
    types.put("span", TextRun2.class);
    types.put("loop", SpanElement.class);
    types.put("list", ReportBase.class);
    types.put("field", FrameElement.class);
    types.put("cross", CheckboxElement.class);
    types.put("group", GroupReport.class);
    types.put("table2", Sheet.class);
    types.put("cell", Cell.class);
    types.put("img", ImageNode.class);
    types.put("chart", Picture2.class);
    types.put("cdoc", ExportRequest.class);
    types.put("ext", HeaderElement.class);
    types.put("gshape", ShapePicture.class);
    types.put("svg", SvgElement.class);
    types.put("html", TextBoxElement.class);
    types.put("input", TextAreaElement.class);
    types.put("barcode", Hidden.class);
    types.put("dic", LookupTable.class);
    types.put("switch", SwitchElement.class);
    types.put("if", IfBox.class);
    types.put("for", ListElement.class);
    types.put("while", TableCellElement.class);
    types.put("pageset", SelectElement.class);
    types.put("line", ShapeRenderer.class);
  }

  /**
   * Applies the element settings of the system configuration; called by SysMgr.init.
   */
  public static void configure()
  {
    // the default text font of new runs: doc.fontName, doc.fontSize
    TextRun2.DEFAULT_FONT_NAME = SysMgr.getProperty("doc.fontName", TextRun2.DEFAULT_FONT_NAME);
    TextRun2.FONT_FAMILY = TextRun2.DEFAULT_FONT_NAME;
    TextRun2.defaultFontSize = com.hg.util.ValueConverter.toInt(
        SysMgr.getProperty("doc.fontSize", ""), TextRun2.defaultFontSize);
  }

  /**
   * A new element of the given type; an unknown type gives a plain box of that type.
   */
  public static ContainerNode createElement(DocData doc, String type)
  {
    // A missing class, or one that cannot be built, falls back to a Box that keeps the tag in
    // elementType.
    Class c = (Class) types.get(type);
    if (c != null)
    {
      ContainerNode node = newElement(c, doc);
      if (node != null)
        return node;
    }
    Box box = new Box(doc);
    box.elementType = type;
    return box;
  }

  /**
   * A new element of class c with its defaults, or null if c has no (DocData) constructor.
   */
  public static ContainerNode newElement(Class c, DocData doc)
  {
    try
    {
      // Only a public constructor taking DocData is found. Any failure gives null, including an
      // exception thrown by the constructor or a class that is not a ContainerNode.
      Constructor ctor = c.getConstructor(new Class[] { DocData.class });
      return (ContainerNode) ctor.newInstance(new Object[] { doc });
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static String[] getElementTypes()
  {
    // Sorted alphabetically, in a new array on every call.
    return (String[]) new java.util.TreeSet(types.keySet()).toArray(new String[0]);
  }

  /**
   * Reads the XML of one element (or of an xdoc fragment, whose elements go into a box).
   */
  public static Box parse(DocData doc, String xml) throws HgException
  {
    Element e;
    try
    {
      e = org.dom4j.DocumentHelper.parseText(xml).getRootElement();
    }
    catch (org.dom4j.DocumentException ex)
    {
      throw new HgException("xdoc元素格式错误: " + ex.getMessage(), ex);
    }
    // For a whole xdoc root, each of its elements becomes a child of one new box.
    if (e.getName().equals(DocXml.ROOT))
    {
      Box box = new Box(doc);
      for (Iterator it = e.elementIterator(); it.hasNext();)
        box.children.add(DocXml.createElement(doc, (Element) it.next()));
      return box;
    }
    ContainerNode node = DocXml.createElement(doc, e);
    // A single element that is already a box is returned as is; any other is wrapped in a new box.
    if (node instanceof Box)
      return (Box) node;
    Box box = new Box(doc);
    box.children.add(node);
    return box;
  }

  /**
   * The format named by a path's extension ("xdoc" when there is none).
   */
  public static String detectFormat(String path)
  {
    // The query is dropped first, and only the last path segment is searched for a dot, so dots in
    // a query or a directory do not count. Examples: "C:\dir\a.HTML?x=1" gives "htm", and
    // "v1.2/readme" gives "xdoc".
    String name = path;
    int q = name.indexOf('?');
    if (q >= 0)
      name = name.substring(0, q);
    name = name.replace('\\', '/');
    name = name.substring(name.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    if (dot < 0)
      return "xdoc";
    String ext = name.substring(dot + 1).toLowerCase();
    if (ext.equals("htm") || ext.equals("html"))
      return "htm";
    if (ext.equals("jpeg"))
      return "jpg";
    return ext;
  }

  public static boolean isTextFormat(String format)
  {
    // The check is case-sensitive, so pass a lowercase format, as detectFormat returns.
    return format.equals("txt") || format.equals("text");
  }

  /**
   * A document that shows an exception: its message and its stack.
   */
  public static DocData errorDocument(Throwable ex)
  {
    DocData doc = new DocData("error");
    doc.attributes.put("title", "错误");
    Group title = new Group(doc);
    title.level = 1;
    // An exception without a message shows its toString instead.
    TextRun2 run = title.addTextRun(ex.getMessage() != null ? ex.getMessage() : ex.toString());
    run.color = java.awt.Color.RED;
    doc.sections.add(title);
    StringWriter sw = new StringWriter();
    ex.printStackTrace(new PrintWriter(sw));
    // Splits on both CRLF and LF line ends, and each stack line becomes its own paragraph.
    String[] lines = sw.toString().split("\r?\n");
    for (int i = 0; i < lines.length; i++)
    {
      Group g = new Group(doc);
      g.addTextRun(lines[i]);
      doc.sections.add(g);
    }
    return doc;
  }

  public static DocData fromException(Throwable ex)
  {
    return errorDocument(ex);
  }

  /**
   * Opens a path, a URL or a built-in resource (a bare name, or res:name); a server path
   * (serverPrefix) is downloaded by the client the designer logged in with (project).
   */
  public static InputStream openStream(String path) throws HgException
  {
    String name = path.startsWith(resourcePrefix) ? path.substring(resourcePrefix.length()) : path;
    // Resources are tried for a res: path. A bare name without separators is tried only when no
    // file of that name exists in the working directory. When getResourceStream gives null, the
    // path goes on to the server or file branch.
    if (path.startsWith(resourcePrefix) || (name.indexOf('/') < 0 && name.indexOf('\\') < 0
        && !new java.io.File(name).exists()))
    {
      InputStream in = getResourceStream(name);
      if (in != null)
        return in;
    }
    try
    {
      if (path.startsWith(serverPrefix))
      {
        // Requires project to be a logged-in XdocClient. A null or other project fails here and is
        // reported as an HgException with the path. The whole download is held in memory.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ((XdocClient) project).download(out, path.substring(serverPrefix.length()));
        return new java.io.ByteArrayInputStream(out.toByteArray());
      }
      return new FileUtils(SysMgr.getRealPath(path)).openInputStream();
    }
    catch (Exception e)
    {
      // Every failure, including a missing file, is reported with the path in front of the
      // message.
      throw new HgException(path + ": " + e.getMessage(), e);
    }
  }

  /**
   * A resource beside ResourceLoader (com/app/doc), or null.
   */
  public static InputStream getResourceStream(String name)
  {
    // A name without a leading slash is looked up relative to ResourceLoader's package. The result
    // is null when no such resource exists.
    return ResourceLoader.class.getResourceAsStream(name);
  }

  /**
   * Reads a document from a path or a built-in resource (template.xdoc, layout.xdoc...).
   */
  public static DocData loadDocument(String path) throws HgException
  {
    InputStream in = openStream(path);
    try
    {
      java.io.BufferedInputStream bin = new java.io.BufferedInputStream(in);
      // Two bytes are peeked and the stream rewound. "PK" starts a zip archive; anything else,
      // even a stream shorter than two bytes, is read as XML.
      bin.mark(2);
      int a = bin.read(), b = bin.read();
      bin.reset();
      if (a == 'P' && b == 'K')
        return DocXml.readZip(bin);
      return DocXml.read(bin);
    }
    catch (java.io.IOException e)
    {
      throw new HgException(path + ": " + e.getMessage(), e);
    }
    finally
    {
      try
      {
        // The opened stream is always closed. A failing close is ignored so it cannot replace the
        // result or the read error.
        in.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Reads a document of the given format ("" or xdoc for the native one).
   */
  public static DocData loadDoc(String path, String format) throws Exception
  {
    if (format == null || format.length() == 0 || format.equals("xdoc"))
      return loadDocument(path);
    return DocumentIO.readFileAs(path, format);
  }

  /**
   * A document from text in the given format ("" or xdoc: XML).
   */
  public static DocData parseText(String text, String format) throws Exception
  {
    if (format == null || format.length() == 0 || format.equals("xdoc"))
      return DocXml.parse(text);
    // The text is encoded as UTF-8 and ",UTF-8" is appended to the format, so the reader decodes
    // with the same charset: "csv" becomes "csv,UTF-8".
    return DocumentIO.readStreamWithOptions(new java.io.ByteArrayInputStream(
        text.getBytes("UTF-8")), format + ",UTF-8", "", new HashMap());
  }

  /**
   * Rows of a table element: a table2 of an xdoc (one field per column, from the cells'
   * text) or an html table (th/td text).
   */
  public static RowSet tableToRowSet(Element table, String kind) throws HgException
  {
    ArrayList rows = new ArrayList();
    int cols = 0;
    if (kind.equals("html"))
    {
      // Rows are selected at any depth, so rows of a nested table are included. Only direct td and
      // th children become cells, and the widest row sets the column count.
      List trs = table.selectNodes(".//tr");
      for (int i = 0; i < trs.size(); i++)
      {
        ArrayList row = new ArrayList();
        for (Iterator it = ((Element) trs.get(i)).elementIterator(); it.hasNext();)
        {
          Element td = (Element) it.next();
          if (td.getName().equals("td") || td.getName().equals("th"))
            row.add(XmlUtil.getFullText(td).trim());
        }
        rows.add(row);
        cols = Math.max(cols, row.size());
      }
    }
    else
    {
      HashMap cells = new HashMap();
      int nrows = 0;
      for (Iterator it = table.elementIterator(); it.hasNext();)
      {
        Element c = (Element) it.next();
        int r = com.hg.util.ValueConverter.toInt(c.attributeValue("row"), 0);
        int col = com.hg.util.ValueConverter.toInt(c.attributeValue("col"), 0);
        // A later cell at the same row and column replaces an earlier one, and positions with no
        // cell become empty strings. Example: cells at 0,0 and 2,1 give 3 rows of 2 columns.
        cells.put(r + "," + col, XmlUtil.getFullText(c).trim());
        nrows = Math.max(nrows, r + 1);
        cols = Math.max(cols, col + 1);
      }
      for (int r = 0; r < nrows; r++)
      {
        ArrayList row = new ArrayList();
        for (int col = 0; col < cols; col++)
        {
          Object v = cells.get(r + "," + col);
          row.add(v != null ? v : "");
        }
        rows.add(row);
      }
    }
    // the first row names the fields
    ArrayList fields = new ArrayList();
    ArrayList head = rows.size() > 0 ? (ArrayList) rows.get(0) : new ArrayList();
    for (int i = 0; i < cols; i++)
    {
      String name = i < head.size() ? (String) head.get(i) : "";
      // An empty or absent header cell names its column by position: headers "Name","" give fields
      // Name and C2.
      fields.add(new Field(name.length() > 0 ? name : "C" + (i + 1)));
    }
    RowSet rs = new RowSet(fields);
    // Data starts at the second row. A row shorter than the fields leaves its remaining values
    // unset.
    for (int r = 1; r < rows.size(); r++)
    {
      ArrayList row = (ArrayList) rows.get(r);
      com.hg.data.Row target = rs.add();
      for (int i = 0; i < row.size(); i++)
        target.set(i, row.get(i));
    }
    return rs;
  }

  public static Font getDefaultFont()
  {
    return new Font(TextRun2.DEFAULT_FONT_NAME, Font.PLAIN, TextRun2.defaultFontSize);
  }

  /**
   * A picture of the first page (at a quarter of its size) to show for the document.
   */
  public static BufferedImage renderThumbnail(DocData doc)
  {
    PageLayout page = doc.getPageContext();
    // The image is a quarter of the page and at least 1 pixel, since BufferedImage rejects a zero
    // size. A 793 by 1122 page gives 198 by 280.
    int w = Math.max(1, page.width / 4);
    int h = Math.max(1, page.height / 4);
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    try
    {
      // The background fills the image in its own pixels, before the scale applies.
      g.setColor(java.awt.Color.WHITE);
      g.fillRect(0, 0, w, h);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Scale comes before translate, so the margins are in page units: a left margin of 40 moves
      // the drawing 10 image pixels.
      g.scale(0.25, 0.25);
      g.translate(page.getLeftMargin(), page.getTopMargin());
      int top = 0;
      int width = page.width - page.getLeftMargin() - page.getRightMargin();
      // Sections stack downward, each placed below the height the previous one returned. Drawing
      // stops once top reaches the page height, so only the first page is drawn. Every section
      // must be a Group.
      for (int i = 0; i < doc.sections.size() && top < page.height; i++)
        top += ((Group) doc.sections.get(i)).paintAt(g, 0, top, width);
      // Body elements that are a Box paint at their own positions; other kinds are skipped.
      for (int i = 0; i < doc.bodyElements.size(); i++)
        if (doc.bodyElements.get(i) instanceof Box)
          ((Box) doc.bodyElements.get(i)).paint(g);
    }
    finally
    {
      g.dispose();
    }
    return image;
  }

  /**
   * The grid tables (table2) of a document, at any depth.
   */
  public static ArrayList getSheets(DocData doc)
  {
    ArrayList list = new ArrayList();
    collectSheets(doc.sections, list);
    collectSheets(doc.bodyElements, list);
    return list;
  }

  /**
   * Depth first, with a parent before its children; a Sheet's own children are searched too. Every
   * node needs a non-null children list.
   */
  private static void collectSheets(List nodes, ArrayList list)
  {
    for (int i = 0; i < nodes.size(); i++)
    {
      ContainerNode n = (ContainerNode) nodes.get(i);
      if (n instanceof Sheet)
        list.add(n);
      collectSheets(n.children, list);
    }
  }

  /**
   * A library shape by name, or null: an element called name in the document or in the
   * built-in shapes.
   */
  public static Box findShape(DocData doc, String name)
  {
    // Returns null for a missing name or document, and for a found node that is not a Box.
    if (name == null || name.length() == 0)
      return null;
    ContainerNode node = doc != null ? doc.findPage(name) : null;
    return node instanceof Box ? (Box) node : null;
  }

  /**
   * The element a reference path names ("name" or "doc.xdoc#name"), or null.
   */
  public static Box resolveBox(DocData doc, String path)
  {
    // "#name" and "name" search the given document. "lib.xdoc#star" loads lib.xdoc on every call
    // and searches it, and a load failure gives null.
    String name = path;
    int hash = path.indexOf('#');
    if (hash == 0)
      name = path.substring(1);
    else if (hash > 0)
    {
      try
      {
        doc = loadDocument(path.substring(0, hash));
      }
      catch (HgException e)
      {
        return null;
      }
      name = path.substring(hash + 1);
    }
    return findShape(doc, name);
  }

  public static final String[] READ_FORMATS = { "xdoc", "zip", "txt", "htm", "rtf", "doc",
      "docx", "epub", "ppt", "pptx", "xls", "xlsx", "pdf", "jpd", "csv" };

  public static String[] getReadFormats()
  {
    // This is the shared array itself, so callers must not change it.
    return READ_FORMATS;
  }

  /**
   * Options of a parameter as lines "value,label"; "sql:query" lists the first two columns of the
   * query's rows.
   */
  public static String resolveOptions(DocData doc, String options) throws HgException
  {
    // Options without the "sql:" prefix, and null, are returned unchanged.
    if (options == null || !options.startsWith("sql:"))
      return options;
    RowSet rows = doc.queryRows(null, "", options.substring(4));
    StringBuffer sb = new StringBuffer();
    // One line per row, with no trailing newline: rows (1, Red) and (2, Blue) give
    // "1,Red\n2,Blue". A one-column query gives the values only.
    for (int i = 0; i < rows.size(); i++)
    {
      if (i > 0)
        sb.append('\n');
      sb.append(rows.getCellValue(i, 0));
      if (rows.fieldSize() > 1)
        sb.append(',').append(rows.getCellValue(i, 1));
    }
    return sb.toString();
  }

  /**
   * The page of a paper name: an ISO size such as "A4" or "B5", or "widthxheight" in pixels.
   */
  public static PageLayout getPageStyle(String paper)
  {
    PageLayout page = new PageLayout(null);
    page.paperName = paper;
    // An "x" after the first character means a size: "800x600" or "800X600" gives 800 by 600. An
    // unreadable number keeps that dimension's default. "x600" has no width, so it goes to the ISO
    // lookup.
    int x = paper.toLowerCase().indexOf('x');
    if (x > 0)
    {
      page.width = com.hg.util.ValueConverter.toInt(paper.substring(0, x), page.width);
      page.height = com.hg.util.ValueConverter.toInt(paper.substring(x + 1), page.height);
      return page;
    }
    try
    {
      // The name is looked up as a static field of MediaSize.ISO, so "a4" finds A4. Sizes are
      // converted at 96 pixels per inch and truncated, so A4 gives 793 by 1122.
      MediaSize size = (MediaSize) MediaSize.ISO.class.getField(paper.toUpperCase()).get(null);
      page.width = (int) (size.getX(MediaSize.INCH) * 96);
      page.height = (int) (size.getY(MediaSize.INCH) * 96);
    }
    catch (Exception e)
    {
      // an unknown name keeps A4
    }
    return page;
  }

  /**
   * Links the children of a box filled from another document to it and fits the box to them.
   */
  public static void finishBox(Box box)
  {
    for (int i = 0; i < box.children.size(); i++)
    {
      ContainerNode child = (ContainerNode) box.children.get(i);
      // Each child is linked to the box and its context before adjustSize measures them.
      child.parent = box;
      child.setContext(box.context);
    }
    box.adjustSize();
  }

  /**
   * Changes the text under a box: font name (if not empty), font size by sizeDelta, and the
   * paragraphs' line spacing and indent (if not 0).
   */
  public static void applyFontEffects(ContainerNode node, String fontName, int sizeDelta,
      int lineSpacing, int indent)
  {
    if (node instanceof TextRun2)
    {
      TextRun2 run = (TextRun2) node;
      String name = fontName != null && fontName.length() > 0 ? fontName : run.font.getName();
      // The style is kept and the size never goes below 1: size 10 with a delta of -12 gives 1.
      run.font = new Font(name, run.font.getStyle(), Math.max(1, run.font.getSize() + sizeDelta));
    }
    else if (node instanceof Group)
    {
      Group group = (Group) node;
      // Zero means unchanged, so neither setting can be set to 0 here.
      if (lineSpacing != 0)
        group.lineSpacing = lineSpacing;
      if (indent != 0)
        group.indent = indent;
    }
    // Recurses into all descendants, so runs inside groups are also changed.
    for (int i = 0; i < node.children.size(); i++)
      applyFontEffects((ContainerNode) node.children.get(i), fontName, sizeDelta, lineSpacing,
          indent);
  }

  /**
   * True when the read options ask for the first page only (option "singlePage").
   */
  public static boolean isSinglePage(java.util.Map options)
  {
    // Null options, or no singlePage entry, give false.
    return options != null && com.hg.util.ValueConverter.toBoolean(options.get("singlePage"), false);
  }

  public static boolean hasOption(java.util.Map options)
  {
    return isSinglePage(options);
  }

  /** font sizes of heading levels 1-6 */
  private static final int[] HEADING_SIZES = { 24, 20, 17, 15, 14, 13 };

  /**
   * Makes a paragraph a heading of the given level (1-6): bold runs in the level's size.
   */
  public static void applyHeading(Group group, int level)
  {
    group.level = level;
    // The level is stored even when out of range; only levels 1-6 change the fonts.
    if (level < 1 || level > HEADING_SIZES.length)
      return;
    for (int i = 0; i < group.children.size(); i++)
    {
      if (group.children.get(i) instanceof TextRun2 == false)
        continue;
      TextRun2 run = (TextRun2) group.children.get(i);
      // Bold is added to the run's style, so italic is kept. The size comes from the level: level
      // 2 gives 20.
      run.font = new Font(run.font.getName(), run.font.getStyle() | Font.BOLD,
          HEADING_SIZES[level - 1]);
    }
  }

  /**
   * Nests the outline entries that layout collected in doc.items (OutlineEntry, in page order)
   * by heading level: each entry goes under the last one of a lower level; doc.items keeps the
   * top-level entries. Entries nested before are flattened first, so calling it again changes
   * nothing. (WP4)
   */
  public static void updateHeadings(DocData doc)
  {
    // Rebuilds the tree with a stack of open entries, where an entry of equal or higher level
    // closes the entries above it. Example: levels 1,2,2,1,3 give two roots: the first holds both
    // 2s and the second holds the 3. A skipped level nests directly under the open entry. Items
    // that are not OutlineEntry are dropped.
    ArrayList flat = new ArrayList();
    flattenHeadings(doc.items, flat);
    ArrayList roots = new ArrayList();
    ArrayList stack = new ArrayList();
    for (int i = 0; i < flat.size(); i++)
    {
      OutlineEntry e = (OutlineEntry) flat.get(i);
      // Cleared so that entries nested by an earlier call are not added to their parent a second
      // time.
      e.children = null;
      while (stack.size() > 0 && ((OutlineEntry) stack.get(stack.size() - 1)).level >= e.level)
        stack.remove(stack.size() - 1);
      if (stack.size() == 0)
        roots.add(e);
      else
      {
        OutlineEntry parent = (OutlineEntry) stack.get(stack.size() - 1);
        if (parent.children == null)
          parent.children = new ArrayList();
        parent.children.add(e);
      }
      stack.add(e);
    }
    doc.items.clear();
    doc.items.addAll(roots);
  }

  private static void flattenHeadings(List list, ArrayList flat)
  {
    for (int i = 0; i < list.size(); i++)
    {
      Object o = list.get(i);
      if (!(o instanceof OutlineEntry))
        continue;
      flat.add(o);
      if (((OutlineEntry) o).children != null)
        flattenHeadings(((OutlineEntry) o).children, flat);
    }
  }

  public static void prepareOutlines(DocData doc)
  {
    updateHeadings(doc);
  }

  /** set when DocServlet initializes: the documents are served over HTTP (WP4) */
  public static boolean serverMode = false;

  /** prefix of a document path on the document server (after it: the path on the server) */
  public static final String serverPrefix = "xdocserver:";

  /** the project the designer has open: the XdocClient logged in to the document server; null when none */
  public static Object project;

  /** prefix of a built-in template path (a resource beside ResourceLoader) */
  public static final String TEMPLATE_PREFIX = resourcePrefix;

  /** extensions of the documents the designer opens */
  public static String[] getExtensions()
  {
    return READ_FORMATS;
  }

  /** extensions of the library files (component, style, image, shape libraries) */
  public static String[] fileFilters()
  {
    // A new array on every call.
    return new String[] { "xdoc", "zip" };
  }

  /** true for the designer's own document format (xdoc, or its zipped form) */
  public static boolean isDocExtension(String ext)
  {
    return ext.equalsIgnoreCase("xdoc") || ext.equalsIgnoreCase("zip");
  }

  /** true for a format the document can be saved in */
  public static boolean isKnownExtension(String ext)
  {
    if (isDocExtension(ext))
      return true;
    for (int i = 0; i < FormatRegistry.writeableNames.length; i++)
      if (FormatRegistry.writeableNames[i].equalsIgnoreCase(ext))
        return true;
    return false;
  }

  /**
   * Reads a document from a file, URL or resource in the format its extension names; a server
   * path is read through openStream, in the session of the user logged in.
   */
  public static DocData load(String path, String userName) throws Exception
  {
    // Both xdoc and zip go to loadDocument, which tells the two apart by their first bytes. Other
    // extensions are read by DocumentIO.
    DocData doc = loadDoc(path, isDocExtension(detectFormat(path)) ? "" : detectFormat(path));
    return doc;
  }

  /** a built-in template (template.xdoc, layout.xdoc, slide.xdoc...) */
  public static DocData loadBuiltin(String name) throws HgException
  {
    return loadDocument(TEMPLATE_PREFIX + name);
  }

  /** Saves a document in the format the file's extension names (xdoc when none). */
  public static void save(DocData doc, String fileName) throws HgException
  {
    DocumentIO.saveAs(doc, fileName);
  }

  /** Saves a library document under its name. */
  public static void saveDocument(DocData doc, String fileName) throws HgException
  {
    save(doc, fileName);
  }

  /**
   * A copy of a box owned by the library document (written out and read back, so the library
   * item shares nothing with the edited document).
   */
  public static Box toLibraryItem(DocData library, Box box) throws HgException
  {
    // Written out and parsed back, so the copy's objects belong to the library document.
    return parse(library, DocXml.toElement(box).asXML());
  }

  /**
   * XPath of a named node in an XML data source: a path as is, else the first element of that
   * name ("//name").
   */
  public static String resolvePath(String name, org.dom4j.Document source)
  {
    // A path starting with "/" is used as given. With root "data", "item" gives "/data/item" when
    // that node exists, else "//item".
    if (name.startsWith("/"))
      return name;
    if (source != null && source.getRootElement() != null)
    {
      String p = "/" + source.getRootElement().getName() + "/" + name;
      if (source.selectSingleNode(p) != null)
        return p;
    }
    return "//" + name;
  }

  /**
   * A copy of an element (and its children) owned by another document: written out and read back,
   * so the copy shares nothing with the source. A null source gives null.
   */
  public static ContainerNode copyElement(DocData target, ContainerNode source)
  {
    if (source == null)
      return null;
    try
    {
      Box box = parse(target, DocXml.toElement(source).asXML());
      // parse wraps a non-box element in a box; the copy is that element itself
      if (!(source instanceof Box) && box.children.size() == 1)
        return (ContainerNode) box.children.get(0);
      // A Box source, or a wrapper that does not hold exactly one element, comes back as the
      // parsed box.
      return box;
    }
    catch (HgException ex)
    {
      // The checked parse error is rethrown unchecked, naming the source element.
      throw new IllegalStateException("复制元素" + source.name + "错误: " + ex.getMessage(), ex);
    }
  }

  /**
   * true for a format DocumentIO reads into a document: an extension (READ_FORMATS) or a MIME
   * type whose subtype names one (text/html, application/pdf, ...).
   */
  public static boolean isDocFormat(String format)
  {
    return readFormat(format).length() > 0;
  }

  /** the READ_FORMATS name of a format or MIME type that isDocFormat accepts, else "" */
  public static String readFormat(String format)
  {
    if (format == null || format.length() == 0)
      return "";
    String f = format.toLowerCase();
    // Case and parameters after ";" are dropped: "Text/HTML; charset=UTF-8" becomes "text/html".
    int semi = f.indexOf(';');
    if (semi >= 0)
      f = f.substring(0, semi).trim();
    // Other MIME types keep their subtype: "application/pdf" gives "pdf", while "image/png" gives
    // "png", which is not listed and so returns "".
    if (f.indexOf('/') >= 0)
    {
      if (f.equals("text/plain"))
        f = "txt";
      else if (f.equals("text/csv"))
        f = "csv";
      else if (f.equals("application/msword"))
        f = "doc";
      else if (f.endsWith("wordprocessingml.document"))
        f = "docx";
      else if (f.endsWith("spreadsheetml.sheet"))
        f = "xlsx";
      else if (f.endsWith("presentationml.presentation"))
        f = "pptx";
      else if (f.equals("application/vnd.ms-excel"))
        f = "xls";
      else if (f.equals("application/vnd.ms-powerpoint"))
        f = "ppt";
      else if (f.equals("application/epub+zip"))
        f = "epub";
      else
        f = f.substring(f.indexOf('/') + 1);
    }
    // The html names, whether from a MIME subtype or an extension, both become "htm".
    if (f.equals("html") || f.equals("xhtml+xml"))
      f = "htm";
    for (int i = 0; i < READ_FORMATS.length; i++)
      if (READ_FORMATS[i].equals(f))
        return f;
    return "";
  }

  /** the path the sub-document chooser starts from (setting "defaultTemplate", else the built-in template) */
  public static String defaultTemplate()
  {
    return AppSettings.getString("defaultTemplate", TEMPLATE_PREFIX + "template.xdoc");
  }

  /**
   * Attributes that are not formatting: a layout template's element gives only its formatting to
   * the element it styles, so these are removed from the template's attributes first.
   */
  public static final String[] filters = { "name", "x", "y", "width", "height", "text", "link",
      "condition", "tag", "label", "hint", "tooltip", "row", "col", "rowSpan", "colSpan",
      "zPosition", "locked", "visible" };

  /** document metadata keys, offered as {%$m.key%} fields (outline "metadata" node) */
  public static final String[] METADATA_KEYS = { "id", "title", "author", "organization", "description",
      "keywords", "type", "createDate" };

  /** labels of METADATA_KEYS, index for index */
  public static final String[] METADATA_LABELS = { "标识", "标题", "作者", "单位", "描述", "关键字", "类型",
      "创建日期" };

  /**
   * The document's own attributes shown in the property panel: the metadata, the view and output
   * settings, then the form's submit action and data source last.
   */
  public static final String[] attributeNames = { "id", "title", "author", "organization",
      "description", "keywords", "type", "createDate", "view", "runTip", "printBack", "version",
      "action", "data" };

  /** labels of attributeNames, index for index */
  public static final String[] labels = { "标识", "标题", "作者", "单位", "描述", "关键字", "类型",
      "创建日期", "视图", "运行提示", "打印背景", "版本", "提交", "数据" };

  /** The product logo drawn at the given size (no image file ships with the program). */
  public static BufferedImage getLogo(int size)
  {
    // size must be positive, since BufferedImage rejects a zero or negative size.
    BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(new java.awt.Color(0x2a, 0x5d, 0xb0));
    // size - 1 keeps the right and bottom edges inside the image; the corner arc is a quarter of
    // the size.
    g.fillRoundRect(0, 0, size - 1, size - 1, size / 4, size / 4);
    g.setColor(java.awt.Color.WHITE);
    // The letter is three quarters of the size and at least 6 points: size 32 gives 24.
    g.setFont(new Font("SansSerif", Font.BOLD, Math.max(6, size * 3 / 4)));
    java.awt.FontMetrics fm = g.getFontMetrics();
    // Centered horizontally by the text width and vertically by the line height, with the baseline
    // one ascent below the centered line's top.
    g.drawString("X", (size - fm.stringWidth("X")) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
    g.dispose();
    return img;
  }
}
