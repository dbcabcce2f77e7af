/*
 * System view listing the columns of every JDBC schema held by the DatabaseManager2, one row per
 * field. Each row gives the schema, table, type code and type name, expression, sequence, not-null
 * flag and comment. fetchAll walks owner.schemas and has each JDBC schema load its tables through
 * the connection before reading schema.tables. Schemas of other types are skipped, and rows follow
 * the iteration order of those maps.
 */
package com.hg.virtualdb;

import com.hg.data.DbTypes;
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

public class ColumnListTable extends ViewTable {

    private DatabaseManager2 owner;

    public ColumnListTable(DatabaseManager2 man) {
        this.owner = man;
        this.systemView = true;

        this.columns.add(new Field("SCHEMA_NAME", 12));
        this.columns.add(new Field("TABLE_NAME", 12));
        this.columns.add(new Field("COLUMN_NAME", 12));
        this.columns.add(new Field("DATA_TYPE", 12));
        this.columns.add(new Field("DATA_TYPE_NAME", 12));
        this.columns.add(new Field("FIELD_EXP", 12));
        this.columns.add(new Field("SEQUENCE_NAME", 12));
        this.columns.add(new Field("NOTNULL", 16));

        this.columns.add(new Field("COMMENT", 12));
    }

    /**
     * Rebuilt from the live schema maps on each call; nothing is cached in the view.
     */
    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        final RowSet res = new RowSet(QueryExecutor.copyFields(this.columns));

        final Iterator sit = this.owner.schemas.keySet().iterator();
        while (sit.hasNext()) {
            final String schemaKey = (String)sit.next();
            final Schema schema = (Schema)this.owner.schemas.get(schemaKey);
            // Only JDBC schemas are listed, and the cast to JdbcConnection that follows relies on
            // this check.
            if (schema.type.equals("JDBC")) {
                ((JdbcConnection)schema).loadTables(conn);

                final Iterator tit = schema.tables.keySet().iterator();
                while (tit.hasNext()) {
                    final String dsKey = (String)tit.next();
                    final SqlDataset dataset = (SqlDataset)schema.tables.get(dsKey);
                    for (int i=0;i<dataset.fields.size();i++) {

                        // Every field of a JDBC dataset must be a ColumnField, or this cast throws
                        // ClassCastException.
                        final ColumnField field = (ColumnField)dataset.fields.get(i);

                        final Row row = res.add();

                        row.set(res.fieldAt(0).name, schema.name);
                        row.set(res.fieldAt(1).name, dataset.tableName);
                        row.set(res.fieldAt(2).name, field.name);
                        // DATA_TYPE holds the numeric code as text, so 12 becomes "12";
                        // DATA_TYPE_NAME takes its text from DbTypes.
                        row.set(res.fieldAt(3).name, String.valueOf(field.type));
                        row.set(res.fieldAt(4).name, DbTypes.getTypeStr(field.type));
                        row.set(res.fieldAt(5).name, field.expr);
                        row.set(res.fieldAt(6).name, field.seq);
                        Field nullField = res.fieldAt(7);
                        // NOTNULL is stored as a Boolean, in line with its column type code 16
                        // rather than the 12 used for the other columns.
                        row.set(nullField.name, Boolean.valueOf(field.notnull));

                        // Column comments are looked up with kind TABLE_COLUMN under the key
                        // schema.table.column. For example, column C of table T in schema S is
                        // looked up as S.T.C.
                        row.set("COMMENT", conn.database.comments.getComment(conn, "TABLE_COLUMN", new StringBuffer(String.valueOf(schema.name)).append(".").append(dataset.tableName).append(".").append(field.name).toString()));
                    }
                }
            }
        }
        return res;
    }

}
