/*
 * Starts the virtual-database network server. main builds an instance and runs init, which sets
 * the port field to 1980 and obtains the database manager. It then applies command-line overrides
 * and calls start. getInstance keeps a separate, lazily created instance that does not run init.
 */
package com.hg.virtualdb;

import com.hg.sql.Server;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;

import java.util.Iterator;
import java.util.Map;

public class VDBServer extends Server {
	
	private static VDBServer _VDBServer;

	private VDBServer() throws HgException {
		super();
	}
	public void init() throws HgException {
		port = 1980;
		dbManager = DatabaseManager.getInstance();
}
	public static void main(String[] args) {
		VDBServer vDBServer = null;
		try {
			vDBServer = new VDBServer();
			vDBServer.init();
			
			int port;
			Map map = StringUtil.parseArgs(args);
			port = vDBServer.getPort();
			// Only the port and security keys are read from the parsed arguments; the current port
			// is passed as the fallback when converting.
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (key.equals("port")) {
					port = ValueConverter.toInt(
							map.get(key), port);
				} else if (key.equals("security")) {
					vDBServer.setSecurity(ValueConverter.toBoolean(
							map.get(key), false));
				}
			}
			vDBServer.start(port);
		} catch (HgException e) {
			Log.error(e.getStackTraceMsg());
		}
	}
	
	public static VDBServer getInstance() throws HgException {
		if ( _VDBServer==null ) {
			_VDBServer = new VDBServer() ;
		}
		return _VDBServer;
	}

}
