/*
 * Socket server that answers one request per socket connection: it reads a request string,
 * dispatches it, writes an XML response and closes the socket. The port is 2007 unless a "port"
 * argument is given. "hello" checks whether a connection id is held, and "conn" opens a database
 * connection wrapped in InputNode and stores it in connMgr. "close_conn" removes a connection, and
 * any other command goes to that connection's InputNode.handle. Database connections therefore
 * outlive the socket and are addressed by id across requests.
 */
package com.hg.jdbc;

import com.hg.sql.Server;
import com.hg.util.DataIO;
import com.hg.util.DbConnector;
import com.hg.util.ExpiringValue;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.Request;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({ "unchecked", "deprecation" })
public class JdbcServer extends Server {

	public JdbcServer() throws HgException {
		super();
	}

	@Override
	public void init() throws HgException {
		// main calls init before reading arguments, so this default applies unless "port"
		// overrides it.
		this.port = 2007;
	}

	@Override
	protected Server.ClientHandler createHandler(Socket sock) {
		return new ClientHandler(this, sock);
	}

	@Override
	protected void finalize() {
		// Hands the connections still held to connMgr.closeAll when the server object is
		// finalized.
		this.connMgr.closeAll();
	}

	public static void main(String[] args) {
		try {
			JdbcServer server = new JdbcServer();
			server.init();
			Map params = StringUtil.parseArgs(args);
			Set pset = params.keySet();
			int port = server.getPort();
			Iterator iter = pset.iterator();
			while(iter.hasNext()){
				String key = (String)iter.next();
				if(key.equals("port")){
					// The current port is passed as the fallback for a value that does not
					// convert.
					port = ValueConverter.toInt(params.get(key), port);
				}
			}
			server.start(port);
		} catch (HgException e) {
			Log.error(e.getStackTraceMsg());
		}
	}

	class ClientHandler extends Server.ClientHandler {
		
		public ClientHandler(Server server, Socket sock) {
			super(server, sock);
		}

		@Override
		protected Request readRequest() throws Exception {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// Requests and responses are both framed by DataIO, so the two sides use the same
			// format.
			String reqstr = DataIO.read(in);
			Request req = new Request(reqstr);
			return req;
		}

		@Override
		protected void writeResponse(XmlResponse resp) throws Exception {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataIO.write(resp.toXml(), out);
			out.flush();
		}

		@Override
		public void execute() throws Exception {
			Request req = readRequest();
			XmlResponse resp = new XmlResponse();
			if (req.cmd.equals("hello")) {
				resp.success = true;
				// hello itself always succeeds; the "ok" value tells whether the id is held.
				boolean connOK = server.connMgr.get(req.connName) != null;
				resp.set("ok", String.valueOf(connOK));
			} else if (req.cmd.equals("conn")) {
				String driverClass = req.getStringValue("driver");
				String url = req.getStringValue("url");
				String user = req.getStringValue("user");
				String pass = req.getStringValue("pass");
				try {
					Log.info(new StringBuffer("尝试连接数据库,IP(").append(socket.getInetAddress().getHostAddress()).append(") 用户(").append(user).append(") 数据库(").append(driverClass).append(")").toString());
					InputNode inputobj = new InputNode(DbConnector.connect(driverClass, url, user, pass));
					// release disconnects the InputNode; its id is returned to the client and sent
					// back as connName on later requests.
					server.connMgr.put(inputobj.getId(), new ExpiringValue(inputobj){
						public void release() throws Exception{
							((InputNode) value).disconnect();
						}
					});
					resp.setString("connid", inputobj.getId());
					resp.setString("dbname", inputobj.getDbName());
					resp.success = true;
					Log.info(new StringBuffer("连接成功,连接ID:").append(inputobj.getId()).toString());
				} catch (Exception e) {
					resp.success = false;
					resp.errMsg = HgException.getStackTraceMsg(e);
					Log.info(new StringBuffer("连接失败:").append(resp.errMsg).toString());
				}
			} else if (req.cmd.equals("close_conn")) {
				String connid = req.connName;
				try {
					Log.info(new StringBuffer("尝试断开连接,连接ID:").append(connid).toString());
					InputNode inputobj = (InputNode)server.connMgr.get(connid);
					// An unknown id is reported as a failed response ("无效连接") rather than thrown
					// out of the handler.
					if(inputobj == null)
						throw new HgException("无效连接");
					server.connMgr.remove(connid);
					resp.success = true;
					Log.info("断开连接");
				} catch (Exception e) {
					resp.success = false;
					resp.errMsg = HgException.getStackTraceMsg(e);
					Log.info(new StringBuffer("断开连接失败:").append(resp.errMsg).toString());
				}
			} else {
				String connid = req.connName;
				InputNode inputobj = (InputNode)server.connMgr.get(connid);
				if(inputobj != null){
					// handle builds the whole response, replacing the empty one made above.
					resp = inputobj.handle(req);
				}else{
					resp.success = false;
					resp.errMsg = "无效连接";
				}	
			}
			try {
				writeResponse(resp);
			} finally {
				// Inside finally, so the socket is closed even when writing fails; each request
				// needs a new socket.
				socket.close();
			}
		}

	}
}
