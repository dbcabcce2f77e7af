/*
 * Lists one row per entry of every schema's schemaObjects in the owning manager. Each row gives
 * the schema name, the view name, the view's SQL text and its comment, looked up under the kind
 * "VIEW" with the key schema.view. The rows are rebuilt on each fetchAll from the current maps.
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

/**
 * System view V_VIEW: one row per view of every schema with its SQL; system views have none.
 */
public class ViewListTable extends ViewTable {

    private DatabaseManager2 owner;

    public ViewListTable(DatabaseManager2 man) {
        this.owner = man;
        this.systemView = true;

        this.columns.add(new Field("SCHEMA_NAME", 12));
        this.columns.add(new Field("VIEW_NAME", 12));
        this.columns.add(new Field("SQL_STR", 12));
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
                // The view is needed here only for its sql, but the cast still requires every
                // schemaObjects entry to be a ViewTable.
                final ViewTable view = (ViewTable)schema.schemaObjects.get(viewName);
                final Row row = res.add();
                row.set("SCHEMA_NAME", schema.name);
                row.set("VIEW_NAME", viewName);
                // A view whose sql is null shows "", so SQL_STR is never null in the result.
                row.set("SQL_STR", view.sql != null ? view.sql : "");
                row.set("COMMENT", conn.database.comments.getComment(conn, "VIEW", schema.name + "." + viewName));
            }
        }
        return res;
    }

}
