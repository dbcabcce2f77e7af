package com.hg.virtualdb;

import com.hg.sql.Schema;
import com.hg.sql.SchemaProvider;
import com.hg.util.ConnectionPools;
import com.hg.util.HgException;
import com.hg.util.JndiConnector;

import java.sql.Connection;

/**
 * Looks up a named connection from several sources in turn.
 */
public class ConnectionResolver extends SchemaProvider {
    public ConnectionSource fallback;

    /**
     * Tries JNDI, then the pool, then the fallback. Failures in the first two are swallowed and
     * the next source is tried. Returns null when none yields a connection.
     */
    public Schema getSchema(String connectionName) throws HgException {
        Connection con = null;

        // Try the JNDI connector
        try {
            con = JndiConnector.getConnection2(connectionName);
        } catch (Exception e) {
            //noop
        }

        // Try the local connection pool
        if (con == null) {
            try {
                con = ConnectionPools.getInstance().getConnection(connectionName);
            } catch (Exception e) {
                //noop
            }
        }

        // Try the fallback source
        if (con == null && this.fallback != null) {
            con = this.fallback.connect(connectionName);
        }

        return con != null ? new JdbcConnection(connectionName, con) : null;
    }

    /**
     * Only the fallback is released. Connections from JNDI or the pool are not touched.
     */
    public void release() {
        if (this.fallback != null) {
            this.fallback.release();
        }
    }
}
