/*
 * Schema of type JAVA. A table is created by building a JavaTable for an alias and asking the
 * DatabaseManager2 context to create a Java dataset from the alias, schema name, parameters and
 * headers. createTable takes the same path with an empty header map.
 */
package com.hg.virtualdb;

import com.hg.sql.SqlContext;
import com.hg.sql.Schema;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class JavaProc extends Schema {

    public JavaProc(final String schemaName) {
        this.name = schemaName;
        this.type = "JAVA";
    }

    /**
     * context must be a DatabaseManager2, or the cast throws ClassCastException.
     */
    public void invokeWithHeaders(final SqlContext context, final String alias, final ArrayList params, final HashMap headers) throws HgException {
        new JavaTable(alias, this, params);
        ((DatabaseManager2)context).createJavaDataset(alias, name, params, headers);

    }

    /**
     * CREATE TABLE on the schema: a table without headers.
     */
    public void createTable(final SqlContext context, final String alias, final ArrayList params) throws HgException {
        invokeWithHeaders(context, alias, params, new HashMap());
    }

}
