/*
 * Metadata on BaseMetaData that reports the fixed driver name "HG NET DRIVER".
 */
package com.hg.jdbc;

import java.sql.SQLException;

public class HgNetMetaData extends BaseMetaData {
	public HgNetMetaData(BaseConnection conn) {
		super(conn);
	}
	public String getDriverName() throws SQLException {
		return "HG NET DRIVER";
	}
}
