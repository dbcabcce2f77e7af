/*
 * Table cell editor that loads a cell's string value into a shared FormField and edits it through
 * that field's component, then returns the field's string when editing ends, so the table stores
 * text rather than a checkbox Boolean.
 */
package com.app.doc;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

import com.sollatec.swing.FormField;

/**
 * 重载控件编辑器以支持存储 Value
 */
public class CheckBoxEditor extends DefaultCellEditor {
    private FormField panel;

    public CheckBoxEditor(FormField panel) {
        super(new JCheckBox());
        this.panel = panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // Null passes the cast; any other non-String value throws ClassCastException.
        String sValue = (String) value;
        panel.setValue2(sValue);
        return panel.component;
    }

    @Override
    public Object getCellEditorValue() {
        String value = panel.getValue3();
        return value;
    }
}
