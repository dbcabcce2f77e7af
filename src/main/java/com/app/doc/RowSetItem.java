/*
 * Named query, run through the document's queryRows on a connection given by name, whose RowSet is
 * cached after the first fetch. Changing the connection name or the SQL drops the cache, so the
 * next fetch runs the query again.
 */
package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;

public class RowSetItem {
    public DocData doc;
    public String name;
    private String dbConn;
    private String sql;
    private RowSet cachedRowSet;

    public RowSetItem(DocData doc, String name, String dbConn, String sql) {
        this.doc = doc;
        this.name = name;
        this.dbConn = dbConn;
        this.sql = sql;
    }

    public String toString()
    {
        return name;
    }

    public RowSet fetch(SqlConnection conn, boolean refresh) throws HgException
    {
        // refresh forces a new query even when a cached result exists; a query that throws leaves
        // the earlier cache in place.
        if (refresh || cachedRowSet == null) {
            cachedRowSet = doc.queryRows(conn, dbConn, sql);
        }
        return cachedRowSet;
    }

    /** Nulls the cached RowSet so it will be refetched the next time fetch
     * is called.
     */
    public void invalidate()
    {
        cachedRowSet = null;
    }

    public RowSet fetch(SqlConnection conn) throws HgException
    {
        return fetch(conn, false);
    }

    public String getDbConn()
    {
        return dbConn;
    }

    public String getSql()
    {
        return sql;
    }

    public void setDbConn(String dbConn)
    {
        this.dbConn = dbConn;
        cachedRowSet = null;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
        cachedRowSet = null;
    }
}
