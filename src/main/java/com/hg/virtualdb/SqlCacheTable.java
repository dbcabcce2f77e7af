/*
 * System view CACHE_SQL listing the owner's SQL cache. Pinned entries come first, then the other
 * entries. Each row gives a running number, the cached key and its hit count. fetchAll rebuilds
 * the rows from the live lists on every call.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.QueryExecutor;
import com.hg.sql.SqlConnection;
import com.hg.sql.ViewTable;
import com.hg.util.CacheEntry;
import com.hg.util.HgException;

public class SqlCacheTable extends ViewTable {

    private DatabaseManager2 owner;

    public SqlCacheTable(DatabaseManager2 man) {
        this.tableName = "CACHE_SQL";
        this.owner = man;
        this.systemView = true;

        this.columns.add(new Field("SQL_NO", 12));
        this.columns.add(new Field("SQL_STR", 12));
        this.columns.add(new Field("ACCESS_TIMES", 12));
    }

    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        final RowSet rowSet = new RowSet(QueryExecutor.copyFields(this.columns));
        CacheEntry cache = null;
        // One counter is shared by both loops, so numbers keep rising across them. For example,
        // two pinned entries and one other entry get 0, 1 and 2.
        int caNo = 0;
        for (int i=0;i<owner.sqlCache.pinned.size();i++) {

            cache = (CacheEntry)owner.sqlCache.pinned.get(i);
            final Row row = rowSet.add();
            // The number and the hit count are stored as strings, matching the columns' type code
            // 12.
            row.set(rowSet.fieldAt(0).name, String.valueOf(caNo++));
            row.set(rowSet.fieldAt(1).name, cache.key);
            row.set(rowSet.fieldAt(2).name, String.valueOf(cache.hits));
        }

        for (int i=0;i<owner.sqlCache.entries.size();i++) {

            cache = (CacheEntry)owner.sqlCache.entries.get(i);
            final Row row = rowSet.add();
            row.set(rowSet.fieldAt(0).name, String.valueOf(caNo++));
            row.set(rowSet.fieldAt(1).name, cache.key);
            row.set(rowSet.fieldAt(2).name, String.valueOf(cache.hits));
        }
        return rowSet;
    }
}
