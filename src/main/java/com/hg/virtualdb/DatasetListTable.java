/*
 * Lists every table of the owner's schemas whose type equals schemaType, one row each with its
 * schema name, table name and comment. fetchAll walks the schemas, skips those of any other type
 * and adds a row for each table. The comment is read through the calling connection's database on
 * every fetch.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.QueryExecutor;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlDataset;
import com.hg.sql.ViewTable;
import com.hg.util.HgException;

import java.util.Iterator;

/**
 * System view V_<type>_TABLE: one row per table of every schema of the given type. JDBC schemas
 * have their own view, TableListTable.
 */
public class DatasetListTable extends ViewTable {

    private DatabaseManager2 owner;

    private String schemaType;

    /**
     * SCHEMA_NAME, TABLE_NAME and COMMENT must match the names that fetchAll sets on each row.
     */
    public DatasetListTable(DatabaseManager2 man, String schemaType) {
        this.owner = man;
        this.schemaType = schemaType;
        this.systemView = true;

        this.columns.add(new Field("SCHEMA_NAME", 12));
        this.columns.add(new Field("TABLE_NAME", 12));
        this.columns.add(new Field("COMMENT", 12));
    }

    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        final RowSet res = new RowSet(QueryExecutor.copyFields(this.columns));
        final Iterator sit = this.owner.schemas.values().iterator();
        while (sit.hasNext()) {
            final Schema schema = (Schema)sit.next();
            // A matching schema with no tables adds no rows, so an empty result means there are no
            // such tables, not that an error occurred.
            if (schema.type.equals(schemaType)) {
                final Iterator tit = schema.tables.values().iterator();
                while (tit.hasNext()) {
                    final SqlDataset table = (SqlDataset)tit.next();
                    final Row row = res.add();
                    row.set("SCHEMA_NAME", schema.name);
                    row.set("TABLE_NAME", table.tableName);
                    // The comment key is "schema.table", as in TableListTable.
                    row.set("COMMENT", conn.database.comments.getComment(conn, "TABLE", schema.name + "." + table.tableName));
                }
            }
        }
        return res;
    }

}
