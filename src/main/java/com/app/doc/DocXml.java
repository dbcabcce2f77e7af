/*
 * Converts a document to XML and back, in plain or single-entry zip form. Reading parses with
 * dom4j, with external entities off where the parser allows, and checks the root tag. It then
 * routes each top-level child by tag into the attributes, paper, parameters, connections, front
 * and back pages or body, building elements recursively through ElementFactory. Writing walks the
 * same parts back, keeping only element attributes that differ from a fresh element of the same
 * class. AttributeWriter lets line breaks and tabs in values survive. Field mappings in the two
 * halves (driver kept in a Record's title, for example) must change together.
 */
package com.app.doc;

import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Record;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The native format: a document as XML and back.
 *
 * <pre>
 * &lt;xdoc version="1.0" name=".." dataSource=".."&gt;
 *   &lt;meta title=".." .../&gt;            document attributes
 *   &lt;paper width height topMargin leftMargin rightMargin bottomMargin/&gt;
 *   &lt;param name caption value type options/&gt;    default parameters
 *   &lt;conn name driver url user password/&gt;       connections
 *   &lt;front&gt;..&lt;/front&gt; &lt;back&gt;..&lt;/back&gt;    elements over and under every page
 *   &lt;body&gt;..&lt;/body&gt;                     paragraphs (para) and elements
 * &lt;/xdoc&gt;
 * </pre>
 *
 * Each element is written under its type name (rect, para, span, img, table2, cell...) with the
 * attributes that differ from a new element of its kind; the text of a span is its XML text.
 * The zip form holds the XML as its first entry, xdoc.xdoc.
 */
public class DocXml
{
    /**
     * fromElement rejects any other root name; toElement and toXmlDocument always write this one.
     */
    public static final String ROOT = "xdoc";
    /**
     * writeZip writes exactly this name, but readZip also accepts any entry ending in ".xdoc" or
     * the one fixed path it checks.
     */
    public static final String ZIP_ENTRY = "xdoc.xdoc";

    // ---------------------------------------------------------------- reading

    public static DocData read(InputStream in) throws HgException
    {
        // Exactly one of the two sources is non-null, and parseDocument reads whichever is given.
        return fromDocument(parseDocument(in, null));
    }

    public static DocData read(Reader in) throws HgException
    {
        return fromDocument(parseDocument(null, in));
    }

    /**
     * parseXml and parseStream below are plain aliases of parse and read with no extra behaviour.
     */
    public static DocData parse(String xml) throws HgException
    {
        return read(new StringReader(xml));
    }

    public static DocData parseXml(String xml) throws HgException
    {
        return parse(xml);
    }

    public static DocData parseStream(InputStream in) throws HgException
    {
        return read(in);
    }

    /**
     * Reads the XML of a zip entry; the zip stream stays open.
     */
    public static DocData readDocumentStream(ZipInputStream in) throws HgException
    {
        // The wrapper's empty close keeps a close by the XML reader from closing the zip stream,
        // so the caller can still use or close it.
        return read(new FilterInputStream(in)
        {
            public void close()
            {
            }
        });
    }

    /**
     * Reads the zip form: the first entry holding a document.
     */
    public static DocData readZip(InputStream in) throws HgException
    {
        // Entries are scanned in order and the first matching one is parsed; later entries are
        // never read.
        ZipInputStream zis = new ZipInputStream(in);
        try
        {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                // The match is by name only, so an entry named like a document but holding other
                // data fails later as a format error.
                if (entry.getName().endsWith(".xdoc") || entry.getName().equals("com/hg/jpd/0/src"))
                    return readDocumentStream(zis);
            }
        }
        catch (IOException e)
        {
            throw new HgException("读取xdoc压缩文件错误: " + e.getMessage(), e);
        }
        // Reached when the zip has no matching entry, including an empty or non-zip stream that
        // yields no entries.
        throw new HgException("xdoc压缩文件中没有" + ZIP_ENTRY);
    }

    public static DocData load(String path) throws HgException
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream(path);
            // The format is chosen by content, not file name: two bytes are peeked, and "PK" (the
            // zip local header) means the zip form.
            byte[] head = new byte[2];
            in = new java.io.BufferedInputStream(in);
            // mark/reset on the buffered stream puts the peeked bytes back, so the parser or zip
            // reader sees the file from its first byte.
            in.mark(2);
            // A file shorter than two bytes gives n below 2 and goes to the XML parser, which
            // reports the format error.
            int n = in.read(head);
            in.reset();
            // "PK": the zip form
            if (n == 2 && head[0] == 'P' && head[1] == 'K')
                return readZip(in);
            return read(in);
        }
        catch (IOException e)
        {
            throw new HgException(path + ": " + e.getMessage(), e);
        }
        finally
        {
            // Closing the buffered stream also closes the file stream under it; a failure on close
            // is ignored so it cannot hide the result or the earlier error.
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private static Document parseDocument(InputStream in, Reader reader) throws HgException
    {
        try
        {
            SAXReader sax = new SAXReader();
            try
            {
                // These features turn off external entity and DTD loading; a parser that does not
                // know them throws, and the catch below parses with its defaults.
                sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
                sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (Exception e)
            {
                // a parser without these features reads as it is
            }
            return in != null ? sax.read(in) : sax.read(reader);
        }
        catch (DocumentException e)
        {
            // the parser's own message, with its position when it gives one
            Throwable cause = e.getNestedException();
            String message = e.getMessage();
            if (cause instanceof org.xml.sax.SAXParseException)
            {
                org.xml.sax.SAXParseException pe = (org.xml.sax.SAXParseException) cause;
                message = "第" + pe.getLineNumber() + "行第" + pe.getColumnNumber() + "列"
                    + ": " + pe.getMessage();
            }
            else if (cause != null && cause.getMessage() != null)
                message = cause.getMessage();
            throw new HgException("xdoc文档格式错误: " + message, e);
        }
    }

    public static DocData fromDocument(Document document) throws HgException
    {
        return fromElement(document.getRootElement());
    }

    /**
     * Builds the document from the root element; parts that are missing keep their defaults.
     */
    public static DocData fromElement(Element root) throws HgException
    {
        // dom4j can return a null root for an empty document, so this check gives a format error
        // instead of a NullPointerException.
        if (root == null)
            throw new HgException("xdoc文档格式错误: 没有根元素");
        if (!root.getName().equals(ROOT))
            throw new HgException("xdoc文档格式错误: 根元素是<" + root.getName()
                + ">, 应为<" + ROOT + ">");
        // Missing name and dataSource become ""; missing orientation and renderMode keep the
        // values the new DocData already has, which toElement relies on when it leaves them out.
        DocData doc = new DocData(root.attributeValue("name", ""));
        doc.dataSource = root.attributeValue("dataSource", "");
        doc.orientation = root.attributeValue("orientation", doc.orientation);
        doc.renderMode = root.attributeValue("renderMode", doc.renderMode);
        for (Iterator it = root.elementIterator(); it.hasNext();)
        {
            Element e = (Element) it.next();
            String tag = e.getName();
            if (tag.equals("meta"))
                doc.attributes.putAll(readAttributes(e));
            else if (tag.equals("paper"))
                readPaper(doc.getPageContext(), e);
            else if (tag.equals("param"))
                doc.defaults.add(readParam(e));
            else if (tag.equals("conn"))
            {
                Record r = readConnection(e);
                // Connections are keyed by name, so a second conn with the same name replaces the
                // first.
                doc.connectionConfigs.put(r.name, r);
            }
            else if (tag.equals("front") || isRect(e, "front"))
                readPage(doc, doc.frontPage, e);
            else if (tag.equals("back") || isRect(e, "back"))
                readPage(doc, doc.backPage, e);
            else if (tag.equals("body"))
                readBody(doc, e);
            else
                throw new HgException("xdoc文档格式错误: 未知部分<" + tag + ">");
        }
        return doc;
    }

    private static boolean isRect(Element e, String name)
    {
        return e.getName().equals("rect") && name.equals(e.attributeValue("name"));
    }

    private static void readPaper(PageLayout page, Element e)
    {
        HashMap m = readAttributes(e);
        // Each value passes the page's current one as the fallback, so an absent attribute leaves
        // that setting as the new document had it.
        page.paperName = MapUtil.getString(m, "paperName", page.paperName);
        page.width = MapUtil.getInt(m, "width", page.width);
        page.height = MapUtil.getInt(m, "height", page.height);
        page.setTopMargin(MapUtil.getInt(m, "topMargin", page.getTopMargin()));
        page.setLeftMargin(MapUtil.getInt(m, "leftMargin", page.getLeftMargin()));
        page.setRightMargin(MapUtil.getInt(m, "rightMargin", page.getRightMargin()));
        page.setBottomMargin(MapUtil.getInt(m, "bottomMargin", page.getBottomMargin()));
    }

    public static ParamItem readParam(Element e)
    {
        // The XML value attribute is stored in the item's title (the constructor's second
        // argument), and toElement writes title back as value.
        ParamItem item = new ParamItem(e.attributeValue("name", ""), e.attributeValue("value", ""),
            e.attributeValue("caption", ""));
        // type and options keep the item's own values when the attribute is missing; toElement
        // omits type when it is "text".
        item.type = e.attributeValue("type", item.type);
        item.options = e.attributeValue("options", item.options);
        return item;
    }

    private static Record readConnection(Element e)
    {
        Record r = new Record();
        r.name = e.attributeValue("name", "");
        // Record's generic fields carry the connection: title holds driver, path holds url, author
        // holds user and version holds password, mirrored in toElement.
        r.title = e.attributeValue("driver", "");
        r.path = e.attributeValue("url", "");
        r.author = e.attributeValue("user", "");
        r.version = e.attributeValue("password", "");
        return r;
    }

    private static void readPage(DocData doc, Box page, Element e) throws HgException
    {
        HashMap attrs = readAttributes(e);
        // "name" is dropped so the front or back marker of a rect form does not become a page
        // attribute.
        attrs.remove("name");
        page.putAttributes(attrs);
        for (Iterator it = e.elementIterator(); it.hasNext();)
            page.children.add(createElement(doc, (Element) it.next(), page));
    }

    private static void readBody(DocData doc, Element body) throws HgException
    {
        for (Iterator it = body.elementIterator(); it.hasNext();)
        {
            Element e = (Element) it.next();
            ContainerNode node = createElement(doc, e, null);
            // Only Group nodes (sections) and ItemData nodes may sit directly in the body;
            // anything else must be nested in a paragraph and is rejected here.
            if (node instanceof Group)
                doc.sections.add(node);
            else if (node instanceof ItemData)
                doc.bodyElements.add(node);
            else
                throw new HgException("xdoc文档格式错误: <" + e.getName()
                    + ">应在段落(<para>)中, 不能直接在<body>中");
        }
    }

    /**
     * The element's attributes as a map (name to value).
     */
    public static HashMap readAttributes(Element e)
    {
        HashMap map = new HashMap();
        for (Iterator it = e.attributeIterator(); it.hasNext();)
        {
            Attribute a = (Attribute) it.next();
            // Values are kept as the raw attribute strings; no conversion happens at this stage.
            map.put(a.getName(), a.getValue());
        }
        return map;
    }

    public static ContainerNode createElement(DocData doc, Element e) throws HgException
    {
        return createElement(doc, e, null);
    }

    private static ContainerNode createElement(DocData doc, Element e, ContainerNode parent)
        throws HgException
    {
        // The tag name picks the element class through ElementFactory; the XML tag is the inverse
        // of toElement's use of elementType.
        ContainerNode node = ElementFactory.createElement(doc, e.getName());
        HashMap attrs = readAttributes(e);
        if (node instanceof TextRun2)
            attrs.put("text", e.getText());
        node.putAttributes(attrs);
        // parent is set before the children are built, and each child is added in document order
        // after its own subtree is complete.
        node.parent = parent;
        for (Iterator it = e.elementIterator(); it.hasNext();)
            node.children.add(createElement(doc, (Element) it.next(), node));
        return node;
    }

    // ---------------------------------------------------------------- writing

    public static Document toDocument(DocData doc)
    {
        Document document = DocumentHelper.createDocument();
        document.add(toElement(doc));
        return document;
    }

    public static Element toElement(DocData doc)
    {
        Element root = DocumentHelper.createElement(ROOT);
        root.addAttribute("version", FormatConfig.getVersion());
        if (doc.name != null && doc.name.length() > 0)
            root.addAttribute("name", doc.name);
        if (doc.dataSource != null && doc.dataSource.length() > 0)
            root.addAttribute("dataSource", doc.dataSource);
        // orientation is written only when not "h" and renderMode only when not "normal"; on read,
        // an absent value keeps the new document's own value.
        if (!"h".equals(doc.orientation))
            root.addAttribute("orientation", doc.orientation);
        if (!"normal".equals(doc.renderMode))
            root.addAttribute("renderMode", doc.renderMode);

        // meta and paper are always written, even when empty or unchanged, so the output always
        // has both.
        Element meta = root.addElement("meta");
        addAttributes(meta, doc.attributes, null);

        Element paper = root.addElement("paper");
        PageLayout page = doc.getPageContext();
        if (page.paperName != null && page.paperName.length() > 0)
            paper.addAttribute("paperName", page.paperName);
        paper.addAttribute("width", String.valueOf(page.width));
        paper.addAttribute("height", String.valueOf(page.height));
        paper.addAttribute("topMargin", String.valueOf(page.getTopMargin()));
        paper.addAttribute("leftMargin", String.valueOf(page.getLeftMargin()));
        paper.addAttribute("rightMargin", String.valueOf(page.getRightMargin()));
        paper.addAttribute("bottomMargin", String.valueOf(page.getBottomMargin()));

        for (int i = 0; i < doc.defaults.size(); i++)
        {
            ParamItem item = (ParamItem) doc.defaults.get(i);
            Element p = root.addElement("param");
            p.addAttribute("name", item.key);
            addIfSet(p, "caption", item.caption);
            addIfSet(p, "value", item.title);
            if (!"text".equals(item.type))
                p.addAttribute("type", item.type);
            addIfSet(p, "options", item.options);
        }
        // Copying into a TreeMap orders connections by map key, so the output does not depend on
        // the HashMap's iteration order.
        for (Iterator it = new TreeMap(doc.connectionConfigs).values().iterator(); it.hasNext();)
        {
            Record r = (Record) it.next();
            Element c = root.addElement("conn");
            c.addAttribute("name", r.name);
            addIfSet(c, "driver", r.title);
            addIfSet(c, "url", r.path);
            addIfSet(c, "user", r.author);
            addIfSet(c, "password", r.version);
        }

        // Pages are written under front and back tags, never the rect form, and only when they
        // have children (see writePage).
        writePage(root, "front", doc.frontPage);
        writePage(root, "back", doc.backPage);

        Element body = root.addElement("body");
        // All sections come before all other body elements; readBody sorts them by type again, so
        // their relative order across the two lists is not kept.
        for (int i = 0; i < doc.sections.size(); i++)
            body.add(toElement((ContainerNode) doc.sections.get(i)));
        for (int i = 0; i < doc.bodyElements.size(); i++)
            body.add(toElement((ContainerNode) doc.bodyElements.get(i)));
        return root;
    }

    private static void addIfSet(Element e, String name, String value)
    {
        // Null and "" both mean unset and produce no attribute; on read, a missing attribute gives
        // "" or the field's default.
        if (value != null && value.length() > 0)
            e.addAttribute(name, value);
    }

    private static void writePage(Element root, String tag, Box page)
    {
        if (page == null || page.children.size() == 0)
            return;
        Element e = root.addElement(tag);
        for (int i = 0; i < page.children.size(); i++)
            e.add(toElement((ContainerNode) page.children.get(i)));
    }

    /**
     * One element and its children.
     */
    public static Element toElement(ContainerNode node)
    {
        // An element with no elementType is written as rect.
        String tag = node.elementType != null && node.elementType.length() > 0
            ? node.elementType : "rect";
        Element e = DocumentHelper.createElement(tag);
        HashMap defaults = null;
        // A fresh element of the same class supplies the default attributes. When the factory
        // returns null, defaults stay null and addAttributes writes every non-empty value.
        ContainerNode fresh = ElementFactory.newElement(node.getClass(), node.context);
        if (fresh != null)
            defaults = fresh.getAttributes();
        HashMap attrs = node.getAttributes();
        String text = null;
        if (node instanceof TextRun2)
            text = (String) attrs.remove("text");
        addAttributes(e, attrs, defaults);
        // an embedded sub-document: its xdoc text as src, which ExportRequest reads back
        if (node instanceof ExportRequest && ExportRequest.isEmbedded((ExportRequest) node))
            e.addAttribute("src", toElement(((ExportRequest) node).cachedDoc).asXML());
        if (text != null && text.length() > 0)
            e.setText(text);
        for (int i = 0; i < node.children.size(); i++)
            e.add(toElement((ContainerNode) node.children.get(i)));
        return e;
    }

    /**
     * Adds the text values of map that differ from defaults, sorted by name; "name" first.
     */
    private static void addAttributes(Element e, Map map, Map defaults)
    {
        // name is written first and without the default check, so a non-empty name always appears
        // even when a fresh element has the same one.
        Object name = map.get("name");
        if (name instanceof String && ((String) name).length() > 0)
            e.addAttribute("name", (String) name);
        TreeMap sorted = new TreeMap();
        for (Iterator it = map.keySet().iterator(); it.hasNext();)
        {
            Object key = it.next();
            // Only String keys with String values are kept; other values in the map are never
            // written.
            if (key instanceof String && !key.equals("name") && map.get(key) instanceof String)
                sorted.put(key, map.get(key));
        }
        for (Iterator it = sorted.keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            String value = (String) sorted.get(key);
            // Example: width "100" equal to the default is skipped. A value "" whose default is
            // "x" is still written, as width="" would be, so an explicit empty value survives.
            if (defaults != null && value.equals(defaults.get(key)))
                continue;
            // Without defaults (meta, or no fresh element), empty values are skipped instead.
            if (defaults == null && value.length() == 0)
                continue;
            e.addAttribute(key, value);
        }
    }

    /**
     * A box's children under an xdoc element (a fragment to embed in another document).
     */
    public static Element toXmlDocument(Box box)
    {
        // The fragment root has no attributes, paper or body: only the box's children, each
        // through toElement(ContainerNode).
        Element e = DocumentHelper.createElement(ROOT);
        for (int i = 0; i < box.children.size(); i++)
            e.add(toElement((ContainerNode) box.children.get(i)));
        return e;
    }

    public static String toXml(DocData doc)
    {
        StringWriter out = new StringWriter();
        try
        {
            // write wraps only IOException in HgException, and a StringWriter does not throw one,
            // so the catch is not expected to run.
            write(doc, out);
        }
        catch (HgException e)
        {
            // a StringWriter does not fail
            throw new RuntimeException(e);
        }
        return out.toString();
    }

    private static OutputFormat format()
    {
        // Pretty printing adds indentation. Text is not trimmed, so leading and trailing spaces in
        // span text are kept on write.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        format.setTrimText(false);
        format.setIndent("  ");
        return format;
    }

    /**
     * Writes the XML in UTF-8; the stream is flushed, not closed.
     */
    public static void write(DocData doc, OutputStream out) throws HgException
    {
        try
        {
            // The writer is flushed but not closed, so the caller keeps its stream and writeZip
            // can close the entry after this returns.
            XMLWriter writer = new AttributeWriter(out, format());
            writer.write(toDocument(doc));
            writer.flush();
        }
        catch (IOException e)
        {
            throw new HgException(e);
        }
    }

    public static void write(DocData doc, Writer out) throws HgException
    {
        try
        {
            // With a Writer the declaration still names UTF-8; the Writer's own charset decides
            // the actual bytes.
            XMLWriter writer = new AttributeWriter(out, format());
            writer.write(toDocument(doc));
            writer.flush();
        }
        catch (IOException e)
        {
            throw new HgException(e);
        }
    }

    public static void writeSource(DocData doc, OutputStream out) throws HgException
    {
        write(doc, out);
    }

    /**
     * The zip form: one entry, xdoc.xdoc, with the XML. The zip is finished, the stream is not
     * closed.
     */
    public static void writeZip(DocData doc, OutputStream out) throws HgException
    {
        try
        {
            // finish rather than close ends the zip data without closing out; the entry is closed
            // only after write has flushed the XML into it.
            ZipOutputStream zos = new ZipOutputStream(out);
            zos.putNextEntry(new ZipEntry(ZIP_ENTRY));
            write(doc, zos);
            zos.closeEntry();
            zos.finish();
            zos.flush();
        }
        catch (IOException e)
        {
            throw new HgException(e);
        }
    }

    /**
     * Saves to a file: the zip form when the name ends in .zip, else the XML.
     */
    public static void save(DocData doc, String path) throws HgException
    {
        OutputStream out = null;
        try
        {
            // Missing parent folders are created first; a bare file name has no parent, so the
            // null check skips that step.
            File file = new File(path);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            // The suffix test ignores case; load does not use the name and tells the forms apart
            // by their first bytes.
            if (path.toLowerCase().endsWith(".zip"))
                writeZip(doc, out);
            else
                write(doc, out);
        }
        catch (IOException e)
        {
            throw new HgException(path + ": " + e.getMessage(), e);
        }
        finally
        {
            try
            {
                // The stream is closed even when writing fails, and a close error is dropped so it
                // cannot mask the HgException from the catch.
                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Writes line breaks and tabs in attribute values as character references, which a reader
     * keeps (literal ones become spaces), and no character that XML 1.0 does not allow.
     */
    private static class AttributeWriter extends XMLWriter
    {
        AttributeWriter(OutputStream out, OutputFormat format) throws IOException
        {
            super(out, format);
        }

        AttributeWriter(Writer out, OutputFormat format)
        {
            super(out, format);
        }

        /** leaves out the characters that XML 1.0 does not allow (control characters but tab and line breaks) */
        private static String xmlChars(String text)
        {
            // Tab, LF and CR are kept; other C0 control characters and U+FFFE and U+FFFF are
            // removed, since an XML 1.0 parser would reject them.
            return text.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "");
        }

        protected String escapeElementEntities(String text)
        {
            return super.escapeElementEntities(xmlChars(text));
        }

        protected String escapeAttributeEntities(String text)
        {
            // The references are added after the normal escaping; added before it, their "&" would
            // be escaped again into "&amp;#10;".
            String s = super.escapeAttributeEntities(xmlChars(text));
            // The common case without line breaks or tabs returns the escaped text as is.
            if (s.indexOf('\n') < 0 && s.indexOf('\r') < 0 && s.indexOf('\t') < 0)
                return s;
            // Example: "a\nb" becomes "a&#10;b", which a parser reads back as a newline instead of
            // normalising it to a space.
            return s.replace("\r", "&#13;").replace("\n", "&#10;").replace("\t", "&#9;");
        }
    }
}
