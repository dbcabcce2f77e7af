/*
 * System view listing each table of every JDBC schema held by the DatabaseManager2, with its
 * schema name, table name, underlying database table and comment. fetchAll walks owner.schemas and
 * has each JDBC schema load its tables through the connection. It then adds one row per entry of
 * schema.tables; schemas of other types are skipped. Rows follow the iteration order of the maps.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.QueryExecutor;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.sql.ViewTable;
import com.hg.util.HgException;

import java.util.Iterator;

public class TableListTable extends ViewTable {

    private DatabaseManager2 owner;

    public TableListTable(DatabaseManager2 man) {
        this.owner = man;

        this.systemView = true;

        this.columns.add(new Field("SCHEMA_NAME", 12));
        this.columns.add(new Field("TABLE_NAME", 12));
        this.columns.add(new Field("DB_TABLE", 12));
        this.columns.add(new Field("COMMENT", 12));
    }

    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        final RowSet res = new RowSet(QueryExecutor.copyFields(this.columns));
        final Iterator itSchemas = this.owner.schemas.keySet().iterator();
        while (itSchemas.hasNext()) {

            final String schemaKey = (String)itSchemas.next();
            final Schema schema = (Schema)this.owner.schemas.get(schemaKey);
            // The type check guards the cast to JdbcConnection used to load the tables.
            if (schema.type.equals("JDBC")) {
                ((JdbcConnection)schema).loadTables(conn);

                final Iterator itTables = schema.tables.keySet().iterator();
                while (itTables.hasNext()) {

                    final String tableKey = (String)itTables.next();
                    // Every table of a JDBC schema must be a SqlTable, or this cast throws
                    // ClassCastException.
                    final SqlTable table = (SqlTable)schema.tables.get(tableKey);

                    final Row row = res.add();

                    row.set(res.fieldAt(0).name, schema.name);
                    row.set(res.fieldAt(1).name, table.tableName);
                    row.set(res.fieldAt(2).name, table.dbTable);

                    // Table comments are looked up with kind TABLE under the key schema.table. For
                    // example, table T in schema S uses S.T, the same dotted form ColumnListTable
                    // extends with the column name.
                    row.set("COMMENT", conn.database.comments.getComment(conn, "TABLE", new StringBuffer(String.valueOf(schema.name)).append(".").append(table.tableName).toString()));
                }
            }
        }
        return res;
    }

}
