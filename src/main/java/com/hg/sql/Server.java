/*
 * Runs a TCP or SSL listener that accepts client sockets on a background thread and hands each one
 * to a thread pool as a ClientHandler. A handler reads one XML request, answers it and closes the
 * socket, so each request uses its own socket. Database sessions live in the shared connMgr, keyed
 * by connection id. conn opens and registers a session, close_conn removes one, and any other
 * command is forwarded to the registered SqlConnection's handleRequest. Sessions are only
 * reachable from the IP address that opened them, and running turns true only once the accept
 * thread starts.
 */
package com.hg.sql;

import com.hg.util.AliasKeyManager;
import com.hg.util.ConnectionManager;
import com.hg.util.DataIO;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.KeyStoreConfig;
import com.hg.util.Log;
import com.hg.util.ExpiringValue;
import com.hg.util.Request;
import com.hg.util.SysMgr;
import com.hg.util.ThreadPool;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

public class Server implements Runnable{
  
  /**
   * Processes one socket per execution on a pool thread; subclasses can override readRequest,
   * writeResponse or execute.
   */
  public class ClientHandler implements ThreadPool.Task2{
    protected Server server;
    protected Socket socket;

    public ClientHandler(Server server,Socket socket) {
      this.server = server;
      this.socket = socket;
    }

    protected Request readRequest() throws Exception{
      DataInputStream diStream = new DataInputStream(socket.getInputStream());
      String requestXml = DataIO.read(diStream);
      return new Request(requestXml);
    }

    protected void writeResponse(XmlResponse response) throws Exception{
      DataOutputStream doStream = new DataOutputStream(socket.getOutputStream());
      DataIO.write(response.toXml(),doStream);
      doStream.flush();
    }

    /**
     * Any exception escaping the branches becomes a failed response, with its message in errMsg
     * and its stack trace in causeMsg. The socket is closed even if writing the response throws.
     */
    public void execute() throws Exception{
      XmlResponse response = new XmlResponse();
      try {

        Request request = readRequest();

        if(request.cmd.equals("hello")){

          response.success = true;
          // 检测链接是否有效
          response.set("ok",String.valueOf(server.connMgr.get(request.connName) != null));

        }
        else if(request.cmd.equals("conn")){

          String dbName = request.getStringValue("inst");
          String userName = request.getStringValue("user");
          String password = request.getStringValue("pass");

          try
          {
            // 开始连接
            Log.info("尝试连接数据库,IP("+socket.getInetAddress().getHostAddress()+") 用户("+userName+") 数据库("+dbName+")");
            SqlConnection sqlConn = server.dbManager.connect(dbName,userName,password);
            // The client's IP is stored so that later requests for this connection id are accepted
            // only from the same address.
            sqlConn.host = socket.getInetAddress().getHostAddress();
            // release closes the wrapped SqlConnection; when it is called is decided by connMgr.
            server.connMgr.register(sqlConn.connId, new ExpiringValue(sqlConn){
              public void release() throws Exception {
                ((SqlConnection)value).close();
              }
            });

            response.set("connid",sqlConn.connId);
            response.success = true;
            Log.info("连接成功,连接ID:"+sqlConn.connId);
          }
          catch (Exception ex)
          {
            response.success = false;
            // In this branch errMsg gets the full stack trace, while the outer catch puts only the
            // message there.
            response.errMsg = HgException.getStackTraceMsg(ex);
            Log.info("连接失败:"+response.errMsg);
          }
        }
        else if(request.cmd.equals("close_conn")){
          String connId = request.connName;
          try
          {
            // 开始断开
            Log.info("尝试断开连接,连接ID:"+connId);
            SqlConnection sqlConn = (SqlConnection)server.connMgr.get(connId);
            // An unknown id is not an error: it falls through to remove and reports success. Only
            // a known id coming from another host is refused.
            if(sqlConn != null && !sqlConn.host.equals(socket.getInetAddress().getHostAddress()))
            {
              response.success = false;
              response.errMsg = "无效连接";
            }
            else
            {
              server.connMgr.remove(connId);

              response.success = true;
              Log.info("断开连接");
            }
          }
          catch (Exception ex)
          {
            response.success = false;
            response.errMsg = HgException.getStackTraceMsg(ex);
            Log.info("断开连接失败:"+response.errMsg);
          }
        }
        else
        {
          String connId = request.connName;
          SqlConnection sqlConn = (SqlConnection)server.connMgr.get(connId);

          // A missing id and a request from another IP get the same reply.
          if(sqlConn == null || !sqlConn.host.equals(socket.getInetAddress().getHostAddress()))
          {
            response.success = false;
            response.errMsg = "无效连接";
          }
          else
          {
            // 提交给指定的连接处理
            response = sqlConn.handleRequest(request);
          }
        }
      } catch (Exception ex) {
        response.success = false;
        response.errMsg = ex.getMessage();
        response.causeMsg = HgException.getStackTraceMsg(ex);
      }
      try {
        writeResponse(response);
      } finally {
        socket.close();
      }
    }

  }

  protected DatabaseManager dbManager;

  public ConnectionManager connMgr;
  // 服务口
  protected int port = 1977;
  public ServerSocket serverSocket;
  private Thread thread;
  private boolean running = false;
  private boolean secure;

  public int getPort()
  {
    return port;
  }

  public boolean isStart()
  {
    return running;
  }

  /**
   * The socket is bound here on the caller's thread, so bind failures surface as HgException;
   * accepting happens in run on the new thread. Calling start while already running throws.
   */
  public void start(int port) throws HgException
  {
    if(!running)
    {
      this.port = port;
      try
      {
        if(secure){
          serverSocket = createSslSocket();
        }else{
          serverSocket = new ServerSocket(port);
        }
        thread = new Thread(this);
        thread.start();
      }
      catch (Exception e)
      {
        throw new HgException(e);
      }

      Log.info((secure ? "安全" : "")+"服务开始,端口"+this.port);
    }
    else
    {
      throw new HgException("服务器已经启动");
    }
  }
  
  
  /**
   * With no key store URL, both manager arrays stay null and SSLContext.init falls back to the
   * default managers. Otherwise the JKS store is loaded with one password, used both for the store
   * and for its keys, and the same store also serves as the trust store. setNeedClientAuth(true)
   * makes each client present a certificate that the trust managers accept.
   */
  private ServerSocket createSslSocket() throws Exception{
	  KeyManager[] keyManagers = null;
      TrustManager[] trustManagers = null;
      if(KeyStoreConfig.keyStoreUrl.length() > 0){
    	  KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    	  FileUtils store = new FileUtils(KeyStoreConfig.keyStoreUrl);

    	  KeyStore keyStore = KeyStore.getInstance("jks");
    	  InputStream is = store.openStream();
    	  keyStore.load(is, KeyStoreConfig.keyStorePassword.toCharArray());
	      is.close();

	      keyManagerFactory.init(keyStore, KeyStoreConfig.keyStorePassword.toCharArray());
	      keyManagers = keyManagerFactory.getKeyManagers();
	      
	      // When an alias is configured, each X509 key manager is wrapped in AliasKeyManager with
	      // that alias.
	      if(KeyStoreConfig.keyStoreAlias.length() > 0){
		      // 修改默认的密钥管理器 
				for(int i=0;i<keyManagers.length;i++){
					// 如果是X509密钥管理器的实例 
					if(keyManagers[i] instanceof X509KeyManager){
						keyManagers[i] = new AliasKeyManager((X509KeyManager)keyManagers[i], KeyStoreConfig.keyStoreAlias); 
					}
				}
	      }
	      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	      trustManagerFactory.init(keyStore);
	      trustManagers = trustManagerFactory.getTrustManagers();
      }
      
      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(keyManagers, trustManagers, null);
      
      SSLServerSocketFactory serverSocketFactory = sslContext.getServerSocketFactory();
      SSLServerSocket serverSocket = (SSLServerSocket) serverSocketFactory.createServerSocket(port);
      serverSocket.setNeedClientAuth(true);
      return serverSocket;
  }

  public void start() throws HgException
  {
    start(port);
  }

  public void stop() throws HgException
  {
    // Clearing running and closing the socket makes the blocked accept throw, and run then sees
    // the closed socket and returns.
    if(running)
    {
      try
      {
        running = false;
        serverSocket.close();
        Log.info("服务关闭");
      }
      catch (IOException e)
      {
        throw new HgException(e);
      }
    }
    else
    {
      throw new HgException("服务器未启动");
    }
  }

  protected Server() throws HgException
  {
    // SysMgr.init runs first and connMgr is created before init(), so an overriding init can use
    // connMgr.
    SysMgr.init();
    connMgr = new ConnectionManager();
    init();
  }

  public void setSecurity(boolean value) throws HgException
  {
    secure = value;
    // While running, the listener is rebuilt on the same port so the new mode takes effect;
    // otherwise the setting applies at the next start.
    if(running)
    {
      stop();
      start();
    }
  }

  public void init() throws HgException{
  }


  /**
   * run calls this for each accepted socket; override it to supply a ClientHandler subclass.
   */
  protected ClientHandler createHandler(Socket socket){
      return new ClientHandler(this,socket);
  }

  public void run(){
    running = true;
    while(running){
      try{
        Socket socket = serverSocket.accept();
        ThreadPool.getInstance().execute(createHandler(socket));
      }catch(Exception ex){
        // Errors on an open socket are logged and accepting continues.
        if(!serverSocket.isClosed()){
          Log.error(HgException.getStackTraceMsg(ex));
        }else{
          return;
        }
      }
    }
  }

  public String conn(String dbName,String newId,String seqId){
    return "";
  }

  public void closeConn(String connId){
  }
  
}
