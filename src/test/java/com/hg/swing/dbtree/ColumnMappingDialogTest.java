/*
 * Builds a ColumnMappingDialog for table EMP with three table fields and two query fields, checks
 * the mapping table's rows, headers and editability, maps one row by editing a cell and reads back
 * the generated INSERT prefix.
 */
package com.hg.swing.dbtree;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.swing.JTable;

import org.junit.Test;

import com.hg.data.Field;

/**
 * Maps the columns of a query onto the columns of a table, as an import does.
 */
public class ColumnMappingDialogTest {

    /**
     * Wraps each name in a Field, keeping the given order.
     */
    private static ArrayList fields(String[] names) {
        ArrayList l = new ArrayList();
        for (int i = 0; i < names.length; i++) l.add(new Field(names[i]));
        return l;
    }

    @Test
    public void mapsQueryColumnsOntoTableColumns() throws Exception {
        ColumnMappingDialog d = new ColumnMappingDialog("EMP",
                fields(new String[] {"ID", "NAME", "SALARY"}), fields(new String[] {"C1", "C2"}));
        JTable table = d.table;
        // There is one row per query field (C1, C2), not per table field.
        assertEquals(2, table.getRowCount());
        assertEquals("表<EMP>字段", table.getColumnName(0));
        assertEquals("查询字段", table.getColumnName(1));
        // The query-field column is read-only; the mapping is chosen in column 0.
        assertEquals(false, table.isCellEditable(0, 1));
        table.setValueAt("SALARY", 1, 0);
        // Row 0 already maps to ID without being edited, and row 1 now maps to SALARY, so the
        // column list follows row order and ends with a space.
        assertEquals("insert into EMP (ID, SALARY) ", d.getInsertSql());
        d.dispose();
    }
}
