/*
 * Schema of type BIN whose CREATE TABLE builds a TempTable named after the alias, sets its file
 * name to the alias, and passes the alias, schema name, parameters and an empty map to the
 * DatabaseManager2 context.
 */
package com.hg.virtualdb;

import com.hg.sql.SqlContext;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class BinProc extends FileProc {
    public BinProc(final String schemaName, final String path, final DatabaseManager2 man) {
        super(schemaName, path, man);
        this.type = "BIN";
    }
    /**
     * stmt must be a DatabaseManager2, or the cast throws ClassCastException.
     */
    public void createTable(final SqlContext stmt, final String alias, final ArrayList params) throws HgException {
        final TempTable table = new TempTable(alias, this, params);
        table.fileName = alias;
        ((DatabaseManager2)stmt).global(alias, name, params, new HashMap());
    }

}
