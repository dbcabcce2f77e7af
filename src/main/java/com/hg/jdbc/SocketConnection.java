/*
 * Implements the database connection over a TCP socket, optionally SSL. Each request opens a new
 * socket, writes one text request through DataIO, reads one reply and closes. Login through the
 * conn command stores the server's connection id, which every later request carries, and starts a
 * keep-alive timer that logs in again when a hello reply has ok false. Query results stay on the
 * server: toResultSet builds an HgPagedResultSet from the result id, column list and row count,
 * and fetchRows and closeResult work on that id. HttpConnection reuses these fields and the
 * statement and metadata factories.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.AliasKeyManager;
import com.hg.util.DataIO;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.KeyStoreConfig;
import com.hg.util.QueryResult;
import com.hg.util.Request;
import com.hg.util.SqlWrapperException;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TimerTask;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * 使用Socket通信的数据库连接
 * 
 *
 */
public class SocketConnection extends BaseConnection {	
	protected String host;
	protected int port;	
	/**
	 * Id returned by the conn command; sent as connName on each later request.
	 */
	protected String connId;	
	/**
	 * When true, send opens its socket through openSocket instead of a plain Socket.
	 */
	private	boolean ssl = false;  	
	/**
	 * Key alias chosen from the keystore when non-empty; also appended to the url when ssl is on.
	 */
	private String alias    = ""; 	
	/**
	 * Keep-alive timer; replaced on each login and cancelled by close.
	 */
	protected java.util.Timer timer;
	protected String instance;
	protected String password;
			
	/**
	 * Leaves every field at its default and does not connect; a subclass must set host, port and
	 * credentials itself.
	 */
	public SocketConnection() throws SQLException {
		
		
	}
	
	/**
	 * 连接数据库服务器
	 * 例如 SocketConnection cn = new SocketConnection("127.0.0.1", 11011, "my", "root", "123456");
	 * @param host 服务器地址，'127.0.0.1'
	 * @param port 端口，11011
	 * @param instance 实例名称, 'my'
	 * @param user 用户名
	 * @param password 密码
	 * @param ssl 是否使用SSL
     * @param alias 别名	 
     * @throws SQLException 连接服务器错误
	 */
	public SocketConnection(String host, int port, String instance, String user, String password, boolean ssl, String alias) throws SQLException {
		this.host = host;
		this.port = port;
		this.instance = instance;
		this.user = user;
		this.password = password;
		
		url = new StringBuffer().append("jdbc:hg:net").append(ssl?"s":"").append(":@").append(host).append(":").append(port).append(":").append(instance).append(ssl ? (":" + alias): "").toString();
		// ssl and alias must be set before connect, since send reads ssl and openSocket reads
		// alias.
		this.ssl = ssl;
		this.alias = alias;
				
		connect(); 
	}
	
	/**
	 * The login request carries no connName. Any existing timer is cancelled before the new one
	 * starts, which fires at once and then every 600000 ms.
	 */
	private void connect() throws SQLException { 		
		
		Request req = new Request(); 
		req.cmd = "conn";
		req.addParam("inst", instance);
		req.addParam("user", user);
		req.addParam("pass", password); 		
				
		XmlResponse res = send(req);
		
		if (timer != null) timer.cancel();		
    	
		timer = new java.util.Timer();
    	timer.schedule(new TimerTask(){public void run(){keepAlive();}}, 0, 600000);    		
    		
    	connId = res.getString("connid");
	}
	
	/**
	 * Uses the text of execute's value: "3" gives 3, and any text that does not parse as an int
	 * gives 0.
	 */
	public int executeUpdate(String sql) throws SQLException {   		 
	   String s = execute(sql).value.toString();
	   
	   try {
		   return Integer.parseInt(s);
	   } catch(Exception e) {   
		 	return 0;
	   }
	}  
    
	/**
	 * A res_type of 9001 marks a result set, built from the reply's fields, count and resid; any
	 * other type returns the res string with the type passed through unchanged.
	 */
	public QueryResult execute(String sql) throws SQLException {
    	Request req = new Request();
		req.connName = connId;
		req.cmd = "execute";
		req.addParam("sql", sql);				
		
		XmlResponse res = send(req);	
		
		// 结果类型9001表示返回结果集
		if(res.getInt("res_type") == 9001) {
			try {
				return new QueryResult("res", res.getInt("res_type"), toResultSet(res));
			} catch(HgException e) {
				throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
			}					
		}  else {
			return new QueryResult("res", res.getInt("res_type"), res.getString("res"));
		}
    }
    
    /**
     * Called by the timer. A false ok triggers a fresh login; exceptions are dropped so the Timer
     * thread keeps running.
     */
    final void keepAlive() { 		
    	Request req = new Request();
		req.connName = connId;
		req.cmd = "hello";
    			
		try {
			XmlResponse res = send(req);			
						
			if(res.getString("ok").equals("false")) connect();
		} catch(Exception e) {}
    }    
	    
	 
	/**
	 * Always expects a result-set reply; an HgException from toResultSet is rethrown as
	 * SqlWrapperException.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {	              
    			
		Request req = new Request();
		req.connName = connId;
		req.cmd = "query";
		req.addParam("sql", sql);				
		
		XmlResponse res = send(req);	
		
		try {
			return toResultSet(res);
		} catch(HgException e) {
			throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
		}			
	}
	 
	/**
	 * Reads the fields row set (fname and ftype per column) and the count text, but no rows; the
	 * result set keeps the server's resid instead. A count that is not numeric throws
	 * NumberFormatException.
	 */
	private HgPagedResultSet toResultSet(XmlResponse res) throws HgException{		
		ArrayList<Field> list = new ArrayList<Field>();		
		
		RowSet rows                  = res.getRowSet("fields");
		for(int i=0; i<rows.size(); i++)	
			list.add(new Field(rows.get(i).getString("fname"), rows.get(i).getInt("ftype")));

		int count 			= Integer.parseInt(res.getString("count"));

		return new HgPagedResultSet(this, res.getString("resid"), list, count);				
	}
	
	/**
	 * Asks for count rows of result resid starting at offset, for example offset 100 and count 50
	 * for the 50 rows after the first hundred; the rows come back under rowset.
	 */
	public RowSet fetchRows(String resid, int offset, int count) throws SQLException {
		Request req = new Request();
		req.connName = connId;
		req.cmd = "fetch_rows";
		req.addParam("resid", resid);				
		req.addParam("offset", String.valueOf(offset));
		req.addParam("count", String.valueOf(count)); 
		
		return send(req).getRowSet("rowset"); 
   }
   
   /**
    * Releases the server-side result resid and returns the server's res text.
    */
   public String closeResult(String resid) throws SQLException { 
		Request req = new Request();
		req.connName = connId;
		req.cmd = "close_res";
		req.addParam("resid", resid);			
		
		return send(req).getString("res");		
   }
	
	/**
     * 向服务器发送请求
     */
    private XmlResponse send(Request req) throws SQLException {
    	    	    
    	// A new socket is opened and closed for each request, so only the connection id ties
    	// requests together.
    	try {
	    	DataOutputStream out;
	    	DataInputStream  in;
	    	
	    	Socket sck     = null;
	    	
	    	if (ssl) {
	    		sck = openSocket();	    		  
	    	} else {
	    		sck = new Socket(host, port);
	    	}
	    	
	    	out = new DataOutputStream(sck.getOutputStream());
	    	in  = new DataInputStream(sck.getInputStream());	            
	      
	    	try {	    		
	    		DataIO.write(req.toText(), out);
	    	} catch(HgException e) {
	    		throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
	    	}
	    	
	    	// Flushing makes sure the whole request has been sent before the read below waits for
	    	// the reply.
	    	out.flush(); 
	    	
    		String s = DataIO.read(in);
        	sck.close();        	
        	
        	try {
        		XmlResponse rs = new XmlResponse(s);
        		
        		// A reply with success false becomes a SqlWrapperException built from its errMsg
        		// and causeMsg.
        		if(!rs.success)  throw new SqlWrapperException(rs.errMsg, rs.causeMsg);  
        		
        		return rs;
        	} catch(HgException e) {
        		throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
        	}
    	} catch(IOException e) {			
			// Socket errors get a prefix meaning "request failed" ahead of the exception text.
			throw new SqlWrapperException("请求失败:" + e.getMessage(), HgException.getStackTraceMsg(e));			
		}
    }      
	
	private Socket openSocket() throws SQLException {
    	try {
    		KeyManager[] km            = null;
        	TrustManager[] tm = null;
        	
        	// With no keystore path configured, km and tm stay null and SSLContext.init falls back
        	// to the default key and trust managers.
        	if (KeyStoreConfig.path.length() > 0) {    		
        		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	            FileUtils fu = new FileUtils(KeyStoreConfig.path);
	            // One JKS file, opened with one password, supplies both the client key and the
	            // trusted certificates.
	            KeyStore ks = KeyStore.getInstance("jks");      	                               
	                       
	            InputStream in  = fu.openStream(); 
	            ks.load(in, KeyStoreConfig.password.toCharArray());
	            in.close();
	            kmf.init(ks, KeyStoreConfig.password.toCharArray());
	            km = kmf.getKeyManagers();	 
	                    
	            // A non-empty alias wraps each X509KeyManager in AliasKeyManager; other managers
	            // are left as they are.
	            if (alias.length() > 0) {
	            	for (int i=0; i<km.length; i++) {                
		            	if (km[i] instanceof X509KeyManager) km[i] = new AliasKeyManager((X509KeyManager)km[i], alias);
		            }	            	
	            } 	            
	            
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            tmf.init(ks);
	            tm = tmf.getTrustManagers();	           
        	}    	            
            
            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(km, tm, null);
            
            return ctx.getSocketFactory().createSocket(host, port);  
    	} catch(Exception e) {    		
    		// Any failure, from loading the keystore to connecting, surfaces as a SQLException
    		// carrying only the message.
    		throw new SQLException(e.getMessage());    		
    	}
	}
	
	/**
	 * The timer is stopped before close_conn so a keep-alive cannot log in again.
	 */
	public void close() throws SQLException { 	
		if (closed) return;
		if (timer != null) timer.cancel();
		timer = null;
		
		Request req = new Request();
		req.connName = connId;
		req.cmd = "close_conn";
		
		XmlResponse res = send(req);		
		
		if(res.success) {
			closed = true;
			return;
		} else {
			throw new SqlWrapperException(res.errMsg, res.causeMsg);
		}		
	}

	/**
	 * The result-set type, concurrency and holdability arguments in these overloads are not used;
	 * each returns an HgQueryStatement on this connection.
	 */
	public Statement createStatement() throws SQLException {	
		return new HgQueryStatement(this);
	}

	public DatabaseMetaData getMetaData() throws SQLException {		
		return new HgNetMetaData(this);
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException {		
		return new HgQueryStatement(this);
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {		
		return new HgQueryStatement(this);
	}

	/**
	 * Every prepareStatement overload ignores its extra arguments and returns an
	 * HgPreparedStatement for the given sql.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return new HgPreparedStatement(this, sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {		
		return new HgPreparedStatement(this, sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return new HgPreparedStatement(this, sql);
	}

	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		return new HgPreparedStatement(this, sql);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		return new HgPreparedStatement(this, sql);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		return new HgPreparedStatement(this, sql);
	}


	
}
