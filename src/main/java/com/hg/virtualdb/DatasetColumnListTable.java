/*
 * Lists every column of every table in the owner's schemas whose type equals schemaType, one row
 * per column with the eight columns set up in the constructor. fetchAll walks the owner's schemas,
 * then each matching schema's tables, then each table's fields in order, adding one row per field.
 * A table with no fields adds no rows. Each column's comment is read through the calling
 * connection's database while the rows are built, so every fetch builds the rows again.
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

/**
 * System view V_<type>_TABLE_COLUMN: one row per column of every table in schemas of the given
 * type. JDBC schemas have their own view, ColumnListTable.
 */
public class DatasetColumnListTable extends ViewTable {

    private DatabaseManager2 owner;

    private String schemaType;

    /**
     * The constructor fixes the view's column names, and fetchAll sets values by these same names,
     * so renaming one here needs the same change there.
     */
    public DatasetColumnListTable(DatabaseManager2 man, String schemaType) {
        this.owner = man;
        this.schemaType = schemaType;
        this.systemView = true;

        this.columns.add(new Field("SCHEMA_NAME", 12));
        this.columns.add(new Field("TABLE_NAME", 12));
        this.columns.add(new Field("COLUMN_NAME", 12));
        this.columns.add(new Field("DATA_TYPE", 12));
        this.columns.add(new Field("DATA_TYPE_NAME", 12));
        this.columns.add(new Field("SEQUENCE_NAME", 12));
        this.columns.add(new Field("NOTNULL", 16));
        this.columns.add(new Field("COMMENT", 12));
    }

    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        final RowSet res = new RowSet(QueryExecutor.copyFields(this.columns));
        final Iterator sit = this.owner.schemas.values().iterator();
        while (sit.hasNext()) {
            final Schema schema = (Schema)sit.next();
            // The type match is exact and case-sensitive, as String.equals is.
            if (schema.type.equals(schemaType)) {
                final Iterator tit = schema.tables.values().iterator();
                while (tit.hasNext()) {
                    final SqlDataset table = (SqlDataset)tit.next();
                    for (int i = 0; i < table.fields.size(); i++) {
                        final Field field = (Field)table.fields.get(i);
                        final Row row = res.add();
                        row.set("SCHEMA_NAME", schema.name);
                        row.set("TABLE_NAME", table.tableName);
                        row.set("COLUMN_NAME", field.name);
                        // DATA_TYPE holds the numeric type as text, as in ColumnListTable.
                        row.set("DATA_TYPE", String.valueOf(field.type));
                        row.set("DATA_TYPE_NAME", DbTypes.getTypeStr(field.type));
                        row.set("SEQUENCE_NAME", field.seq);
                        row.set("NOTNULL", Boolean.valueOf(field.notnull));
                        // The key joins schema, table and column with dots: schema S, table T and
                        // column C give "S.T.C" under the kind "TABLE_COLUMN".
                        row.set("COMMENT", conn.database.comments.getComment(conn, "TABLE_COLUMN", schema.name + "." + table.tableName + "." + field.name));
                    }
                }
            }
        }
        return res;
    }

}
