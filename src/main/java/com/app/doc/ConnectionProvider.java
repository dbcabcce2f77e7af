package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.virtualdb.ConnectionSource;

import java.sql.Connection;

/**
 * The connections a document declares (its conn elements), offered to the SQL engine as schemas
 * by name, through the session's ConnectionResolver (SqlConnection.getSchema). Other names are
 * not served here.
 */
public class ConnectionProvider implements ConnectionSource {
    private SqlConnection conn;
    private DocData data;

    public ConnectionProvider(SqlConnection conn, DocData data) {
        this.conn = conn;
        this.data = data;
    }

    /**
     * Returns null when there is no document or no declared connection matches the name, ignoring
     * case. The connection is opened under the key as the document spells it.
     */
    public Connection connect(String name) throws HgException {
        if (data == null)
            return null;
        String key = MapUtil.findKeyIgnoreCase(data.connectionConfigs, name);
        if (!data.connectionConfigs.containsKey(key))
            return null;
        return data.openConnection(conn, key).getConnection();
    }

    /**
     * Nothing to do: the document closes its own connections (DocData.close).
     */
    public void release() {
    }
}
