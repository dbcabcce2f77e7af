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

    public ArrayList sections = new ArrayList();
    public ArrayList bodyElements = new ArrayList();
    /** XPath 上下文栈, 首项为根路径 */
    public ArrayList xpathStack = new ArrayList();
    /** 页面查找栈 */
    public ArrayList pageStack = new ArrayList();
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
    public int pageNo = 1;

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

    public DocData() {
        this("");
    }

    public DocData(String s) {
        name = s;
        pageContext = new PageLayout(this);
        backPage = new Box(this);
        backPage.content = null;
        frontPage = new Box(this);
        frontPage.content = null;
    }

    public String getView() {
        String s = getAttr("view");
        if (s.length() == 0)
            s = "text";
        return s;
    }

    public void setView(String s) {
        attributes.put("view", s);
    }

    public int scaleUp(int i) {
        return (int) (i * scale);
    }

    public int scaleDown(int i) {
        return (int) (i / scale);
    }

    public PageLayout getPageContext() {
        return pageContext;
    }

    public PageLayout getPageLayout() {
        return pageContext;
    }

    public void setPageContext(PageLayout pagelayout) {
        pageContext.copyFrom(pagelayout);
    }

    public Object lookup(String s, String s1, String s2) {
        ContainerNode reportelement = findPage(s);
        Object obj = null;
        if (reportelement != null)
            obj = reportelement.getResolved(s1);
        if (obj == null)
            obj = s2;
        return obj;
    }

    public Object lookupValue(SqlConnection sqlconnection, String s, String s1,
            String s2) {
        ContainerNode reportelement = s.length() > 0 ? findPage(s)
                : pageStack.size() > 0 ? (ContainerNode) pageStack
                        .get(pageStack.size() - 1) : null;
        Object obj = null;
        if (reportelement != null)
            obj = reportelement.resolve(sqlconnection, s1);
        if (obj == null && filters.size() > 0) {
            obj = ((Sheet) filters.get(filters.size() - 1)).lookupValue(
                    sqlconnection, s, s1, s2);
        }
        if (obj == null)
            obj = s2;
        return obj;
    }

    public void putParameter(String s, String s1) {
        parameters.put(MapUtil.findKeyIgnoreCase(parameters, s), s1);
    }

    public String getParameter(String s, String s1)
            throws HgException {
        if (parameters.size() == 0 && defaults.size() > 0)
            loadParameters(new HashMap());
        Object obj = parameters.get(MapUtil.findKeyIgnoreCase(parameters, s));
        if (obj != null)
            s1 = obj.toString();
        return s1;
    }

    /** 搜索整个文档树 */
    public ContainerNode findPage(String s) {
        if (s == null)
            s = "";
        if (s.equalsIgnoreCase("back"))
            return backPage;
        if (s.equalsIgnoreCase("front"))
            return frontPage;
        if (pageStack.size() > 0
                && ((ContainerNode) pageStack.get(pageStack.size() - 1)).name
                        .equalsIgnoreCase(s)) {
            return (ContainerNode) pageStack.get(pageStack.size() - 1);
        }
        ContainerNode reportelement = null;
        for (int i = 0; i < sections.size(); i++) {
            reportelement = ((ContainerNode) sections.get(i)).findByName(s);
            if (reportelement != null)
                break;
        }

        if (reportelement == null) {
            for (int j = 0; j < bodyElements.size(); j++) {
                reportelement = ((ContainerNode) bodyElements.get(j)).findByName(s);
                if (reportelement != null)
                    break;
            }

        }
        if (reportelement == null)
            reportelement = backPage.findByName(s);
        if (reportelement == null)
            reportelement = frontPage.findByName(s);
        return reportelement;
    }

    public QueryRunner openConnection(SqlConnection sqlconnection, String s)
            throws HgException {
        if (s.length() > 0) {
            QueryRunner queryrunner = (QueryRunner) connections.get(s);
            if (queryrunner != null && queryrunner.isClosed()) {
                connections.remove(queryrunner);
                queryrunner = null;
            }
            if (queryrunner == null) {
                Record record = (Record) connectionConfigs.get(s);
                if (record != null) {
                    boolean flag = false;
                    if (sqlconnection == null) {
                        sqlconnection = QueryConfig.newSessionFor(this);
                        flag = true;
                    }
                    try {
                        queryrunner = new QueryRunner(connect(sqlconnection,
                                record));
                    } finally {
                        if (flag) {
                            sqlconnection.close();
                            sqlconnection = null;
                        }
                    }
                } else {
                    queryrunner = DataSourceRegistry.findDataSource(s);

                }
                if (queryrunner == null)
                    try {
                        queryrunner = new QueryRunner(JndiConnector
                                .getConnection2(s));
                    } catch (Exception exception) {
                    }
            }
            if (queryrunner != null)
                connections.put(s, queryrunner);
            else
                throw new HgException("数据库连接" + s + "不存在");
            return queryrunner;
        } else {
            return null;
        }
    }

    private Connection connect(SqlConnection sqlconnection, Record record)
            throws HgException {
        String s = QueryConfig.expandTemplate(sqlconnection, record.title);
        String s1 = QueryConfig.expandTemplate(sqlconnection, record.path);
        String s2 = QueryConfig.expandTemplate(sqlconnection, record.author);
        String s3 = QueryConfig.expandTemplate(sqlconnection, record.version);
        return DbConnector.connect(s, s1, s2, s3);
    }

    public RowSet getRowSet(SqlConnection sqlconnection, String s,
            boolean flag) throws HgException {
        RowSetItem rowsetitem = (RowSetItem) cachedQueries.get(MapUtil
                .findKeyIgnoreCase(cachedQueries, s));
        if (rowsetitem != null)
            return rowsetitem.fetch(sqlconnection, flag);
        ContainerNode reportelement = findPage(s);
        if (reportelement instanceof ReportBase)
            return ((ReportBase) reportelement).query(sqlconnection, flag);
        if (reportelement instanceof Picture2)
            return ((Picture2) reportelement).fetchRows(sqlconnection, flag);
        if (reportelement instanceof Cell)
            return ((Cell) reportelement).getRowSet(sqlconnection);
        if (reportelement instanceof LookupTable) {
            return ((LookupTable) reportelement).toRowSet(sqlconnection);
        } else {
            return null;
        }
    }

    public RowSet queryRows(SqlConnection sqlconnection, String s, String s1)
            throws HgException {
        if (s1 != null && s1.length() > 0) {
            QueryRunner queryrunner = openConnection(sqlconnection,
                    QueryConfig.expandTemplate(sqlconnection, s));
            if (queryrunner != null) {
                return queryrunner.query(QueryConfig.expandTemplate(
                        sqlconnection, s1));
            } else {
                return QueryConfig.queryLimited(sqlconnection, QueryConfig
                        .expandTemplate(sqlconnection, s1));
            }
        } else {
            return new RowSet();
        }
    }

    public RowSet getRowSetOrDefault(SqlConnection sqlconnection, String s,
            String s1, String s2, boolean flag) throws HgException {
        RowSet rowset = getRowSet(sqlconnection, s, flag);
        if (rowset == null)
            rowset = queryRows(sqlconnection, s1, s2);
        return rowset;
    }

    /**
     * Xpath 可以是相对路径
     */
    public String getNodeText(String s, String defaultValue, boolean isXML)
            throws HgException {
        List result = selectNodes(s);
        String s1;
        if (result != null && result.size() > 0) {
            Object obj = result.get(0);
            if (obj instanceof Node) {
                if (isXML)
                    s1 = ((Node) obj).asXML();
                else
                    s1 = XmlUtil.getFullText((Node) obj);
                if (obj instanceof Attribute) {
                    s1 = XmlUtil.attDecode(s1);
                }
            } else {
                s1 = obj.toString();
            }
        } else {
            s1 = defaultValue;
        }
        return s1;
    }

    /** 查询节点,返回Xpath行集 */
    public RowSet selectRows(String s) throws HgException {
        ArrayList arraylist = new ArrayList();
        arraylist.add(new Field("$XPATH"));
        RowSet rowset = new RowSet(arraylist);
        List list = selectNodes(s);
        if (list != null) {
            if (list.size() > 0 && list.get(0) instanceof Element
                    && ((Element) list.get(0)).getName().equals("table")) {
                Element element = (Element) list.get(0);
                String s1 = document.getRootElement().getName();
                if (s1.equals("xdoc") || s1.equals("html")) {
                    return ElementFactory.tableToRowSet(element, s1);
                }
            }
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
        if (document == null || document.getRootElement() == null)
            return new ArrayList();
        if (xpathStack.size() == 0) {
            xpathStack.add((new StringBuffer()).append("/").append(
                    document.getRootElement().getName()).toString());
        }
        if (s.length() > 0) {
            if (!s.startsWith("/")) {
                s = (new StringBuffer()).append(xpathStack.get(0)).append("/")
                        .append(s).toString();
            }
            if (xpathStack.size() > 1) {
                String xpath = (String) xpathStack.get(xpathStack.size() - 1);
                Node node = document.selectSingleNode(xpath);
                if (node != null && matchesPath(node.getPath(), s)) {
                    String relativePath = relativePath(node.getPath(), s);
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

    private static boolean matchesPath(String s, String s1) {
        if (!s1.startsWith("/"))
            return true;
        String s2[] = s.split("/");
        String s3[] = s1.split("/");
        boolean flag = true;
        for (int i = 0; i < s2.length; i++) {
            if (i >= s3.length) {
                flag = false;
                break;
            }
            if (s2[i].indexOf("[") > 0)
                s2[i] = s2[i].substring(0, s2[i].indexOf("["));
            if (s3[i].indexOf("[") > 0)
                s3[i] = s3[i].substring(0, s3[i].indexOf("["));
            if (!s3[i].equals(s2[i])) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    private static String relativePath(String s, String s1) {
        if (!s1.startsWith("/"))
            return s1;
        String as[] = s.split("/");
        String as1[] = s1.split("/");
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = as.length; i < as1.length; i++) {
            if (i > as.length)
                stringbuffer.append("/");
            stringbuffer.append(as1[i]);
        }

        return stringbuffer.toString();
    }

    /**
     * 加载文档: SQL:, XDOC:, XML:, &lt;Xml&gt;, JSON:, {/[ 或文件路径
     */
    public void load(SqlConnection sqlconnection) throws HgException {
        if (dataSource.length() > 0) {
            xpathStack.clear();
            document = parseDocument(sqlconnection, QueryConfig
                    .expandTemplate(sqlconnection, dataSource),
                    getParameter("_charset", ""));
        }
    }

    /** 读取Xml和Json */
    private static Document parseDocument(SqlConnection sqlconnection,
            String s, String s1) throws HgException {
        String s2 = s.toUpperCase();
        if (s2.startsWith("SQL:")) { // 来自 sql 查询的数据
            String s3 = s.substring(4);
            if (s3.length() > 0) {
                try {
                    return DocumentHelper.parseText(RowSetXml.rowsToXml(
                            sqlconnection.query(s3)));
                } catch (Exception exception) {
                    return errorDocument(exception);
                }
            } else {
                return errorDocument(new Exception(""));
            }
        }
        if (s2.startsWith("XDOC:")) {
            String s4 = s.substring(5);
            String s6 = s4.substring(0, s4.indexOf(","));
            String s7 = s4.substring(s4.indexOf(",") + 1);
            try {
                return DocXml.toDocument(ElementFactory.loadDoc(s7, s6));
            } catch (Exception exception1) {
                return errorDocument(exception1);
            }
        }
        if (s2.startsWith("<") || s2.startsWith("XML:")) {
            String s5 = s2.startsWith("XML:") ? s.substring(4) : s;
            try {
                return DocumentHelper.parseText(s5);
            } catch (DocumentException documentexception1) {
                return errorDocument(documentexception1);
            }
        }
        if (s2.startsWith("{") || s2.startsWith("[") || s2.startsWith("JSON:")) {
            if (s2.startsWith("JSON:")) {
                s = s.substring(5);
            }
            if (s.startsWith("{") || s.startsWith("["))
                return DataConverter.parseDocument(s);
            // 按照fileName处理
            try {
                FileUtils fileutils = new FileUtils(s);
                InputStream inputstream = fileutils.openInputStream();
                String s8 = fileutils.getEncoding();
                if (s1.length() > 0)
                    s8 = s1;
                Reader reader;
                if (s8 == null || s8.length() == 0)
                    reader = StreamUtils.detectReader(inputstream);
                else
                    reader = new InputStreamReader(inputstream, s8);
                return DataConverter.parseDocument(StreamUtils.readAll(reader));
            } catch (Exception exception2) {
                return errorDocument(exception2);
            }
        }
        String ext = s2.substring(s2.lastIndexOf('.') + 1);
        if (",TXT,CSV,XLS,XLSX,HTM,HTML,".indexOf("," + ext + ",") >= 0) {
            // 文本、CSV、Excel和HTML文件: 第一个表格的各行 (<data><row>, 一次运行列出各行), 首行为字段名
            try {
                DocData doc = DocumentIO.readFileAs(s, (ext.equals("TXT") ? "csv" : ext.toLowerCase())
                        + (s1.length() > 0 ? "," + s1 : ""));
                RowSet rows = ElementFactory.tableToRowSet((Element) DocXml.toDocument(doc)
                        .selectSingleNode("//table2"), "xdoc");
                for (int i = 0; i < rows.fieldSize(); i++)
                    rows.fieldAt(i).name = XmlUtil.fixName(rows.fieldAt(i).name);
                return XmlUtil.fromObj(rows, "data");
            } catch (Exception exception3) {
                throw new HgException("读取数据文件" + s + "错误", exception3);
            }
        }
        return XmlUtil.read(s, s1);
    }

    /**
     * 创建描述异常的文档
     */
    private static Document errorDocument(Throwable throwable) {
        Document document = DocumentHelper.createDocument();
        Element element = document.addElement("DocumentException");
        element.addAttribute("class", throwable.getClass().toString());
        element.addAttribute("message", throwable.getMessage());
        return document;
    }

    public void close() {
        Object obj;
        for (Iterator iterator = connections.keySet().iterator(); iterator
                .hasNext(); ((QueryRunner) connections.get(obj)).close())
            obj = iterator.next();

        connections.clear();
        Object obj1;
        for (Iterator iterator1 = cachedQueries.keySet().iterator(); iterator1
                .hasNext(); ((RowSetItem) cachedQueries.get(obj1)).invalidate())
            obj1 = iterator1.next();

    }

    protected void finalize() throws Throwable {
        close();
    }

    public String getAttr(String s, String s1) {
        return MapUtil.getString(attributes, MapUtil.findKeyIgnoreCase(
                attributes, s), s1);
    }

    public String getAttr(String s) {
        return getAttr(s, "");
    }

    public DocResolver getResolver() {
        return resolver;
    }

    public void loadParameters(Map map) {
        parameters.clear();
        for (int i = 0; i < defaults.size(); i++) {
            ParamItem paramitem = (ParamItem) defaults.get(i);
            parameters.put(paramitem.key, paramitem.title);
        }

        parameters.putAll(map);
    }

    public HashMap getParameters() {
        if (parameters.size() == 0 && defaults.size() > 0)
            loadParameters(new HashMap());
        return parameters;
    }

    public String getNodeName(String s) {
        List list = selectNodes(s);
        String s1 = null;
        if (list != null && list.size() > 0 && list.get(0) instanceof Node)
            s1 = ((Node) list.get(0)).getName();
        return s1 != null ? s1 : "";
    }

    public int getPageNo() {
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
     * @param flag 当没有缩略图时, 是否生成图像
     */
    public BufferedImage createThumbnail(boolean flag) {
        BufferedImage bufferedimage = GraphicsUtil.createImage(this, null,
                getAttr("thumb"), Color.BLACK, Color.WHITE, false);
        if (flag && bufferedimage == null) {
            bufferedimage = ElementFactory.renderThumbnail(this);
        }
        return bufferedimage;
    }

    public boolean isPrintBack() {
        return !getAttr("printBack").equals("false");
    }

    public String getTitle() {
        return getAttr("title");
    }

    public String getText(String s, String s1) {
        List list = selectNodes(s);
        String s5 = null;
        if (list.size() > 0) {
            Node node = (Node) list.get(0);
            if (node instanceof Element) {
                if (s1.length() > 0) {
                    Element element = (Element) node;
                    boolean flag = false;
                    if (s1.startsWith("@")) {
                        String s2 = s1.substring(1);
                        for (Iterator iterator1 = element.attributeIterator(); iterator1
                                .hasNext();) {
                            Attribute attribute = (Attribute) iterator1.next();
                            if (attribute.getName().equalsIgnoreCase(s2)) {
                                s5 = attribute.getValue();
                                flag = true;
                                break;
                            }
                        }

                    } else {
                        for (Iterator iterator = element.elementIterator(); iterator
                                .hasNext();) {
                            Element element1 = (Element) iterator.next();
                            if (element1.getName().equalsIgnoreCase(s1)) {
                                s5 = XmlUtil.getFullText(element1);
                                flag = true;
                                break;
                            }
                        }

                    }
                    if (!flag) {
                        // 属性未找到时沿用原节点, 子元素未找到时按子路径再查
                        if (!s1.startsWith("@"))
                            list = selectNodes((new StringBuffer()).append(s).append(
                                    "/").append(s1).toString());
                        if (list.size() > 0) {
                            Node node1 = (Node) list.get(0);
                            if (node1 != null) {
                                s5 = XmlUtil.getFullText(node1);
                            }
                        }
                    }
                } else {
                    s5 = XmlUtil.getFullText(node);
                }
            } else {
                s5 = XmlUtil.getFullText(node);
            }
        }
        return s5;
    }

    public void generateId() {
        attributes.put("id", StringUtil.newId());
    }
}
