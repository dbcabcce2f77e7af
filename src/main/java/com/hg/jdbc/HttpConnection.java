/*
 * Implements the database connection over HTTP by turning each operation into a GET request to a
 * base address built from host and port, then reading back an XML reply. The constructor derives
 * both the jdbc-style url and the HTTP base address, then logs in; login stores the server's
 * connection id and starts a ten-minute keep-alive timer. request adds the command, the connection
 * id and URL-encoded parameters, and parseResponse turns the XML into an XmlResponse, decoding row
 * sets in full. Query and execute results are wrapped in HgPagedResultSet, and close stops the
 * timer before telling the server.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.QueryResult;
import com.hg.util.SqlWrapperException;
import com.hg.util.ValueConverter;
import com.hg.util.XmlResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 使用HTTP通信的数据库连接
 * 
 * 
 *
 */
public class HttpConnection extends SocketConnection {						
	/**
	 * Base HTTP address that every request is built on; set once in the constructor.
	 */
	private String url2 = "";	
	
	public HttpConnection(String host, int port, String instance, String user, String password) throws SQLException {
		super();
		this.host = host;
		this.port = port;
		this.instance = instance;
		this.user = user;
		this.password = password;
		
		url = new StringBuffer().append("jdbc:hg:http:@").append(host).append(":").append(port).toString();
		
		if (host.indexOf("/") > 0) {
			url2 = new StringBuffer().append("http://").append(host.substring(0, host.indexOf("/"))).append(":").append(this.port).append(host.substring(host.indexOf("/"))).toString();
		} else {
			url2 = new StringBuffer().append("http://").append(host).append(":").append(this.port).toString();
		}
		
		// The fields above must already be set, since connect2 sends instance, user and password
		// and request needs url2.
		connect2(); 
	}
	
	/**
	 * Logs in with the conn command. Any previous timer is cancelled before a new one is
	 * scheduled, so a reconnect from keepAlive2 does not leave two timers running; the first
	 * keep-alive fires at once, then every 600000 ms (ten minutes).
	 */
	private void connect2() throws SQLException {
		HashMap<String, String> map = new HashMap<String,String>();
		map.put("inst", instance);
		map.put("user", user);
		map.put("pass", password);
		
		XmlResponse res = request("conn", map);
		
		if (timer != null) timer.cancel();		
    	
		timer = new java.util.Timer();
    	timer.schedule(new TimerTask(){public void run(){keepAlive2();}}, 0, 600000);    		
    		
    	connId = res.getString("connid");
	}	 
	
	/**
	 * Sends an execute command; parseResponse has already decoded the reply's type code and value.
	 */
	public QueryResult execute(String sql) throws SQLException {  
		HashMap<String, String> map = new HashMap<String,String>();		
		map.put("sql", sql);		
    			
		XmlResponse res = request("execute", map);
				 
		QueryResult qr = res.getQueryResult("result");
		
		// 结果类型9001表示返回结果集
		if (qr.type == 9001) {
			// The RowSet already holds every row, so it is wrapped directly rather than fetched
			// later by a result id.
			return new QueryResult("result", 9001, new HgPagedResultSet(this, (RowSet)(qr.value) ));
		} else {
			// the servlet's string result of execute is the update count (-5)
			return new QueryResult("result", -5, qr.value);
		}
    }
    
    /**
     * Run by the timer; a reply whose ok value is false triggers a fresh login. Exceptions are
     * swallowed because one escaping run() would end the Timer thread and stop later keep-alives.
     */
    final void keepAlive2() { 
		try {
			XmlResponse res = request("hello", null);		
						
			if (res.getString("ok").equals("false")) connect2();
		} catch(Exception e) {}
    }
	    
	/**
	 * Unlike execute, the result element is always read as a row set.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {	      
		HashMap<String, String> map = new HashMap<String,String>();		
		map.put("sql", sql);		
    			
		XmlResponse res = request("query", map);
		
		return new HgPagedResultSet(this, res.getRowSet("result"));
	}
	
	/**
	 * All rows arrive in the response and no result id is kept, so nothing is sent to the server
	 * and an empty string is returned.
	 */
	public String closeResult(String resid) throws SQLException { 
		return "";		
   }
	
	/// 向服务器发送HTTP请求
	private XmlResponse request(String cmd, HashMap<String,String>params) throws SqlWrapperException {
		StringBuffer sb = new StringBuffer(url2);
    	sb.append("?format=xml").append("&cmd=").append(cmd);
			    	
    	// connId is null before login and after close, so those requests go without it.
    	if (connId != null) sb.append("&connid=").append(connId);
    	    	    	
    	try {
    		if(params != null) {
    			 Set<String> keys = params.keySet();
			     
			     for (String key : keys){
			    	// Only values are encoded, as UTF-8 (a space becomes "+"); keys are fixed
			    	// names. HashMap gives no fixed parameter order.
			    	sb.append("&").append(key).append("=").append(urlEncode((String)params.get(key)));			    	
			     }
    		}    		
    		
    		URL url = new URL(sb.toString());    		
    		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
    			    		
    		// The whole reply is read and parsed before disconnecting.
    		XmlResponse res = parseResponse(httpConn.getInputStream());
        	httpConn.disconnect();
        	
        	if(!res.success) throw new SqlWrapperException(res.errMsg, res.causeMsg);
        	
        	return res;
    	} catch(Exception e) {    		
    		// Every exception in the try, including the one thrown for a reply with success false,
    		// leaves here as a new SqlWrapperException.
    		throw new SqlWrapperException(e.getMessage(), HgException.getStackTraceMsg(e));
    	}    	
	}
	
	/// 分析HTTP返回的XML结果
	private XmlResponse parseResponse(InputStream in) throws Exception {    	    	
        // Turning off external general and parameter entities keeps the parser from loading
        // outside resources named in the reply.
        SAXReader saxReader = new SAXReader();
        // 不解析外部实体
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                
        Document doc = saxReader.read(in);       
        
        XmlResponse resp = new XmlResponse();
             
        Element root = doc.getRootElement();
        // A missing success attribute parses as false, which sends control to the error branch.
        resp.success = Boolean.valueOf(root.attributeValue("success"));
        
        if(root.attribute("connid") != null) resp.put("connid", root.attributeValue("connid"));
        
        if(resp.success) {
        	Element eRes = root.element("result");
        	
        	// Only dataType rowset is decoded into rows; any other result is kept as its text.
        	if (eRes.attributeValue("dataType").equals("rowset")) {
        		ArrayList<Field> fields = new ArrayList<Field>();
        		
        		Element eFields = eRes.element("fields");        		
        		String val;
        		Iterator<?> it1 = eFields.elementIterator("field");
        		
        		while (it1.hasNext()) {
        			Element eField = (Element) it1.next();
        			Field f = new Field();
        			f.name = eField.attributeValue("name");
        			
        			val = eField.attributeValue("type");
        			
        			// Type names map to BIGINT and DOUBLE; every other name, for example INT or
        			// DATE, becomes VARCHAR.
        			if (val.equals("BIGINT")) {
        				f.type  = java.sql.Types.BIGINT;
        			} else if (val.equals("DOUBLE")) {        				
        				f.type  = java.sql.Types.DOUBLE;
        			} else f.type  = java.sql.Types.VARCHAR;
        			
        			fields.add(f);
        		}
        		
        		RowSet rows = new RowSet(fields);
        		
        		Element eRows = eRes.element("rows");
        		Row row;
        		int col;
        		Object value;
        		Field f;
        		
        		Iterator<?> it2 = eRows.elementIterator("row");
        		while (it2.hasNext()) {
        			Element eRow = (Element) it2.next();
        			row 		 = rows.add();        			
        			col 		 = 0;        		
        			
        			Iterator<?> it3 = eRow.elementIterator();        			
        			while (it3.hasNext()) {
        				Element eCol = (Element) it3.next();
        				// Columns match fields by position: the n-th child of a row uses the n-th
        				// field's type, and because col is incremented here, set receives col-1.
        				f = fields.get(col ++);        				
        				
        				value = ValueConverter.convert(eCol.getText(), f.type);
						row.set(col-1, value);
        			}
        		}
        		
        		resp.put("result", rows);
        	} else {
        		resp.put("result", eRes.getText());
        	}        	
        } else {
        	// A failed reply is expected to carry both error and cause elements.
        	resp.errMsg  = root.element("error").getText();
        	resp.causeMsg  = root.element("cause").getText();
        }
        
        return resp;
	}	
	
    private static String urlEncode(String s) throws Exception {
    	return URLEncoder.encode(s, "UTF-8");    	
    }
   
	/**
	 * The timer is cancelled first so a keep-alive cannot log in again during or after closing.
	 * Clearing connId on success stops later requests from sending the old id.
	 */
	public void close() throws SQLException {	
		if (closed) return;
		
		if (timer != null) timer.cancel();
		timer = null;		
		
		XmlResponse res = request("close", null);		
		
		if(res.success) {
			closed = true;
			connId = null;
			return;
		} else {
			throw new SqlWrapperException(res.errMsg, res.causeMsg);
		}		
	}
}
