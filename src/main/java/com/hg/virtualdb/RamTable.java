package com.hg.virtualdb;

import com.hg.sql.Schema;

import java.util.ArrayList;

/**
 * Table of a RAM schema; its rows live only in memory.
 */
public class RamTable extends InMemoryTable {

    /**
     * All behaviour comes from InMemoryTable.
     */
    public RamTable(String name, Schema schema, ArrayList fields) {
        super(name, schema, fields);
    }
}
