/*
 * Holds one document's layout, attributes, parameters, connection settings and loaded data, and
 * resolves names and data requests against them. findPage locates named containers by checking
 * front, back and the top of pageStack before searching sections and bodyElements. getRowSet tries
 * cachedQueries, then a named page, and queryRows falls back to SQL on a runner from
 * openConnection, which caches runners by name until close releases them. load turns dataSource
 * into the dom4j document through parseDocument, after which selectNodes, getNodeText, getText and
 * selectRows evaluate XPaths against the context kept in xpathStack. Parameters are filled lazily
 * from defaults the first time they are read while empty.
 */
package com.app.doc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.DataConverter;
import com.hg.util.DbConnector;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.JndiConnector;
import com.hg.util.MapUtil;
import com.hg.util.Record;
import com.hg.util.RowSetXml;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 文档数据承载对象
 */
public class DocData {
    /**
     * View names; getView returns "text" when the "view" attribute is missing or empty.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_TABLE = "table";
    public static final String TYPE_SLIDE = "slide";
    public static final String TYPE_WEB = "web";

    /** 版式信息 */
    public BaseLayout pageStyle;
    /** 报表名称 */
    public String name;
    /** 设计器中文档的文件或服务器路径, 新文档为空; 不写入XML */
    public String path = "";
    /**
     * Factor for scaleUp and scaleDown; both truncate toward zero, so with scale 1.5 scaleUp(5)
     * gives 7 and scaleDown(5) gives 3.
     */
    public double scale = 1.0;
    public int columnCount;
    public int lineHeight;

    /** 水平或竖直排列 */
    public String orientation = "h";
    public String renderMode = "normal";
    /** 属性表 */
    public HashMap attributes = new HashMap();
    /** 预置的连接配置表 */
    public HashMap connectionConfigs = new HashMap();
    /** 默认的参数集合 */
    public ArrayList defaults = new ArrayList();
    /** 当前参数表 */
    public HashMap parameters = new HashMap();

    /** 缓存的查询 */
    public HashMap cachedQueries = new HashMap();

    /**
     * Searched by findPage before bodyElements; the first container whose findByName matches wins.
     */
    public ArrayList sections = new ArrayList();
    public ArrayList bodyElements = new ArrayList();
    /** XPath 上下文栈, 首项为根路径 */
    public ArrayList xpathStack = new ArrayList();
    /** 页面查找栈 */
    public ArrayList pageStack = new ArrayList();
    /**
     * Only the last entry is consulted, as a Sheet, when lookupValue cannot resolve a key from the
     * page.
     */
    public ArrayList filters = new ArrayList();
    /** 数据源: SQL:, XDOC:, XML:, JSON: 或文件路径 */
    public String dataSource = "";
    /** 由 load 加载的数据文档 */
    public Document document;

    /** 背面元素, 以 back 查找 */
    public Box backPage;

    /** 前面元素, 以 front 查找 */
    public Box frontPage;
    /** 页面环境和配置 */
    private PageLayout pageContext;

    /** 已打开的数据库连接 */
    private HashMap connections = new HashMap();

    /** 当前页指示器 */
    public int pageCount = 1;
    /**
     * Fallbacks used by getPageNo and getPageCount when attributes lack "pageno" or "pagecount".
     */
    public int pageNo = 1;

    /**
     * Fallback for getHeading when attributes lack "heading".
     */
    public String heading;
    public ArrayList items = new ArrayList();
    /** 版式修改日期 */
    public Date date;
    /** 版式是否被修改 */
    public boolean modified = false;
    /** 版式是否需要缓存 */
    public boolean caching = false;
    /** 定位和参考辅助 */
    private DocResolver resolver = new DocResolver(this);

    /**
     * Delegates with an empty name, so every instance gets its page context and front and back
     * boxes.
     */
    public DocData() {
        this("");
    }

    /**
     * The front and back boxes start with null content; findPage returns them for the reserved
     * names "front" and "back".
     */
    public DocData(String docName) {
        name = docName;
        pageContext = new PageLayout(this);
        backPage = new Box(this);
        backPage.content = null;
        frontPage = new Box(this);
        frontPage.content = null;
    }

    public String getView() {
        String view = getAttr("view");
        if (view.length() == 0)
            view = "text";
        return view;
    }

    public void setView(String view) {
        attributes.put("view", view);
    }

    /**
     * With scale 0 the division in scaleDown yields infinity, and the int cast clamps it to
     * Integer.MAX_VALUE for positive input.
     */
    public int scaleUp(int i) {
        return (int) (i * scale);
    }

    public int scaleDown(int i) {
        return (int) (i / scale);
    }

    /**
     * Both getters return the same object; the field is assigned only in the constructor, so
     * references handed out earlier stay current.
     */
    public PageLayout getPageContext() {
        return pageContext;
    }

    public PageLayout getPageLayout() {
        return pageContext;
    }

    /**
     * Copies into the existing layout instead of replacing it, which keeps earlier references from
     * getPageContext and getPageLayout valid.
     */
    public void setPageContext(PageLayout pagelayout) {
        pageContext.copyFrom(pagelayout);
    }

    /**
     * A missing page and a null resolved value both yield defaultValue.
     */
    public Object lookup(String pageName, String key, String defaultValue) {
        ContainerNode reportelement = findPage(pageName);
        Object value = null;
        if (reportelement != null)
            value = reportelement.getResolved(key);
        if (value == null)
            value = defaultValue;
        return value;
    }

    public Object lookupValue(SqlConnection sqlconnection, String pageName, String key,
            String defaultValue) {
        // An empty pageName means the innermost page on pageStack; a null pageName throws on
        // length().
        ContainerNode reportelement = pageName.length() > 0 ? findPage(pageName)
                : pageStack.size() > 0 ? (ContainerNode) pageStack
                        .get(pageStack.size() - 1) : null;
        Object value = null;
        if (reportelement != null)
            value = reportelement.resolve(sqlconnection, key);
        // The fallback Sheet receives the same defaultValue, so its answer may already be the
        // default.
        if (value == null && filters.size() > 0) {
            value = ((Sheet) filters.get(filters.size() - 1)).lookupValue(
                    sqlconnection, pageName, key, defaultValue);
        }
        if (value == null)
            value = defaultValue;
        return value;
    }

    /**
     * Stores under the key MapUtil.findKeyIgnoreCase returns for key, so an entry found that way
     * is overwritten rather than joined by a second spelling.
     */
    public void putParameter(String key, String value) {
        parameters.put(MapUtil.findKeyIgnoreCase(parameters, key), value);
    }

    public String getParameter(String key, String defaultValue)
            throws HgException {
        // When no parameters are set yet, defaults are loaded first; a stored null still returns
        // defaultValue.
        if (parameters.size() == 0 && defaults.size() > 0)
            loadParameters(new HashMap());
        Object value = parameters.get(MapUtil.findKeyIgnoreCase(parameters, key));
        if (value != null)
            defaultValue = value.toString();
        return defaultValue;
    }

    /** 搜索整个文档树 */
    public ContainerNode findPage(String pageName) {
        // Null is treated as the empty name.
        if (pageName == null)
            pageName = "";
        // The reserved names are checked first, case-insensitively, so "back" and "front" always
        // return those boxes even if another element has that name.
        if (pageName.equalsIgnoreCase("back"))
            return backPage;
        if (pageName.equalsIgnoreCase("front"))
            return frontPage;
        // The innermost pushed page is tried before any tree search, so it shadows same-named
        // elements elsewhere.
        if (pageStack.size() > 0
                && ((ContainerNode) pageStack.get(pageStack.size() - 1)).name
                        .equalsIgnoreCase(pageName)) {
            return (ContainerNode) pageStack.get(pageStack.size() - 1);
        }
        ContainerNode reportelement = null;
        // Search order is sections, then bodyElements, then the children of backPage and
        // frontPage; the first match ends the search.
        for (int i = 0; i < sections.size(); i++) {
            reportelement = ((ContainerNode) sections.get(i)).findByName(pageName);
            if (reportelement != null)
                break;
        }

        if (reportelement == null) {
            for (int j = 0; j < bodyElements.size(); j++) {
                reportelement = ((ContainerNode) bodyElements.get(j)).findByName(pageName);
                if (reportelement != null)
                    break;
            }

        }
        if (reportelement == null)
            reportelement = backPage.findByName(pageName);
        if (reportelement == null)
            reportelement = frontPage.findByName(pageName);
        return reportelement;
    }

    public QueryRunner openConnection(SqlConnection sqlconnection, String connName)
            throws HgException {
        // An empty name returns null, which queryRows treats as the signal to query through the
        // session instead.
        if (connName.length() > 0) {
            QueryRunner queryrunner = (QueryRunner) connections.get(connName);
            // A closed cached runner is discarded so a fresh one is opened below; the put further
            // down replaces the map entry.
            if (queryrunner != null && queryrunner.isClosed()) {
                connections.remove(queryrunner);
                queryrunner = null;
            }
            if (queryrunner == null) {
                // Configured connections come first; if the caller passed no session, a temporary
                // one is opened only to expand the templates and is closed in the finally block
                // even when connecting fails.
                Record record = (Record) connectionConfigs.get(connName);
                if (record != null) {
                    boolean ownSession = false;
                    if (sqlconnection == null) {
                        sqlconnection = QueryConfig.newSessionFor(this);
                        ownSession = true;
                    }
                    try {
                        queryrunner = new QueryRunner(connect(sqlconnection,
                                record));
                    } finally {
                        if (ownSession) {
                            sqlconnection.close();
                            sqlconnection = null;
                        }
                    }
                } else {
                    // Without a configuration the name is looked up in the registered data
                    // sources.
                    queryrunner = DataSourceRegistry.findDataSource(connName);

                }
                // JNDI is the last resort; its exception is swallowed, so an unknown name ends in
                // the HgException below.
                if (queryrunner == null)
                    try {
                        queryrunner = new QueryRunner(JndiConnector
                                .getConnection2(connName));
                    } catch (Exception exception) {
                    }
            }
            if (queryrunner != null)
                connections.put(connName, queryrunner);
            else
                throw new HgException("数据库连接" + connName + "不存在");
            return queryrunner;
        } else {
            return null;
        }
    }

    private Connection connect(SqlConnection sqlconnection, Record record)
            throws HgException {
        // The Record fields are reused as connection settings: title holds the driver, path the
        // URL, author the user and version the password, each with templates expanded against the
        // session.
        String driver = QueryConfig.expandTemplate(sqlconnection, record.title);
        String url = QueryConfig.expandTemplate(sqlconnection, record.path);
        String user = QueryConfig.expandTemplate(sqlconnection, record.author);
        String password = QueryConfig.expandTemplate(sqlconnection, record.version);
        return DbConnector.connect(driver, url, user, password);
    }

    public RowSet getRowSet(SqlConnection sqlconnection, String queryName,
            boolean refresh) throws HgException {
        // Cached queries win over page elements with the same name; the lookup goes through
        // MapUtil.findKeyIgnoreCase.
        RowSetItem rowsetitem = (RowSetItem) cachedQueries.get(MapUtil
                .findKeyIgnoreCase(cachedQueries, queryName));
        if (rowsetitem != null)
            return rowsetitem.fetch(sqlconnection, refresh);
        ContainerNode reportelement = findPage(queryName);
        // Page types are tried in this order; any other element, or no element, gives null so
        // getRowSetOrDefault can fall back to SQL.
        if (reportelement instanceof ReportBase)
            return ((ReportBase) reportelement).query(sqlconnection, refresh);
        if (reportelement instanceof Picture2)
            return ((Picture2) reportelement).fetchRows(sqlconnection, refresh);
        if (reportelement instanceof Cell)
            return ((Cell) reportelement).getRowSet(sqlconnection);
        if (reportelement instanceof LookupTable) {
            return ((LookupTable) reportelement).toRowSet(sqlconnection);
        } else {
            return null;
        }
    }

    public RowSet queryRows(SqlConnection sqlconnection, String connName, String sql)
            throws HgException {
        // A null or empty statement returns an empty RowSet without opening any connection.
        if (sql != null && sql.length() > 0) {
            // The connection name is expanded first, so a template that expands to empty routes
            // the query to QueryConfig.queryLimited.
            QueryRunner queryrunner = openConnection(sqlconnection,
                    QueryConfig.expandTemplate(sqlconnection, connName));
            if (queryrunner != null) {
                return queryrunner.query(QueryConfig.expandTemplate(
                        sqlconnection, sql));
            } else {
                return QueryConfig.queryLimited(sqlconnection, QueryConfig
                        .expandTemplate(sqlconnection, sql));
            }
        } else {
            return new RowSet();
        }
    }

    public RowSet getRowSetOrDefault(SqlConnection sqlconnection, String queryName,
            String connName, String sql, boolean refresh) throws HgException {
        // The named query or page is preferred; connName and sql are used only when getRowSet
        // returns null.
        RowSet rowset = getRowSet(sqlconnection, queryName, refresh);
        if (rowset == null)
            rowset = queryRows(sqlconnection, connName, sql);
        return rowset;
    }

    /**
     * Xpath 可以是相对路径
     */
    public String getNodeText(String xpath, String defaultValue, boolean isXML)
            throws HgException {
        List result = selectNodes(xpath);
        String text;
        // Only the first match is used; with no document or no match, defaultValue is returned.
        if (result != null && result.size() > 0) {
            Object obj = result.get(0);
            if (obj instanceof Node) {
                // isXML returns the node's serialized markup instead of its full text.
                if (isXML)
                    text = ((Node) obj).asXML();
                else
                    text = XmlUtil.getFullText((Node) obj);
                // Attribute values are additionally decoded through XmlUtil.attDecode, whichever
                // text form was chosen.
                if (obj instanceof Attribute) {
                    text = XmlUtil.attDecode(text);
                }
            } else {
                // A list item that is not a Node is returned through toString.
                text = obj.toString();
            }
        } else {
            text = defaultValue;
        }
        return text;
    }

    /** 查询节点,返回Xpath行集 */
    public RowSet selectRows(String xpath) throws HgException {
        ArrayList arraylist = new ArrayList();
        // The row set has a single field, $XPATH, holding each match's unique path.
        arraylist.add(new Field("$XPATH"));
        RowSet rowset = new RowSet(arraylist);
        List list = selectNodes(xpath);
        if (list != null) {
            // A first match that is a table element in an xdoc or html document is converted into
            // its table rows instead of path rows.
            if (list.size() > 0 && list.get(0) instanceof Element
                    && ((Element) list.get(0)).getName().equals("table")) {
                Element element = (Element) list.get(0);
                String rootName = document.getRootElement().getName();
                if (rootName.equals("xdoc") || rootName.equals("html")) {
                    return ElementFactory.tableToRowSet(element, rootName);
                }
            }
            // Each match becomes one row, so two matching nodes give two rows of unique paths.
            for (int i = 0; i < list.size(); i++) {
                rowset.add().set(0, ((Node) list.get(i)).getUniquePath());
            }
            return rowset;
        } else {
            return rowset;
        }
    }

    /** 查询节点,返回节点列表 */
    public List selectNodes(String s) {
        // Without a loaded document there is nothing to query, so an empty list is returned.
        if (document == null || document.getRootElement() == null)
            return new ArrayList();
        // Seeds the context with the root path, so a root named data gives "/data"; load clears
        // the stack so each new document is seeded afresh.
        if (xpathStack.size() == 0) {
            xpathStack.add((new StringBuffer()).append("/").append(
                    document.getRootElement().getName()).toString());
        }
        if (s.length() > 0) {
            // Relative paths are anchored at the root entry, so "row" becomes "/data/row".
            if (!s.startsWith("/")) {
                s = (new StringBuffer()).append(xpathStack.get(0)).append("/")
                        .append(s).toString();
            }
            // When a context node has been pushed above the root, a path that runs under that node
            // is evaluated from it, keeping results inside the current node; context
            // "/data/row[2]" and path "/data/row/name" select name only within the second row.
            if (xpathStack.size() > 1) {
                String xpath = (String) xpathStack.get(xpathStack.size() - 1);
                Node node = document.selectSingleNode(xpath);
                if (node != null && matchesPath(node.getPath(), s)) {
                    String relativePath = relativePath(node.getPath(), s);
                    // An empty remainder means the path names the context node itself, so it alone
                    // is returned.
                    if (relativePath.length() > 0)
                        return node.selectNodes(relativePath);
                    ArrayList list = new ArrayList();
                    list.add(node);
                    return list;
                } else {
                    return document.selectNodes(s);
                }
            } else {
                return document.selectNodes(s);
            }
        } else {
            // An empty path returns the current context node; when it cannot be resolved, a
            // placeholder element named "null" with empty text is returned so callers read empty
            // text instead of getting no node.
            ArrayList list1 = new ArrayList();
            if (xpathStack.size() > 0) {
                String xpath = (String) xpathStack.get(xpathStack.size() - 1);
                if (xpath.length() > 0) {
                    Node node = document.selectSingleNode(xpath);
                    if (node != null) {
                        list1.add(node);
                    } else {
                        Element element = DocumentHelper.createElement("null");
                        element.setText("");
                        list1.add(element);
                    }
                } else {
                    Element element1 = DocumentHelper.createElement("null");
                    element1.setText("");
                    list1.add(element1);
                }
            }
            return list1;
        }
    }

    private static boolean matchesPath(String nodePath, String xpath) {
        // Relative paths are accepted unchecked.
        if (!xpath.startsWith("/"))
            return true;
        // Steps are compared position by position with predicates stripped, so node path "/a/b"
        // matches "/a/b[1]/c" but not "/a", which has fewer steps.
        String nodeSteps[] = nodePath.split("/");
        String xpathSteps[] = xpath.split("/");
        boolean matches = true;
        for (int i = 0; i < nodeSteps.length; i++) {
            if (i >= xpathSteps.length) {
                matches = false;
                break;
            }
            if (nodeSteps[i].indexOf("[") > 0)
                nodeSteps[i] = nodeSteps[i].substring(0, nodeSteps[i].indexOf("["));
            if (xpathSteps[i].indexOf("[") > 0)
                xpathSteps[i] = xpathSteps[i].substring(0, xpathSteps[i].indexOf("["));
            if (!xpathSteps[i].equals(nodeSteps[i])) {
                matches = false;
                break;
            }
        }

        return matches;
    }

    private static String relativePath(String nodePath, String xpath) {
        // A relative path is returned unchanged.
        if (!xpath.startsWith("/"))
            return xpath;
        String nodeSteps[] = nodePath.split("/");
        String xpathSteps[] = xpath.split("/");
        StringBuffer stringbuffer = new StringBuffer();
        // Keeps the xpath steps beyond the node path's depth, joined by "/": node "/a/b" and
        // "/a/b/c/d" give "c/d"; predicates on those steps are kept.
        for (int i = nodeSteps.length; i < xpathSteps.length; i++) {
            if (i > nodeSteps.length)
                stringbuffer.append("/");
            stringbuffer.append(xpathSteps[i]);
        }

        return stringbuffer.toString();
    }

    /**
     * 加载文档: SQL:, XDOC:, XML:, &lt;Xml&gt;, JSON:, {/[ 或文件路径
     */
    public void load(SqlConnection sqlconnection) throws HgException {
        // An empty dataSource leaves the previous document and context untouched.
        if (dataSource.length() > 0) {
            xpathStack.clear();
            // The source is template-expanded and read with the "_charset" parameter, which
            // overrides the encoding when non-empty.
            document = parseDocument(sqlconnection, QueryConfig
                    .expandTemplate(sqlconnection, dataSource),
                    getParameter("_charset", ""));
        }
    }

    /** 读取Xml和Json */
    private static Document parseDocument(SqlConnection sqlconnection,
            String source, String charset) throws HgException {
        // Prefixes are matched on the upper-cased copy, while substrings come from the original
        // source to keep their case.
        String upper = source.toUpperCase();
        // SQL results become XML rows; query errors and an empty statement produce an error
        // document instead of an exception.
        if (upper.startsWith("SQL:")) { // 来自 sql 查询的数据
            String sql = source.substring(4);
            if (sql.length() > 0) {
                try {
                    return DocumentHelper.parseText(RowSetXml.rowsToXml(
                            sqlconnection.query(sql)));
                } catch (Exception exception) {
                    return errorDocument(exception);
                }
            } else {
                return errorDocument(new Exception(""));
            }
        }
        if (upper.startsWith("XDOC:")) {
            // The text before the first comma is the format and the rest is the document path.
            String spec = source.substring(5);
            String format = spec.substring(0, spec.indexOf(","));
            String docPath = spec.substring(spec.indexOf(",") + 1);
            try {
                return DocXml.toDocument(ElementFactory.loadDoc(docPath, format));
            } catch (Exception exception1) {
                return errorDocument(exception1);
            }
        }
        // Text beginning with "<" is parsed inline; an "XML:" prefix is stripped first.
        if (upper.startsWith("<") || upper.startsWith("XML:")) {
            String xml = upper.startsWith("XML:") ? source.substring(4) : source;
            try {
                return DocumentHelper.parseText(xml);
            } catch (DocumentException documentexception1) {
                return errorDocument(documentexception1);
            }
        }
        if (upper.startsWith("{") || upper.startsWith("[") || upper.startsWith("JSON:")) {
            if (upper.startsWith("JSON:")) {
                source = source.substring(5);
            }
            // JSON text is parsed directly; anything else after the prefix is treated as a file
            // name, and read errors become an error document.
            if (source.startsWith("{") || source.startsWith("["))
                return DataConverter.parseDocument(source);
            // 按照fileName处理
            try {
                FileUtils fileutils = new FileUtils(source);
                InputStream inputstream = fileutils.openInputStream();
                String encoding = fileutils.getEncoding();
                // A non-empty charset overrides the encoding reported for the file; without
                // either, the reader detects the encoding itself.
                if (charset.length() > 0)
                    encoding = charset;
                Reader reader;
                if (encoding == null || encoding.length() == 0)
                    reader = StreamUtils.detectReader(inputstream);
                else
                    reader = new InputStreamReader(inputstream, encoding);
                return DataConverter.parseDocument(StreamUtils.readAll(reader));
            } catch (Exception exception2) {
                return errorDocument(exception2);
            }
        }
        // The extension is what follows the last dot, or the whole string when there is none; the
        // comma-delimited list only matches whole extensions, so "CS" is not accepted.
        String ext = upper.substring(upper.lastIndexOf('.') + 1);
        if (",TXT,CSV,XLS,XLSX,HTM,HTML,".indexOf("," + ext + ",") >= 0) {
            // 文本、CSV、Excel和HTML文件: 第一个表格的各行 (<data><row>, 一次运行列出各行), 首行为字段名
            try {
                // TXT files are read as CSV, and a non-empty charset is appended after a comma.
                DocData doc = DocumentIO.readFileAs(source, (ext.equals("TXT") ? "csv" : ext.toLowerCase())
                        + (charset.length() > 0 ? "," + charset : ""));
                RowSet rows = ElementFactory.tableToRowSet((Element) DocXml.toDocument(doc)
                        .selectSingleNode("//table2"), "xdoc");
                // Field names are made valid for XML before the rows are wrapped under a data
                // root; unlike the other branches, failures here are thrown.
                for (int i = 0; i < rows.fieldSize(); i++)
                    rows.fieldAt(i).name = XmlUtil.fixName(rows.fieldAt(i).name);
                return XmlUtil.fromObj(rows, "data");
            } catch (Exception exception3) {
                throw new HgException("读取数据文件" + source + "错误", exception3);
            }
        }
        // Any other source is read as an XML file with the given charset.
        return XmlUtil.read(source, charset);
    }

    /**
     * 创建描述异常的文档
     */
    private static Document errorDocument(Throwable throwable) {
        // The error document has a DocumentException root carrying the exception class and message
        // as attributes, so XPath readers see it instead of data.
        Document document = DocumentHelper.createDocument();
        Element element = document.addElement("DocumentException");
        element.addAttribute("class", throwable.getClass().toString());
        element.addAttribute("message", throwable.getMessage());
        return document;
    }

    public void close() {
        Object obj;
        // Closes every cached runner before clearing the map.
        for (Iterator iterator = connections.keySet().iterator(); iterator
                .hasNext(); ((QueryRunner) connections.get(obj)).close())
            obj = iterator.next();

        connections.clear();
        Object obj1;
        // Cached queries are only invalidated; their entries stay in cachedQueries.
        for (Iterator iterator1 = cachedQueries.keySet().iterator(); iterator1
                .hasNext(); ((RowSetItem) cachedQueries.get(obj1)).invalidate())
            obj1 = iterator1.next();

    }

    /**
     * Releases connections if the object is collected without close having been called.
     */
    protected void finalize() throws Throwable {
        close();
    }

    public String getAttr(String key, String defaultValue) {
        // A missing attribute yields defaultValue; the key goes through MapUtil.findKeyIgnoreCase.
        return MapUtil.getString(attributes, MapUtil.findKeyIgnoreCase(
                attributes, key), defaultValue);
    }

    public String getAttr(String key) {
        return getAttr(key, "");
    }

    public DocResolver getResolver() {
        return resolver;
    }

    public void loadParameters(Map map) {
        // Rebuilds from scratch: each default maps its key to its title, then entries of map
        // replace defaults that have the same key.
        parameters.clear();
        for (int i = 0; i < defaults.size(); i++) {
            ParamItem paramitem = (ParamItem) defaults.get(i);
            parameters.put(paramitem.key, paramitem.title);
        }

        parameters.putAll(map);
    }

    public HashMap getParameters() {
        // Returns the live map, filled from defaults on first use, so changes to it affect later
        // getParameter calls.
        if (parameters.size() == 0 && defaults.size() > 0)
            loadParameters(new HashMap());
        return parameters;
    }

    public String getNodeName(String xpath) {
        List list = selectNodes(xpath);
        String nodeName = null;
        // Returns the empty string when nothing matches or the first match is not a Node.
        if (list != null && list.size() > 0 && list.get(0) instanceof Node)
            nodeName = ((Node) list.get(0)).getName();
        return nodeName != null ? nodeName : "";
    }

    public int getPageNo() {
        // An attribute under "pageno" overrides the field; getPageCount does the same with
        // "pagecount".
        return MapUtil.getInt(attributes, "pageno", pageNo);
    }

    public int getPageCount() {
        return MapUtil.getInt(attributes, "pagecount", pageCount);
    }

    public String getHeading() {
        return MapUtil.getString(attributes, "heading", heading);
    }

    /**
     * 获取缩略图
     * 
     */
    public BufferedImage getThumbnail() {
        return createThumbnail(false);
    }

    /**
     * 创建缩略图
     * 
     * @param render 当没有缩略图时, 是否生成图像
     */
    public BufferedImage createThumbnail(boolean render) {
        // The image comes from the "thumb" attribute; it is rendered from the document only when
        // render is true and none is found.
        BufferedImage bufferedimage = GraphicsUtil.createImage(this, null,
                getAttr("thumb"), Color.BLACK, Color.WHITE, false);
        if (render && bufferedimage == null) {
            bufferedimage = ElementFactory.renderThumbnail(this);
        }
        return bufferedimage;
    }

    public boolean isPrintBack() {
        // Only the exact value "false" turns printing off; a missing attribute or "FALSE" counts
        // as true.
        return !getAttr("printBack").equals("false");
    }

    public String getTitle() {
        return getAttr("title");
    }

    public String getText(String xpath, String child) {
        List list = selectNodes(xpath);
        String text = null;
        // Only the first matched node is read; with no match the result is null.
        if (list.size() > 0) {
            Node node = (Node) list.get(0);
            if (node instanceof Element) {
                if (child.length() > 0) {
                    Element element = (Element) node;
                    boolean found = false;
                    // A child beginning with "@" names an attribute, matched case-insensitively;
                    // otherwise the first child element whose name matches case-insensitively
                    // supplies its full text.
                    if (child.startsWith("@")) {
                        String attrName = child.substring(1);
                        for (Iterator iterator1 = element.attributeIterator(); iterator1
                                .hasNext();) {
                            Attribute attribute = (Attribute) iterator1.next();
                            if (attribute.getName().equalsIgnoreCase(attrName)) {
                                text = attribute.getValue();
                                found = true;
                                break;
                            }
                        }

                    } else {
                        for (Iterator iterator = element.elementIterator(); iterator
                                .hasNext();) {
                            Element element1 = (Element) iterator.next();
                            if (element1.getName().equalsIgnoreCase(child)) {
                                text = XmlUtil.getFullText(element1);
                                found = true;
                                break;
                            }
                        }

                    }
                    // For a missing attribute the list still holds the original node, so its full
                    // text is returned; for a missing element the child path is queried again and
                    // its first match used.
                    if (!found) {
                        // 属性未找到时沿用原节点, 子元素未找到时按子路径再查
                        if (!child.startsWith("@"))
                            list = selectNodes((new StringBuffer()).append(xpath).append(
                                    "/").append(child).toString());
                        if (list.size() > 0) {
                            Node node1 = (Node) list.get(0);
                            if (node1 != null) {
                                text = XmlUtil.getFullText(node1);
                            }
                        }
                    }
                } else {
                    text = XmlUtil.getFullText(node);
                }
            } else {
                text = XmlUtil.getFullText(node);
            }
        }
        return text;
    }

    public void generateId() {
        attributes.put("id", StringUtil.newId());
    }
}
