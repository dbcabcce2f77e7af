/*
 * Keeps a SqlDataset's rows in a private RowSet in memory and serves reads, inserts and deletes
 * from it rather than from a database. Adding, dropping and renaming fields rebuild the stored
 * rows: they read all rows with selectWhere, project them through a SelectColumns list, let the
 * superclass update the field list, and then swap in the projected rows. The order matters,
 * because the rows are read under the old fields and the new set is stored only after super has
 * changed them.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.QueryExecutor;
import com.hg.sql.Schema;
import com.hg.sql.SelectColumns;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlDataset;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * A virtual table held entirely in memory.
 */
public class InMemoryTable extends SqlDataset {
    /**
     * The three-argument constructor creates this over the given fields, and each schema change
     * replaces it with a projected copy.
     */
    private RowSet rows;

    public InMemoryTable(String name, Schema schema) {
        super(name, schema);
        this.mode = 1;
    }

    public InMemoryTable(String name, Schema schema, ArrayList fields) {
        super(name, schema, fields);
        this.rows = new RowSet(fields);
        this.mode = 1;
    }

    /**
     * The result is a separate RowSet, built over a clone of the field list, into which all stored
     * rows are added.
     */
    protected RowSet fetchAll(SqlConnection con) throws HgException {
        RowSet allRows = new RowSet((ArrayList) this.fields.clone());
        allRows.addAll(this.rows);
        return allRows;
    }

    protected RowSet queryAll(SqlConnection con, String prefix, Condition condition) throws HgException {
        return QueryExecutor.aliasRows(con, this.rows, prefix, condition);
    }

    protected void persistRows(SqlConnection destination, RowSet rowSet) throws HgException {
        this.rows.addAll(rowSet);
    }

    /**
     * For each row to delete, scans the stored rows and removes every one equal to it, so
     * duplicates all go. The j-- steps back after a removal so that the row sliding into index j
     * is checked too. Example: stored A,B,B and deleting B removes index 1, rechecks index 1 (the
     * second B) and removes it, leaving A.
     */
    protected void deleteRows(SqlConnection con, RowSet rowSet) throws HgException {
        for (int i = 0; i < rowSet.size(); i++) {
            Row row = rowSet.get(i);
            for (int j = 0; j < this.rows.size(); ++j) {
                if (row.equals(this.rows.get(j))) {
                    this.rows.remove(j--);
                }
            }
        }
    }

    /**
     * Builds a select list of every current field name followed by '' NAME for each new field. For
     * example, fields ID, NAME plus a new NOTE give "ID, NAME, '' NOTE". Existing columns are
     * kept, and each new column is selected as the empty literal under its new name.
     */
    public void addFields(ArrayList fields) throws HgException {
        StringBuffer fieldNames = new StringBuffer();

        int i = 0;
        while (i < this.fields.size()) {
            Field f = (Field) this.fields.get(i);
            if (fieldNames.length() > 0) {
                fieldNames.append(", ");
            }

            fieldNames.append(f.name);
            ++i;
        }

        i = 0;
        while (i < fields.size()) {
            Field newField = (Field) fields.get(i);
            if (fieldNames.length() > 0) {
                fieldNames.append(", ");
            }

            fieldNames.append("'' ").append(newField.name);
            ++i;
        }

        // All rows are read under the old field list before super.addFields changes it.
        RowSet all = this.selectWhere(null, "", null);
        SelectColumns columns = new SelectColumns(null, fieldNames.toString());
        columns.prepare();
        RowSet allRows = QueryExecutor.project(null, all, columns);
        super.addFields(fields);
        this.rows = allRows;
    }

    /**
     * The excluded names are matched as ",NAME," against a comma-led, comma-ended list. Example: dropping NOTE
     * from ID, NAME, NOTE gives ",NOTE" and keeps "ID,NAME".
     */
    public void dropFields(ArrayList fields) throws HgException {
        String excludedFields = "";

        for (int i = 0; i < fields.size(); i++) {
            Field f1 = (Field) fields.get(i);
            excludedFields = new StringBuffer(String.valueOf(excludedFields)).append(",").append(f1.name).toString();
        }

        StringBuffer keptFields = new StringBuffer();

        RowSet allRows;
        for (int i = 0; i < this.fields.size(); i++) {
            Field f2 = (Field) this.fields.get(i);
            // Matching with commas on both sides avoids prefix hits: dropping ID looks for ",ID,"
            // and so does not drop a field IDX.
            if ((excludedFields + ",").indexOf(new StringBuffer(",").append(f2.name).append(",").toString()) < 0) {
                if (keptFields.length() > 0) {
                    keptFields.append(",");
                }
                keptFields.append(f2.name);
            }
        }

        // When every field is dropped, nothing is projected and the table gets an empty row set
        // over this.fields.
        if (keptFields.length() == 0) {
            allRows = new RowSet(this.fields);
        } else {
            RowSet tblData = this.selectWhere(null, "", null);

            SelectColumns columns = new SelectColumns(null, keptFields.toString());
            columns.prepare();
            allRows = QueryExecutor.project(null, tblData, columns);
        }

        super.dropFields(fields);
        this.rows = allRows;
    }

    /**
     * Each entry in fields carries "OLD,NEW" in its name. Every current field is listed, written
     * as "OLD NEW" when an entry's old name matches and as its plain name otherwise. Example:
     * fields ID, NAME with the entry "NAME,TITLE" give "ID,NAME TITLE". Because of the break, only
     * the first matching entry per field is used.
     */
    public void renameFields(ArrayList fields) throws HgException {
        StringBuffer fieldNames = new StringBuffer();
        int i = 0;

        while (i < this.fields.size()) {
            Field f5 = (Field) this.fields.get(i);
            boolean found = false;

            int j = 0;
            while (j < fields.size()) {
                Field f1 = (Field) fields.get(j);
                if (!f5.name.equals(f1.name.split(",")[0])) {
                    ++j;
                } else {
                    if (fieldNames.length() > 0) {
                        fieldNames.append(",");
                    }
                    fieldNames.append(f5.name).append(" ").append(f1.name.split(",")[1]);
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (fieldNames.length() > 0) {
                    fieldNames.append(",");
                }

                fieldNames.append(f5.name);
            }

            ++i;
        }

        // As in addFields, rows are read and projected before super.renameFields updates the field
        // list.
        RowSet all = this.selectWhere(null, "", null);
        SelectColumns columns = new SelectColumns(null, fieldNames.toString());
        columns.prepare();
        RowSet allRows = QueryExecutor.project(null, all, columns);
        super.renameFields(fields);
        this.rows = allRows;
    }
}
