/*
 * Lists one row per field of every view in every schema of the owning manager. It walks the
 * schemas, then each schema's schemaObjects by name, then the view's fields in order. DATA_TYPE
 * holds the numeric type code as text and DATA_TYPE_NAME holds its name from DbTypes. Each comment
 * is looked up per column under the kind "VIEW_COLUMN".
 */
package com.hg.virtualdb;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.QueryExecutor;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.sql.ViewTable;
import com.hg.util.HgException;

import java.util.Iterator;

/**
 * System view V_VIEW_COLUMN: one row per column of every view of every schema.
 */
public class ViewColumnListTable extends ViewTable {

    private DatabaseManager2 owner;

    public ViewColumnListTable(DatabaseManager2 man) {
        this.owner = man;
        this.systemView = true;

        this.columns.add(new Field("SCHEMA_NAME", 12));
        this.columns.add(new Field("VIEW_NAME", 12));
        this.columns.add(new Field("COLUMN_NAME", 12));
        this.columns.add(new Field("DATA_TYPE", 12));
        this.columns.add(new Field("DATA_TYPE_NAME", 12));
        this.columns.add(new Field("COMMENT", 12));
    }

    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        final RowSet res = new RowSet(QueryExecutor.copyFields(this.columns));
        final Iterator sit = this.owner.schemas.values().iterator();
        while (sit.hasNext()) {
            final Schema schema = (Schema)sit.next();
            final Iterator vit = schema.schemaObjects.keySet().iterator();
            while (vit.hasNext()) {
                final String viewName = (String)vit.next();
                // Every entry of schemaObjects is cast to ViewTable, so any other object there
                // makes the fetch throw ClassCastException.
                final ViewTable view = (ViewTable)schema.schemaObjects.get(viewName);
                // A view with no fields adds no rows.
                for (int i = 0; i < view.fields.size(); i++) {
                    final Field field = (Field)view.fields.get(i);
                    final Row row = res.add();
                    row.set("SCHEMA_NAME", schema.name);
                    row.set("VIEW_NAME", viewName);
                    row.set("COLUMN_NAME", field.name);
                    row.set("DATA_TYPE", String.valueOf(field.type));
                    row.set("DATA_TYPE_NAME", DbTypes.getTypeStr(field.type));
                    // The comment key joins schema, view and column with dots; for example, schema
                    // S1, view V1 and column ID give "S1.V1.ID".
                    row.set("COMMENT", conn.database.comments.getComment(conn, "VIEW_COLUMN", schema.name + "." + viewName + "." + field.name));
                }
            }
        }
        return res;
    }

}
