/*
 * Serves an HTTP front end to JdbcConnector. Each request names a command in "cmd" and runs it
 * against a connection identified by "connid". The outcome is collected in an XmlResponse and
 * rendered as HTML, WML, XML or JSON-like text, as chosen by "format"; a missing or "client"
 * command returns a page embedding a Java applet instead. Query results arrive as resultset XML
 * text, and each writer re-parses it with dom4j into its own output. init must run first because
 * it sets SysMgr.homePath and calls SysMgr.init, and later property lookups go through SysMgr.
 */
package com.hg.jdbc;

import com.hg.util.DateUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.SysMgr;
import com.hg.util.ValueConverter;
import com.hg.util.XmlResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultDocumentType;

public class JdbcServlet extends HttpServlet {
	/**
	 * Sets SysMgr.homePath to the web application's real root path, with a trailing slash, before
	 * calling SysMgr.init. When there is no servlet context, the home path is left as it was.
	 */
	public void init() throws ServletException {
		super.init();

		if (this.getServletContext()!=null)
			SysMgr.homePath=FileUtils.withTrailingSlash(this.getServletContext().getRealPath("/"));
			
		SysMgr.init();
	}
	
	/**
	 * GET and POST share one handler, so commands can also be sent as query strings.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		this.doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// This must come before the first getParameter call; otherwise the container may already
		// have decoded the parameters, including SQL text, with its default charset.
		request.setCharacterEncoding("UTF-8");

		String connid;
		String sql=null;		
		// Marks a connection opened only for this request. The finally block closes it and clears
		// connid, so the rendered page shows no id for it.
		boolean tmpConnection=false;
		XmlResponse res=new XmlResponse();
		
		connid=request.getParameter("connid");
		
		String cmd = request.getParameter("cmd");

		// An absent, empty or "client" command (case-insensitive) returns the applet page and
		// skips all response rendering below.
		if (cmd == null || cmd.length()==0 || cmd.equalsIgnoreCase("client")) {
			this.writeAppletPage(request,response);
			return;
		}		
		
		try {
			// success starts true and only the catch resets it, so every branch that returns
			// normally reports success.
			res.success=true;

			// 当前通过connid的命令需要检查参数
			if (cmd.equals("close") || cmd.equals("hello"))
				requireParam(connid,"connid");
			
			// 当前通过sql的命令需要检查参数
			if (cmd.equals("query") || cmd.equals("queryStr") || cmd.equals("execute")) {
				// 如果未指定connid，登陆到一个临时的connection
				if ((!isNotEmpty(connid))&&isNotEmpty(request.getParameter("user"))) {
					// With no connid but a user given, a connection is opened just for this
					// statement. For example, cmd=query&user=a&inst=x&sql=... connects, queries
					// and closes within one request.
					connid=openConnection(request);
					tmpConnection=true;
				} else
					requireParam(connid,"connid");

				// sql is read only for query, queryStr and execute; for other commands it stays
				// null and the HTML page gets an empty textarea.
				sql=request.getParameter("sql");
				requireParam(sql,"sql");				
			}
			
			
			// The new id is stored as the "connid" value and also stays in the local variable. The
			// XML and JSON writers therefore echo it as well.
			if (cmd.equals("conn")) {
				connid=openConnection(request);
				res.addValue("connid",connid);
			} else if (cmd.equals("hello")) {
				// Whatever JdbcConnector.hello returns is reported as text via String.valueOf.
				res.addValue("ok",String.valueOf(JdbcConnector.hello(connid)));
			} else if (cmd.equals("close")) {
				JdbcConnector.close(connid);			
				// Cleared so the closed id is not echoed back in the rendered page.
				connid=null;			
			} else if (cmd.equals("query")) {
				// -1 is the default handed to ValueConverter.toInt for both offset and count. The
				// HTML and WML forms prefill the same -1.
				res.addValue("rowset",JdbcConnector.query(connid,sql,
						ValueConverter.toInt((Object) request.getParameter("offset"),-1),
						ValueConverter.toInt((Object) request.getParameter("count"),-1)));
			} else if (cmd.equals("queryStr")) {
				res.addValue("string",JdbcConnector.queryStr(connid,sql));				
			} else if (cmd.equals("execute")) {
				String ret=JdbcConnector.execute(connid,sql);				
				
				// execute returns either a numeric string or resultset XML, and parseInt decides
				// which key it is stored under. "3" becomes a string result, while any non-numeric
				// text is stored as a rowset and later parsed as XML by the writers.
				try {
					Integer.parseInt(ret);
					res.addValue("string",ret);
				} catch (Exception ue) {
					res.addValue("rowset",ret);
				}								
			} else {
				// Unknown commands fall into the catch like any other failure, so the client sees
				// success=false with this message.
				throw new HgException("无效命令"+cmd);
			}
			
		} catch (Exception e) {
			// The message goes into errMsg and the stack text into causeMsg. HTML, XML and JSON
			// show both; WML shows only errMsg.
			res.success=false;
			res.errMsg=e.getMessage();
			res.causeMsg=HgException.getStackMsg(e);
		} finally {
			// The close runs whether or not the command failed. Its own failure is only logged, so
			// it cannot replace the command's outcome, and connid is nulled either way.
			if (tmpConnection)
				try {
					JdbcConnector.close(connid);					
				} catch (Exception e) {
					Log.error(HgException.getStackMsg(e));
				} finally {
					connid=null;
				}
		}
		
		// Any format other than xml, wml or json, including none, yields the HTML page. Rendering
		// errors are only logged.
		String format=request.getParameter("format");
		
		try {
			if (format!=null && format.equals("xml"))
				writeXmlPage(response,res,connid);
			else if (format!=null && format.equals("wml"))
				writeWmlPage(response,res,connid,request.getRequestURI());
			else if (format!=null && format.equals("json"))
				writeJsonPage(response,res,connid);
			else
				writeHtmlPage(response,res,connid,sql==null?"":sql);
		} catch (Exception e) {
			Log.error(HgException.getStackMsg(e));
		}
		
	}
	
	/**
	 * Writes a fixed HTML page with an object tag for the Java plug-in and an embed fallback
	 * inside a comment element. Both load com.hg.mgr.VDBApplet from _lib/xdoc.jar relative to the
	 * page. The plug-in download location comes from the doc.jreDownURL property, with a built-in
	 * default.
	 */
	private void writeAppletPage(HttpServletRequest request,HttpServletResponse response) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter  out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));		
		
		out.println("<html>");
		out.println("<head>");
		out.println("<title>HGSQL管理器9.2.9</title>");
    	out.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
    	out.println("<meta name=\"Generator\" content=\"HGSQL 9.2.9\">");		
    	out.println("<meta name=\"DateTime\" content=\""+DateUtil.currentDateTime()+"\">");
		out.println("</head>");
		out.println("<body style=\"margin:0; overflow:hidden;\">");
		out.println("<object id=\"xdoc\" classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" codebase=\""+SysMgr.getProperty("doc.jreDownURL","http://java.sun.com/update/1.6.0/jinstall-6u10-windows-i586.cab#Version=6,0,0,32")+"\" width=\"100%\" height=\"100%\">");
		out.println("<param name=\"type\" value=\"application/x-java-applet;version=1.6\">");
		out.println("<param name=\"code\" value=\"com.hg.mgr.VDBApplet.class\">");
		String archive="_lib/xdoc.jar";
		String lookAndFeel=SysMgr.getProperty("sys.lookAndFeel","");
		StringBuffer buf=new StringBuffer();
		String prefix=request.getProtocol();
		if (prefix.indexOf("/")>0)
			prefix=prefix.substring(0,prefix.indexOf("/")).toLowerCase();
		
		buf.append(prefix).append("://").append(request.getServerName()).append(":").append(request.getServerPort()).append(request.getContextPath());
		String serverUrl=buf.toString();
		out.println("<param name=\"serverUrl\" value=\""+serverUrl+"\">");
		out.println("<param name=\"lookAndFeel\" value=\""+lookAndFeel+"\">");
		out.println("<param name=\"archive\" value=\""+archive+"\">");
		out.println("<param name=\"scriptable\" value=\"true\">");
		out.println("<comment>");
		out.println("<embed type=\"application/x-java-applet;version=1.6\" code=\"com.hg.mgr.VDBApplet.class\"");
		out.println("archive=\""+archive+"\"");
		out.println("lookAndFeel=\""+lookAndFeel+"\"");
		out.println("width=\"100%\" height=\"100%\" serverUrl=\""+serverUrl+"\" scriptable=\"true\" pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">");
		out.println("</embed>");
		out.println("</comment>");
		out.println("</object>");
		out.println("</body>");
    	out.println("</html>");

		// The PrintWriter sits on a buffering OutputStreamWriter, so the flush is what pushes the
		// page to the response.
		out.flush();
		out.close();
	}
	
	/**
	 * Connects in one of two ways. With a driver parameter, it connects to the given JDBC URL only
	 * if the setting jdbc.urls lists that URL. Otherwise it requires inst and connects through
	 * HgLocDriver to jdbc:hg:loc:<inst>. It returns the id JdbcConnector hands back.
	 */
	private String openConnection(HttpServletRequest request) throws Exception {
		String connid=null;
		String driver=request.getParameter("driver");
		String url=request.getParameter("url");
		String user=request.getParameter("user");
		String pass=request.getParameter("pass");
		String inst=request.getParameter("inst");		
		
		// Both the list and the url are wrapped in commas so that only whole entries match. url
		// "jdbc:x:db" matches ",jdbc:x:db,jdbc:y:db,", but "jdbc:x" does not.
		if (isNotEmpty(driver)) {
			// a database of the caller's choosing only where the setting jdbc.urls lists its URL
			if ((","+SysMgr.getProperty("jdbc.urls","")+",").indexOf(","+url+",")<0)
				throw new HgException("不允许连接"+url);
			connid=JdbcConnector.connect(driver,url,user,pass);
		} else {
			// For example, inst=demo connects to jdbc:hg:loc:demo with user and pass exactly as
			// given.
			requireParam(inst,"inst");
			connid=JdbcConnector.connect("com.hg.jdbc.HgLocDriver","jdbc:hg:loc:"+inst,user,pass);
		}			
			
		return connid;
	}
	
	/**
	 * True only for a non-null string of at least one character; a string of spaces counts as
	 * present.
	 */
	private boolean isNotEmpty(String param) {
		if (param==null || param.length()<=0)
			return false;
		else
			return true;
	}
	
	/**
	 * Uses the same emptiness test as isNotEmpty, but throws an HgException naming the parameter,
	 * so doPost reports it as a failed response.
	 */
	private static void requireParam(String str,String name) throws HgException {
		if (str==null || str.length()==0)
			throw new HgException("参数"+name+"不能为空");
	}
	
	/**
	 * Builds a test page with a form, a success item, and then either the result or the error and
	 * cause. The form is prefilled with the current connid and the last SQL. A rowset result is
	 * re-parsed from its XML into a bordered table with a grey header row of field names and one
	 * row per record. The page is serialized with asXML, so the markup is XML-style.
	 */
	private void writeHtmlPage(HttpServletResponse response, XmlResponse res, String connid, String sql)
			throws Exception {

		Element html = DocumentHelper.createElement("html");

		Element body = DocumentHelper.createElement("body");
		html.add(body);

		Element form = DocumentHelper.createElement("form");
		form.addAttribute("method", "post");

		Element table = DocumentHelper.createElement("table");
		form.add(table);
		Element tr, input;

		tr = DocumentHelper.createElement("tr");
		table.add(tr);
		input = DocumentHelper.createElement("input");
		input.addAttribute("name", "user");
		input.addAttribute("type", "text");
		input.addAttribute("value", "");
		// Each addLabeledField call adds two cells, so this row holds two label/field pairs.
		this.addLabeledField(tr, "user", input);

		input = DocumentHelper.createElement("input");
		input.addAttribute("name", "pass");
		input.addAttribute("type", "password");
		input.addAttribute("value", "");
		this.addLabeledField(tr, "pass", input);

		tr = DocumentHelper.createElement("tr");
		table.add(tr);
		input = DocumentHelper.createElement("input");
		input.addAttribute("name", "inst");
		input.addAttribute("type", "text");
		input.addAttribute("value", "");
		this.addLabeledField(tr, "inst", input);

		input = DocumentHelper.createElement("input");
		input.addAttribute("name", "connid");
		input.addAttribute("type", "text");
		// Shows the id still open after this request; it is null when the connection was closed or
		// temporary.
		input.addAttribute("value", connid);
		this.addLabeledField(tr, "connid", input);

		tr = DocumentHelper.createElement("tr");
		table.add(tr);
	
		// Five commands are offered here; doPost also accepts hello, which is not listed.
		Element cmd = DocumentHelper.createElement("select");
		cmd.addAttribute("name", "cmd");
		Element opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "execute");
		opt.setText("execute");
		cmd.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "query");
		opt.setText("query");
		cmd.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "queryStr");
		opt.setText("queryStr");
		cmd.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "conn");
		opt.setText("conn");
		cmd.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "close");
		opt.setText("close");
		cmd.add(opt);
		this.addLabeledField(tr, "cmd", cmd);

		Element format = DocumentHelper.createElement("select");
		format.addAttribute("name", "format");
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "html");
		opt.setText("html");
		format.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "wml");
		opt.setText("wml");
		format.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "xml");
		opt.setText("xml");
		format.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "json");
		opt.setText("json");
		format.add(opt);
		this.addLabeledField(tr, "format", format);

		tr = DocumentHelper.createElement("tr");
		table.add(tr);
		Element text = DocumentHelper.createElement("textarea");
		text.addAttribute("name", "sql");
		text.addAttribute("rows", "5");
		text.addAttribute("cols", "40");
		text.setText(sql);
		// After addLabeledField, the row's cell at index 1 holds the textarea. It is widened to
		// three columns to match the two-pair rows above.
		this.addLabeledField(tr, "sql", text);
		((Element) tr.elements().get(1)).addAttribute("colspan", "3");

		tr = DocumentHelper.createElement("tr");
		table.add(tr);
		input = DocumentHelper.createElement("input");
		input.addAttribute("name", "offset");
		input.addAttribute("type", "text");
		// -1 matches the default doPost uses for offset and count.
		input.addAttribute("value", "-1");
		this.addLabeledField(tr, "offset", input);
	
		input = DocumentHelper.createElement("input");
		input.addAttribute("name", "count");
		input.addAttribute("type", "text");
		input.addAttribute("value", "-1");
		this.addLabeledField(tr, "count", input);
	
		
		input = DocumentHelper.createElement("input");
		input.addAttribute("type", "submit");
		// The submit button goes straight into the form after the table, outside any cell.
		form.add(input);

		Element li = DocumentHelper.createElement("li");
		li.add(form);
		body.add(li);

		li = DocumentHelper.createElement("li");
		li.addAttribute("name", "success");
		li.setText(String.valueOf(res.success));
		body.add(li);

		if (res.success) {			
			li = DocumentHelper.createElement("li");
			li.addAttribute("name", "result");

			// The "string" entry wins over "rowset". A success with neither, such as after conn or
			// close, is labelled string with no text.
			if (res.getEntry("string") != null) {
				li.addAttribute("dataType", "string");
				li.setText(res.getValue("string"));
			} else if (res.getEntry("rowset") != null) {
				li.addAttribute("dataType", "rowset");

				Document root = DocumentHelper.parseText(res.getEntry("rowset")
						.data.toString());

				// The rowset XML must hold resultset/fields, with one child per column carrying a
				// name attribute, and resultset/rows, with one child per row whose elements hold
				// the cell text in column order.
				Element el1 = (Element) root.selectSingleNode("/resultset/fields");
				Element el2 = (Element) root.selectSingleNode("/resultset/rows");

				Element tb;

				tb = DocumentHelper.createElement("table");
				tb.addAttribute("border", "1");
				li.add(tb);

				Element tr1 = DocumentHelper.createElement("tr");
				tr1.addAttribute("bgcolor", "#c0c0c0");
				tr1.addAttribute("align", "center");
				tb.add(tr1);

				Iterator it = el1.elementIterator();
				while (it.hasNext()) {
					Element e1 = DocumentHelper.createElement("td");
					e1.setText(((Element) it.next()).attributeValue("name"));
					tr1.add(e1);
				}

				Iterator it1 = el2.elementIterator();
				while (it1.hasNext()) {

					Element td1 = DocumentHelper.createElement("tr");

					Iterator it2 = ((Element) it1.next()).elementIterator();
					while (it2.hasNext()) {
						Element td2 = DocumentHelper.createElement("td");
						// Only the cell's text is copied; any attributes on the cell element are
						// dropped.
						td2.setText(((Element) it2.next()).getText());
						td1.add(td2);
					}

					tb.add(td1);
				}
			} else
				li.addAttribute("dataType", "string");

			body.add(li);
		} else {
			li = DocumentHelper.createElement("li");
			li.addAttribute("name", "error");
			li.setText(res.errMsg);
			body.add(li);

			li = DocumentHelper.createElement("li");
			li.addAttribute("name", "cause");
			li.setText(res.causeMsg);
			body.add(li);
		}

		// The content type is set before getWriter so the writer encodes in UTF-8.
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter os = response.getWriter();
		os.print(html.asXML());
		os.close();
	}

	/**
	 * Appends to the row a grey label cell reading "name:", then a second cell holding the field
	 * element.
	 */
	private void addLabeledField(Element tr, String name, Element input) {
		Element td = DocumentHelper.createElement("td");
		td.setText(name + ":");
		td.addAttribute("bgcolor", "#c0c0c0");
		tr.add(td);

		td = DocumentHelper.createElement("td");
		td.add(input);
		tr.add(td);
	}

	/**
	 * Renders a WML 1.1 deck with one card holding the success flag, the result or error message,
	 * and input fields. A do/go action posts every field plus format=wml back to requestUrl, so
	 * the next reply is again WML. Rowsets become a table, as in the HTML page.
	 */
	private void writeWmlPage(HttpServletResponse response, XmlResponse res, String connid, String requestUrl)
			throws Exception {
		Document root = DocumentHelper.createDocument();
		Element wml = DocumentHelper.createElement("wml");
		root.add(wml);

		Element card = DocumentHelper.createElement("card");
		card.addAttribute("title", "HGSQL");
		wml.add(card);
		Element p = null;

		p = DocumentHelper.createElement("p");
		p.setText(String.valueOf(res.success));
		card.add(p);
		
		if (res.success) {
			p = DocumentHelper.createElement("p");

			if (res.getEntry("string") != null) {
				p.setText(res.getValue("string"));
			} else if (res.getEntry("rowset") != null) {
				Document root1 = DocumentHelper.parseText(res.getEntry(
						"rowset").data.toString());

				Element el1 = (Element) root1.selectSingleNode("/resultset/fields");
				Element el2 = (Element) root1.selectSingleNode("/resultset/rows");

				Element tb;

				tb = DocumentHelper.createElement("table");
				// WML tables need a column count; three field elements give columns="3".
				tb.addAttribute("columns", String.valueOf(el1.elements().size()));
				p.add(tb);

				Element tr1 = DocumentHelper.createElement("tr");
				tb.add(tr1);

				Iterator it = el1.elementIterator();
				while (it.hasNext()) {
					Element e1 = DocumentHelper.createElement("td");
					e1.setText(((Element) it.next()).attributeValue("name"));
					tr1.add(e1);
				}

				Iterator it1 = el2.elementIterator();
				while (it1.hasNext()) {

					Element td1 = DocumentHelper.createElement("tr");

					Iterator it2 = ((Element) it1.next()).elementIterator();
					while (it2.hasNext()) {
						Element td2 = DocumentHelper.createElement("td");
						td2.setText(((Element) it2.next()).getText());
						td1.add(td2);
					}

					tb.add(td1);
				}
			}
			// p is added even when neither entry exists, leaving an empty paragraph.
			card.add(p);
		} else {
			p = DocumentHelper.createElement("p");

			// errMsg is null when the exception carried no message; the paragraph is then left
			// empty.
			if (res.errMsg != null)
				p.setText(res.errMsg);
			
			card.add(p);
		}

		
		p = DocumentHelper.createElement("p");
	
		this.addBreakLabel(p,"user");
		Element e = DocumentHelper.createElement("input");
		e.addAttribute("name", "user");
		e.addAttribute("type", "text");
		e.addAttribute("value", "");
		p.add(e);
	
		this.addBreakLabel(p,"pass");
		e = DocumentHelper.createElement("input");
		e.addAttribute("name", "pass");
		e.addAttribute("type", "password");
		e.addAttribute("value", "");
		p.add(e);

		this.addBreakLabel(p,"inst");
		e = DocumentHelper.createElement("input");
		e.addAttribute("name", "inst");
		e.addAttribute("type", "text");
		e.addAttribute("value", "");
		p.add(e);

		this.addBreakLabel(p,"connid");
		e = DocumentHelper.createElement("input");
		e.addAttribute("name", "connid");
		e.addAttribute("type", "text");
		e.addAttribute("value", connid);
		p.add(e);

		this.addBreakLabel(p,"cmd");
		Element cmd = DocumentHelper.createElement("select");
		cmd.addAttribute("name", "cmd");
		Element opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "execute");
		opt.setText("execute");
		cmd.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "query");
		opt.setText("query");
		cmd.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "queryStr");
		opt.setText("queryStr");
		cmd.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "conn");
		opt.setText("conn");
		cmd.add(opt);
		opt = DocumentHelper.createElement("option");
		opt.addAttribute("value", "close");
		opt.setText("close");
		cmd.add(opt);
		p.add(cmd);

		this.addBreakLabel(p,"sql");
		e = DocumentHelper.createElement("input");
		e.addAttribute("name", "sql");
		e.addAttribute("type", "text");
		// The sql field starts empty, unlike the HTML form, which refills the previous SQL.
		e.addAttribute("value", "");
		p.add(e);

		this.addBreakLabel(p,"offset");
		e = DocumentHelper.createElement("input");
		e.addAttribute("name", "offset");
		e.addAttribute("type", "text");
		e.addAttribute("value", "-1");
		p.add(e);
	
		this.addBreakLabel(p,"count");
		e = DocumentHelper.createElement("input");
		e.addAttribute("name", "count");
		e.addAttribute("type", "text");
		e.addAttribute("value", "-1");
		p.add(e);

		e = DocumentHelper.createElement("br");
		p.add(e);

		card.add(p);

		// Each postfield reads its input through a WML variable; format is sent as a literal so
		// replies stay WML.
		Element go = DocumentHelper.createElement("go");
		go.addAttribute("method", "post");
		go.addAttribute("href", requestUrl);
		go.addAttribute("accept-charset", "UTF-8");
		this.addPostField(go, "user");
		this.addPostField(go, "pass");
		this.addPostField(go, "inst");
		this.addPostField(go, "connid");
		this.addPostField(go, "cmd");
		this.addPostField(go, "sql");
		this.addPostField(go, "offset");
		this.addPostField(go, "count");
		e = DocumentHelper.createElement("postfield");
		e.addAttribute("name", "format");
		e.addAttribute("value", "wml");
		go.add(e);
	
		e = DocumentHelper.createElement("do");
		e.addAttribute("label", "提交");
		e.addAttribute("type", "accept");
		e.add(go);

		card.add(e);
		
		// The DOCTYPE is attached after the tree is built; the writer emits it ahead of the wml
		// root.
		DocumentType doctype = new DefaultDocumentType("wml",
				"-//WAPFORUM//DTD WML 1.1//EN",
				"http://www.wapforum.com/DTD/wml_1.1.xml");
		root.setDocType(doctype);
		
		// The OutputStreamWriter encodes in UTF-8 to match the declared charset, and closing the
		// XMLWriter flushes it.
		response.setContentType("text/vnd.wap.wml;charset=UTF-8");
		XMLWriter doc = new XMLWriter(new OutputStreamWriter(response
				.getOutputStream(), "UTF-8"));
		doc.write(root);
		doc.close();
	}

	/**
	 * For "sql" this yields postfield name="sql" value="$(sql)", which the WML browser fills from
	 * the input variable named sql.
	 */
	private void addPostField(Element go, String name) {
		Element e = DocumentHelper.createElement("postfield");
		e.addAttribute("name", name);
		e.addAttribute("value", "$(" + name + ")");
		go.add(e);
	}
	
	/**
	 * Puts a line break and then an italic "text:" label before each WML input.
	 */
	private void addBreakLabel(Element p, String text) {		
		Element e = DocumentHelper.createElement("br");
		p.add(e);
		
		e = DocumentHelper.createElement("i");
		e.setText(text+":");
		p.add(e);		
	}

	/**
	 * Returns a response root with a success attribute and, when set, a connid attribute. A
	 * rowset's top-level children (fields and rows) are moved under the result element unchanged.
	 * Failures give error and cause elements. Output is pretty-printed UTF-8.
	 */
	private void writeXmlPage(HttpServletResponse response, XmlResponse res, String connid)
			throws Exception {
		Document root = DocumentHelper.createDocument();
		Element ele = DocumentHelper.createElement("response");
		root.add(ele);
		ele.addAttribute("success", String.valueOf(res.success));
		if (connid != null)
			ele.addAttribute("connid", String.valueOf(connid));

		if (res.success) {
			Element p = DocumentHelper.createElement("result");

			if (res.getEntry("string") != null) {
				p.addAttribute("dataType", "string");
				p.setText(res.getValue("string"));
			} else if (res.getEntry("rowset") != null) {
				p.addAttribute("dataType", "rowset");

				Document root1 = DocumentHelper.parseText(res.getEntry(
						"rowset").data.toString());

				Element e1;
				Iterator it = root1.getRootElement().elementIterator();
				while (it.hasNext()) {
					e1 = ((Element) it.next());
					// dom4j's add rejects an element that still has a parent, so each child is
					// detached before it is moved under result.
					e1.setParent(null);
					p.add(e1);
				}
			} else
				p.addAttribute("dataType", "string");

			ele.add(p);
		} else {
			Element p;

			p = DocumentHelper.createElement("error");
			p.setText(res.errMsg);
			ele.add(p);

			p = DocumentHelper.createElement("cause");
			p.setText(res.causeMsg);
			ele.add(p);
		}

		response.setContentType("text/xml;charset=UTF-8");
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		XMLWriter doc = new XMLWriter(response.getOutputStream(), format);
		doc.write(root);
		doc.close();
	}

	/**
	 * Builds JavaScript object-literal text by hand, with unquoted keys and string values quoted
	 * by toJsonString. Success looks like
	 * {success:true,connid:ID,result:{dataType:"string",value:"..."}}. For a rowset, value holds
	 * fields as {name,type} objects and rows as arrays of strings. Failure gives error and cause
	 * keys.
	 */
	private void writeJsonPage(HttpServletResponse response, XmlResponse res, String connid)
			throws Exception {
		StringBuffer callJson = new StringBuffer();
		callJson.append("{success:").append(res.success);
		if (connid != null)
			callJson.append(",").append("connid:").append(connid);

		if (res.success) {
			callJson.append(",").append("result:{");

			if (res.getEntry("string") != null) {
				callJson.append("dataType:\"string\"");
				callJson.append(",value:").append(
						toJsonString(res.getValue("string"))).append("}}");
			} else if (res.getEntry("rowset") != null) {
				callJson.append("dataType:\"rowset\",value:{fields:[");

				Document root = DocumentHelper.parseText(res.getEntry("rowset")
						.data.toString());

				Element el1 = (Element) root.selectSingleNode("/resultset/fields");
				Element el2 = (Element) root.selectSingleNode("/resultset/rows");

				Element e1;
				// ff, fr and fc flag the first field, row and cell so that commas go only between
				// items. Two rows of two cells give rows:[["a","b"],["c","d"]].
				boolean ff = true;
				Iterator it = el1.elementIterator();
				while (it.hasNext()) {
					e1 = ((Element) it.next());

					if (ff == false)
						callJson.append(",");
					ff = false;

					callJson.append("{");
					callJson.append("name:").append(
							toJsonString(e1.attributeValue("name")));
					callJson.append(",");
					callJson.append("type:").append(
							toJsonString(e1.attributeValue("type")));
					callJson.append("}");
				}
				callJson.append("],rows:[");

				Element e2;
				Element e3;
				boolean fr = true;
				boolean fc = true;
				Iterator it1 = el2.elementIterator();
				while (it1.hasNext()) {
					e2 = ((Element) it1.next());

					if (fr == false)
						callJson.append(",");

					fr = false;
					// fc resets for each row, so each row's first cell gets no leading comma.
					fc = true;

					callJson.append("[");

					Iterator it2 = e2.elementIterator();
					while (it2.hasNext()) {
						if (fc == false)
							callJson.append(",");

						fc = false;

						e3 = ((Element) it2.next());
						callJson.append(toJsonString(e3.getText()));
					}

					callJson.append("]");
				}

				// Closes the rows array, the value object, the result object and the outer object,
				// in that order.
				callJson.append("]}}}");
			} else {
				// no value: close the result and the outer object
				callJson.append("dataType:\"string\"}}");
			}
		} else {
			// No result object was opened on failure, so only the outer object is closed.
			callJson.append(",error:").append(toJsonString(res.errMsg));
			callJson.append(",cause:").append(toJsonString(res.causeMsg))
					.append("}");
		}

		response.setContentType("text/html;charset=UTF-8");
		PrintWriter os = response.getWriter();
		os.print(callJson.toString());
		os.close();
	}

	/**
	 * Wraps the text in double quotes and escapes backslash, quote, newline, carriage return and
	 * tab; every other character is copied unchanged. For example, x followed by a quote and a
	 * line break becomes "x\"\n", with the quote and the line break each written as two
	 * characters.
	 */
	private static String toJsonString(String str) {
		StringBuffer sb = new StringBuffer("\"");

		char ch;
		for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			if (ch == '\\')
				sb.append("\\\\");
			else if (ch == '"')
				sb.append("\\\"");
			else if (ch == '\n')
				sb.append("\\n");
			else if (ch == '\r')
				sb.append("\\r");
			else if (ch == '\t')
				sb.append("\\t");
			else
				sb.append(ch);
		}

		sb.append("\"");

		return sb.toString();
	}
}
