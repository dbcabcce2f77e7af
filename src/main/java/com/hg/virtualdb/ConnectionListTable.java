package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.QueryExecutor;
import com.hg.sql.SqlConnection;
import com.hg.sql.ViewTable;
import com.hg.util.HgException;

/**
 * System view V_CONNECTION: one row per open connection of the database, with its id (CONNID())
 * and whether it commits each statement (ALTER SESSION SET AUTOCOMMIT).
 */
public class ConnectionListTable extends ViewTable {

    private DatabaseManager2 owner;

    public ConnectionListTable(DatabaseManager2 man) {
        this.owner = man;
        this.systemView = true;

        // Both columns are VARCHAR, so AUTOCOMMIT holds the text "true" or "false".
        this.columns.add(new Field("CONN_ID", 12));
        this.columns.add(new Field("AUTOCOMMIT", 12));
    }

    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        final RowSet res = new RowSet(QueryExecutor.copyFields(this.columns));
        // A snapshot is taken, so connections opening or closing during the listing do not affect
        // the loop.
        final Object[] open = this.owner.sessions.values().toArray();
        for (int i = 0; i < open.length; i++) {
            final SqlConnection c = (SqlConnection) open[i];
            final Row row = res.add();
            row.set("CONN_ID", c.connId);
            row.set("AUTOCOMMIT", String.valueOf(c.isAutoCommit()));
        }
        return res;
    }
}
