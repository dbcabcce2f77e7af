/*
 * Registers the document template functions with FunctionCall2 when the class loads, and turns a
 * source DocData plus parameters into a generated target DocData. execute loads the input data,
 * then runs collectItems once for each /xdata/row element, or once if there are none; each pass
 * expands the source content into the target. In mail mode each pass also finishes, writes and
 * mails the target, keeping status strings in the connection's statementCache, and
 * renderMailMessages later turns those into a report. copyResult completes the target, and both
 * passes share per-connection state through DocContext. The remaining helpers expand {% %} tags
 * and #...# page tokens, evaluate conditions, cap query rows and open sessions.
 */
package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.ArgSplitter;
import com.hg.sql.Condition;
import com.hg.sql.FunctionCall2;
import com.hg.sql.Session;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlExpression;
import com.hg.util.DataConverter;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.ListenerRegistry;
import com.hg.util.MailUtil;
import com.hg.util.MapUtil;
import com.hg.util.Reflect;
import com.hg.util.RowSetXml;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.util.TempFile;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;
import com.hg.virtualdb.ConnectionResolver;
import com.hg.virtualdb.DatabaseManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <p>
 * Description: 注册文档函数，按数据源生成文档并展开文本中的模板表达式
 * </p>
 */
public class QueryConfig {

  /**
   * Values of zero or less disable the row limit in queryLimited and QueryRunner.
   */
  public static int rowLimit = 0;

  // 存放邮件发送记录的key
  private static final String mailMsgKey = "__MAIL_MSG";

  static {
    SysMgr.init();
    // 注册文档函数
    String prefix = "com.hg.doc.func.";
    // Each name maps to the class that implements that function, and a later put under the same
    // name would replace the mapping.
    FunctionCall2.functionClasses.put("DOC_VAL", prefix + "FuncDocVal"); 
    FunctionCall2.functionClasses.put("DOC_ATT", prefix + "FuncDocAtt"); 
    FunctionCall2.functionClasses.put("DOC_PARAM", prefix + "FuncDocParam"); 
    FunctionCall2.functionClasses.put("DOC_SET", prefix + "FuncDocSet"); 
    FunctionCall2.functionClasses.put("DOC_QRY", prefix + "FuncDocQry"); 
    FunctionCall2.functionClasses.put("DOC_META",
        prefix + "FuncDocMeta"); 

    FunctionCall2.functionClasses.put("DOC_XVAL",
        prefix + "FuncDocXVal"); 
    FunctionCall2.functionClasses.put("DOC_XNAME",
        prefix + "FuncDocXName"); 
    FunctionCall2.functionClasses.put("DOC_XSET",
        prefix + "FuncDocXSet"); 

    // Each one- or two-letter alias maps to the same class as its DOC_ name, so templates can use
    // either spelling.
    FunctionCall2.functionClasses.put("V", prefix + "FuncDocVal"); 
    FunctionCall2.functionClasses.put("A", prefix + "FuncDocAtt"); 
    FunctionCall2.functionClasses.put("P", prefix + "FuncDocParam"); 
    FunctionCall2.functionClasses.put("S", prefix + "FuncDocSet"); 
    FunctionCall2.functionClasses.put("Q", prefix + "FuncDocQry"); 
    FunctionCall2.functionClasses
        .put("M", prefix + "FuncDocMeta"); 

    FunctionCall2.functionClasses.put("XV",
        prefix + "FuncDocXVal"); 
    FunctionCall2.functionClasses.put("XN",
        prefix + "FuncDocXName"); 
    FunctionCall2.functionClasses.put("XS",
        prefix + "FuncDocXSet"); 

    // HS, HI and HT are registered only under these short names.
    FunctionCall2.functionClasses.put("HS",
        prefix + "FuncDocHSet"); 
    FunctionCall2.functionClasses.put("HI",
        prefix + "FuncDocHInx"); 
    FunctionCall2.functionClasses.put("HT",
        prefix + "FuncDocHTxt"); 

    
  }

  /**
   * 按指定数据源将文档描述翻译成结果文档
   * 
   * @param conn SqlConnection
   * @param source 源文档
   * @param params 参数
   * @return 生成的文档
   * @throws HgException 当生成过程中发生错误时
   */
  public static DocData execute(SqlConnection conn, DocData source, Map params)
      throws HgException {
    DocData target = new DocData();
    // A connection created here is closed in the finally block, but a connection passed in by the
    // caller is left open.
    boolean newSession = false;
    if (conn == null) {
      conn = newSession();
      newSession = true;
    }
    if (params == null)
      params = new HashMap();
    // The context is registered before parameters and data are loaded, so expressions evaluated
    // during loading can already reach source and target; it is removed in finally.
    DocContext.createContext(conn, source, target);
    try {
      source.loadParameters(params);
      // The _runinput parameter defaults to "false"; caching is also forced on later when the
      // input has an xdata root.
      source.caching = ValueConverter.toBoolean(source.getParameter("_runinput", "false"));
      target.attributes.putAll(source.attributes);
      // _xdata takes precedence over _xdataurl: text starting with "<" is parsed as XML, text
      // starting with "{" goes through DataConverter, other text is treated as a data URL and
      // stored back as _xdataurl, and non-string objects go through XmlUtil.fromObj.
      if (params.containsKey("_xdata")) {
        Object xdata = params.get("_xdata");
        if (xdata != null) {
          if (xdata instanceof String) {
            String value = (String) xdata;
            if (value.startsWith("<")) { // XML格式文档
              try {
                // Everything up to and including the first "?>" is dropped before parsing, so
                // "<?xml version='1.0'?><xdata/>" is parsed as "<xdata/>".
                if (value.startsWith("<?xml") && value.indexOf("?>") > 0) {
                  value = value.substring(value.indexOf("?>") + 2);
                }
                source.document = DocumentHelper.parseText(value);
              }
              catch (DocumentException ex) {
                // 非xml格式!
                source.document = DocumentHelper.createDocument();
                // Unparsable text is wrapped as CDATA under a new xdata root; that root has no row
                // children, so execute makes exactly one collectItems pass.
                Element e = source.document.addElement("xdata");
                e.addCDATA(value);
              }
            }
            else if (value.startsWith("{")) {
              source.document = DataConverter.parseDocument(value);
            }
            else {
              params.put("_xdataurl", value);
              source.dataSource = value;
              source.load(conn);
            }
          }
          else {
            source.document = XmlUtil.fromObj(xdata);
          }
        }
      }
      else {
        source.dataSource = MapUtil.getString(params, "_xdataurl",
            source.dataSource);
        source.load(conn);
      }
      // This runs after load, so cached query items created while loading are invalidated too.
      source.xpathStack.clear();
      Iterator it = source.cachedQueries.keySet().iterator();
      while (it.hasNext())
        ( (RowSetItem) source.cachedQueries.get(it.next())).invalidate();

      target.setPageContext(source.getPageContext());

      if (source.document == null) { 
        collectItems(conn, source, target);
      }
      else { 
        Element dataElement = source.document.getRootElement();
        // Only a root named xdata switches to row-driven generation; any other root gets a single
        // plain pass.
        if (dataElement == null || ! (dataElement.getName().equals("xdata"))) { // 输入数据不符合格式!
            collectItems(conn, source, target);
        }
        else { // 分析输入文档的数据节点结构!
          source.caching = true;
          // With three row elements, collectItems runs with the stack top set to /xdata/row[1],
          // [2] and [3] in turn, and each pass appends to the same target. XPath positions start
          // at 1, which is why ii starts at 1.
          int count = dataElement.elements("row").size();
          if (count > 0) {
            source.xpathStack.clear();
            source.xpathStack.add("");
            for (int ii = 1; ii <= count; ii++) {
              source.xpathStack.set(0, "/xdata/row[" + ii + "]");
              collectItems(conn, source, target);

            }
            // After the loop the top is reset to /xdata, so copyResult expands attributes against
            // the whole input rather than the last row.
            source.xpathStack.set(0, "/xdata");

          }
          else { // 无行数据!
            collectItems(conn, source, target);
          }
        }
      }

      // The list exists only if a mail-mode pass had a non-empty recipient; the report then
      // replaces all generated content.
      if (conn.statementCache.containsKey(mailMsgKey)
          && conn.statementCache.get(mailMsgKey) instanceof List) {
        renderMailMessages(conn, target);
      }
      
      // copyResult also runs after a mail report, so the report gets attributes, pages and layout
      // like any other output.
      copyResult(conn, source, target);
      return target;
    }
    finally {
      DocContext.removeContext(conn);
      source.close();
      if (newSession)
        conn.close();
    }
  }

  /**
   * @param conn SqlConnection
   * @param target 目标
   */
  private static void renderMailMessages(SqlConnection conn, DocData target) {
    List mailMsgs = (List) conn.statementCache.get(mailMsgKey);
    // The content is cleared so that the result holds only a centered title and one bulleted line
    // per recorded message.
    target.sections.clear();
    target.bodyElements.clear();
    Group sec = new Group(target);
    sec.level = 1;
    sec.spaceAfter = 20;
    TextRun2 tr = sec.createRun();
    sec.align = "center";
    tr.font = new Font(TextRun2.FONT_FAMILY, Font.PLAIN, 24);
    tr.text = "邮件发送记录";
    target.sections.add(sec);
    Font font = new Font(TextRun2.FONT_FAMILY, Font.PLAIN, 16);
    for (int ii = 0; ii < mailMsgs.size(); ii++) {
      String msg = (String) mailMsgs.get(ii);
      sec = new Group(target);
      sec.spaceAfter = 4;
      sec.inset = 20;
      sec.bullet = "\u25A0";
      tr = sec.createRun();
      // The first character is the status code: '0' is success in the default color, '1' is a send
      // failure in red, and '2' is an address problem in blue. Text is set only for these three
      // prefixes.
      if (msg.startsWith("0")) {
        tr.text = msg.substring(1);
      }
      else if (msg.startsWith("1")) {
        tr.color = Color.RED;
        tr.text = msg.substring(1);
      }
      else if (msg.startsWith("2")) {
        tr.color = Color.BLUE;
        tr.text = msg.substring(1);
      }
      tr.font = font;
      target.sections.add(sec);
    }
    // The key is removed so that a later execute on the same connection starts with an empty list.
    conn.statementCache.remove(mailMsgKey);
  }

  /**
   * @param conn SqlConnection
   * @param source 源文档
   * @param target 目标文档
   * @throws HgException
   */
  private static void copyResult(SqlConnection conn, DocData source,
      DocData target) throws HgException {
    target.backPage = (Box) source.backPage.expand(conn);
    target.frontPage = (Box) source.frontPage.expand(conn);
    target.columnCount = source.columnCount;
    target.orientation = source.orientation;
    target.renderMode = source.renderMode;
    target.lineHeight = source.lineHeight;
    // Every attribute except modifyDate is replaced by its template-expanded value; modifyDate
    // keeps the raw value copied into target.attributes earlier.
    for (String key : (Set<String>) source.attributes.keySet()) {
      if (!key.equals("modifyDate"))
        target.attributes.put(key, expandTemplate(conn, source.getAttr(key)));
    }
    // copyResult can run once per mail pass and again at the end, and each call overwrites
    // createDate with the current time.
    target.attributes.put("createDate", DateUtil.currentDateTime());
    if (source.caching) {
      target.attributes.remove("action");
      target.attributes.remove("data");
    }
    // The outline is built from the target before the heading list and records are reset and the
    // content is laid out again. The laid-out groups and items then replace the target's sections
    // and body.
    if (source.modified) {
      DocContext.getContext(conn).setHeadings(
          OutlineNode.buildOutline(target));
      DocContext.getContext(conn).setHeadingList(new ArrayList());
      DocContext.getContext(conn).setRecords(new ArrayList());
      Box box = new Box(source);
      box.children.addAll(target.sections);
      box.children.addAll(target.bodyElements);
      box = (Box) box.layout(conn);
      target.sections = box.getGroups();
      target.bodyElements = box.getItems();
    }
  }

  /**
   * @param conn SqlConnection
   * @param source 源
   * @param target 目标
   * @throws HgException
   */
  private static void collectItems(SqlConnection conn, DocData source,
      DocData target) throws HgException {
    // In mail mode the target is cleared on every pass, so each recipient's mail holds only the
    // content of that pass.
    boolean isMail = source.getResolver().getMode().equals("mail");
    if (isMail) {
      target.bodyElements.clear();
      target.sections.clear();
    }
    Box box = new Box(source);
    box.children.addAll(source.sections);
    box.children.addAll(source.bodyElements);
    // Sections are added before body elements. After expansion, ItemData children go to the target
    // body and everything else goes to the target sections.
    box = (Box) box.expand(conn);
    for (int ii = 0; ii < box.children.size(); ii++) {
      if (box.children.get(ii) instanceof ItemData)
        target.bodyElements.add(box.children.get(ii));
      else
        target.sections.add(box.children.get(ii));
    }

    if (isMail) {
      String msg = "";
      // The target is completed before it is written, so the attachment has expanded attributes
      // and final layout.
      copyResult(conn, source, target);
      String addr = target.getResolver().getRecipient();
      // For example, "mailto:x@y" becomes "x@y".
      if (addr.startsWith("mailto:"))
        addr = addr.substring(7);
      // An empty recipient sends nothing and records no message.
      if (addr.length() > 0) {

        if (addr.length() == 0)
          msg = "2邮箱地址为空";
        else if (addr.indexOf("@") < 0)
          msg = "2无效的邮箱地址：" + addr;
        else {
          // _aformat defaults to pdf. The temporary file is deleted in finally whether writing or
          // sending succeeded or not.
          String fmt = source.getParameter("_aformat", "pdf");
          String path = TempFile.newTempPath(fmt);
          try {
            FileOutputStream out = new FileOutputStream(path);
            try {
              DocumentIO.writeAsFormat(target, out, fmt);
            }
            finally {
              out.close();
            }
            ListenerRegistry.fireEvent("向" + addr + "发送邮件");
            MailUtil.sendMail("noreply@mail.example",
                addr, target.getResolver().getSubject(),
                target.getResolver().getBody(), new String[] {path});
            msg = "0向" + addr + "发送成功";
          }
          catch (Exception ex) {
            // Any exception from writing or sending is recorded as a '1' message that carries the
            // exception text.
            msg = "1向" + addr + "发送失败\n\t" + ex.getMessage();
          }
          finally {
            new File(path).delete();
          }
        }
        // The list is created on first use and is shared by all passes on this connection until
        // renderMailMessages removes it.
        List msgList = (List) conn.statementCache.get(mailMsgKey);
        if (msgList == null) {
          msgList = new ArrayList();
          conn.statementCache.put(mailMsgKey, msgList);
        }
        msgList.add(msg);
      }
    }
  }

  /**
   * 计算布尔表达式的值
   * 
   * @param conn JDBC连接
   * @param condition 表达式
   * @return 其值
   * @throws HgException
   */
  public static boolean evalCondition(SqlConnection conn, String condition)
      throws HgException {
    // Empty text or "true" in any case returns true, and "false" returns false, without building a
    // Condition.
    if (condition.length() == 0
        || condition.equalsIgnoreCase("true"))
      return true;
    else if (condition.equalsIgnoreCase("false"))
      return false;
    // the document's statement block, when there is one, resolves the designer's short forms
    DocContext ctx = conn == null ? null : DocContext.getContext(conn);
    // Only the first element returned by splitStatements is evaluated. Without a connection or
    // context, the processor passed in is null.
    Condition cond = new Condition(ctx == null ? null : ctx.getProcessor(),
        ArgSplitter.splitStatements(condition)[0]);
    return cond.evaluate(conn);
  }

  /**
   * 按文本变量模板展开文本中以{%和%}围住的部分
   * 
   * @param conn SqlConnection
   * @param text 原始文本
   * @return 展开文本
   */
  public static String expandTemplate(SqlConnection conn, String text) {
    return expandTemplateWith(conn, text, false);
  }

  /**
   * @param conn SqlConnection
   * @param text 源文本
   * @param allowSafeSql 未使用
   * @return 展开后的文本
   */
  public static String expandTemplateWith(SqlConnection conn, String text,
      boolean allowSafeSql) {
    // Trace for "a{%x%}b": "a" is appended, "x" is evaluated and appended, then the rest "b" is
    // appended. "{%%}" and "{% %}" produce nothing, and a "{%" with no closing "%}" is dropped
    // while the text after it is kept.
    if (text.length() > 0) {
      StringBuffer buf = new StringBuffer();
      int p = text.indexOf("{%"); 
      if (p >= 0) {
        while (p >= 0) {
          if (p > 0)
            buf.append(text.substring(0,p));
          text = text.substring(p + 2);
          int q = text.indexOf("%}"); 
          if (q > 0) {
            String content = text.substring(0, q).trim();
            if (content.length() > 0) {
              buf.append(evalTemplateTag(conn, content));
            }
            text = text.substring(q + 2);
          }
          else if (q == 0) {
            text = text.substring(2);
          }
          p = text.indexOf("{%");
        }
      }
      buf.append(text);
      return buf.toString();
    }
    else
      return text;
  }

  /**
   * @param conn SqlConnection
   * @param content String
   * @return String
   */
  private static String evalTemplateTag(SqlConnection conn, String content) {
    try {
      String text = "";
      DocContext ctx = DocContext.getContext(conn);
      // Content starting with '!' is run as a statement through conn.executeStatement; any other
      // content is evaluated as an expression.
      if (content.charAt(0) != '!') {
        content = ArgSplitter.splitStatements(content)[0];
        SqlExpression exp = new SqlExpression(ctx.getProcessor(), content);
        exp.execute(conn);
        // When maxLength is 91, the result is cast to Date and formatted with
        // DateUtil.formatDateTime.
        if (exp.maxLength == 91)
          text = DateUtil.formatDateTime( (Date) exp.result);
        else if (exp.result instanceof RowSet) {
          RowSet rs = (RowSet) exp.result;
          if (rs.size() > 0 && rs.fieldSize() > 0) {
            // Each "#" is doubled, for example "a#b" becomes "a##b". expandPageTokens turns "##"
            // back into one "#", so values are not read as page tokens.
            if(rs.getCellValue(0, 0) != null && rs.getCellValue(0, 0).toString().indexOf("#")>=0) {
              text = StringUtil.replace(rs.getCellValue(0, 0).toString(), "#","##");
            }else{
              text = ValueConverter.toText(rs.getCellValue(0, 0));
            }
          }
        }
        else if(exp.result != null && exp.result.toString().indexOf("#")>=0) {
          text = StringUtil.replace(exp.result.toString(), "#","##");
        }else{
          text = ValueConverter.toText(exp.result);
        }
      }
      else {
        content = content.substring(1).trim();
        if (content.length() > 0) {
          conn.executeStatement(content, ctx.getProcessor());
          if (conn.result instanceof RowSet) {
            // A statement's RowSet result becomes CSV text, and its "#" characters are not
            // doubled.
            text = RowSetXml.toCsv( (RowSet) conn.result);
          }
          else if(conn.result != null && conn.result.toString().indexOf("#")>=0) {
            text = StringUtil.replace(conn.result.toString(), "#","##");
          }else{
            text = ValueConverter.toText(conn.result);
          }
          // The connection result is cleared after it has been read.
          conn.result = null;
        } 
      }
      return text;
    }
    catch (Exception ex) {
      if (conn != null) { 
        return "{%" + content + "/*"
            + ex.getMessage() + "*/"
            + "%}";
      }
      else
        return "";
    }
  }

  /**
   * @param conn SqlConnection
   * @param sql 查询语句
   * @return 结果集
   * @throws HgException
   */
  public static RowSet queryLimited(SqlConnection conn, String sql)
      throws HgException {
    RowSet rs = conn.query(sql, DocContext.getContext(conn).getProcessor());
    // For example, with rowLimit 100 and 250 rows, a new RowSet with cloned fields and the first
    // 100 rows is returned; otherwise the query result is returned as is.
    if (QueryConfig.rowLimit > 0 && rs.size() > QueryConfig.rowLimit) {
      RowSet res = new RowSet(rs.cloneFields());
      for (int ii = 0; ii < QueryConfig.rowLimit; ii++) {
        res.add(rs.get(ii));
      }
      return res;
    }
    else
      return rs;
  }

  /**
   * @return SqlConnection
   */
  public static SqlConnection newSession() {
    return newSessionFor(null);
  }

  /**
   * @param data 文档
   * @return SqlConnection
   */
  public static SqlConnection newSessionFor(DocData data) {
    SqlConnection conn = null;
    try {
      // The connection goes to the "$ram" database with auto-commit off; if that fails, a bare
      // SqlConnection is used instead.
      conn = DatabaseManager.getInstance().getConnection("$ram", "hg", "hg");
      conn.setAutoCommit(false);
    }
    catch (HgException ex) {
      conn = new SqlConnection();
    }
    // A context is created only when data is given, and it has no target document.
    if (data != null) { 
      DocContext.createContext(conn, data, null);
    }
    // The ConnectionResolver's fallback is a ConnectionProvider bound to this connection and
    // document.
    conn.tracer = new ConnectionResolver();
    ( (ConnectionResolver) conn.tracer).fallback = new ConnectionProvider(conn,
        data);
    return conn;
  }

  /**
   * @param conn SqlConnection
   * @param session
   * @return DocData
   */
  public static DocData currentState(SqlConnection conn, Session session) {
    DocData data = null;
    if (conn != null) {
      // A connection takes priority over a session; a session is used only when it is a
      // SqlQueryProcessor, and otherwise the result is null.
      data = DocContext.getContext(conn).getRootData();
    }
    else if (session != null && session instanceof SqlQueryProcessor) {
      data = ( (SqlQueryProcessor) session).getData();
    }
    return data;
  }

  /**
   * @param text 含有系统变量的文本
   * @param data 输出文档
   * @return 文本
   */
  public static String expandPageTokens(String text, DocData data) {
    // Text without "#" is returned unchanged.
    if (text.length() > 0 && text.indexOf("#") >= 0) {
      String source = text;
      StringBuffer buf = new StringBuffer();
      int p = source.indexOf("#"); 
      if (p >= 0) {
        // A new session is built on each call and exposes only PAGENO, PAGECOUNT and HEADING from
        // data; expressions run without a connection.
        Session session = new SqlQueryProcessor(null, data);
        session.variables.put("PAGENO", new Long(data.getPageNo())); 
        session.variables.put("PAGECOUNT", new Long(data.getPageCount())); 
        session.variables.put("HEADING", data.getHeading()); 
        while (p >= 0) {
          if (p > 0)
            buf.append(source.substring(0,p));
          source = source.substring(p + 1);
          int q = source.indexOf("#");
          // On page 2 of 5, "Page #PAGENO# of #PAGECOUNT#" becomes "Page 2 of 5". A blank token
          // such as "# #" produces nothing.
          if (q > 0) {
           String expr = source.substring(0, q).trim();
            if (expr.length() > 0) {
              try {
                expr = ArgSplitter.splitStatements(expr)[0];
                SqlExpression exp = new SqlExpression(session, expr);
                exp.execute(null);
               if (exp.maxLength == 91)
                  buf.append(DateUtil.formatDateTime( (Date) exp.result));
                else if (exp.result instanceof RowSet) {
                  RowSet rs = (RowSet) exp.result;
                  if (rs.size() > 0 && rs.fieldSize() > 0) {
                    buf.append(rs.getCellValue(0, 0));
                  }
                }
                else {
                  buf.append(exp.result);
                }
              }
              catch (Exception ex) {
               buf.append("#").append(source.substring(0, q)).append(
                    "/*").append(ex.getMessage()).append("*/").append("#");
              }
            }
            source = source.substring(q + 1);
          }
          else if (q == 0) {
            // "##" outputs a single "#", which undoes the doubling done by evalTemplateTag.
            buf.append("#");
            source = source.substring(1);
          }
          else {
            // A trailing unmatched "#" is put back and the scan stops, so "50# off" comes out
            // unchanged.
            source = "#" + source;
            break;
          }
          p = source.indexOf("#");
        }
      }
      buf.append(source);
      return buf.toString();
    }
    else
      return text;
  }

  // SWF输出时把过小的纹理图像平铺放大到至少48像素
  public static TexturePaint wrapPaint(Graphics2D g2d,
      TexturePaint paint) {
    String name = Reflect.simpleName(g2d);
    // Only a Graphics2D whose simple class name is SWFGraphics2D is adjusted; every other paint is
    // returned as it is.
    if (name.equals("SWFGraphics2D")) { 
      int MIN_SIZE = 48;
      if (paint.getImage().getWidth() < MIN_SIZE
          || paint.getImage().getHeight() < MIN_SIZE) {
        // For a 10x60 image, xx = ceil(4.8) = 5 and yy = 1, so the new image is 50x60.
        int xx = (int) Math.ceil( (double) MIN_SIZE
            / paint.getImage().getWidth());
        int yy = (int) Math.ceil( (double) MIN_SIZE
            / paint.getImage().getHeight());
        BufferedImage image = new BufferedImage(paint.getImage().getWidth()
            * xx,
            paint.getImage().getHeight() * yy,
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) image.getGraphics();
        // The original is drawn stretched over the whole new image, and the anchor rectangle is
        // kept, so the texture covers the same area.
        g2.drawImage(paint.getImage(), 0, 0, image.getWidth(),
            image.getHeight(), null);
        g2.dispose();
        paint = new TexturePaint(image, paint.getAnchorRect());
      }
    }
    return paint;
  }

  /**
   * A Renderer.maxLoops of zero or less disables the check. A count equal to the limit is allowed,
   * and only a count above it throws.
   */
  public static void checkLoopLimit(int count) throws HgException {
    if (Renderer.maxLoops > 0 && count > Renderer.maxLoops) {
      throw new HgException("超出最大循环数:" + Renderer.maxLoops);
    }
  }
}
