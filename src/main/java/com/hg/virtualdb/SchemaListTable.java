/*
 * Lists the schemas of the owning manager whose type equals the type given at construction, as
 * rows of SCHEMA_NAME and COMMENT. The rows are rebuilt on each fetchAll in the iteration order of
 * the owner's schemas map, and each comment is looked up under the kind "SCHEMA".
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
 * System view V_<type>_SCHEMA: one row per schema of the given type (RAM, TXT, XML, EXCEL, HTML,
 * URL, BIN, JAVA, JDBC or SYS).
 */
public class SchemaListTable extends ViewTable {

    private DatabaseManager2 owner;

    private String schemaType;

    public SchemaListTable(DatabaseManager2 man, String schemaType) {
        this.owner = man;
        this.schemaType = schemaType;
        this.systemView = true;

        this.columns.add(new Field("SCHEMA_NAME", 12));
        this.columns.add(new Field("COMMENT", 12));
    }

    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        final RowSet res = new RowSet(QueryExecutor.copyFields(this.columns));
        final Iterator it = this.owner.schemas.values().iterator();
        while (it.hasNext()) {
            final Schema schema = (Schema)it.next();
            // The match is exact and case-sensitive, so a schema typed "ram" is not listed by a
            // view built for "RAM".
            if (schema.type.equals(schemaType)) {
                final Row row = res.add();
                row.set("SCHEMA_NAME", schema.name);
                row.set("COMMENT", conn.database.comments.getComment(conn, "SCHEMA", schema.name));
            }
        }
        return res;
    }

}
