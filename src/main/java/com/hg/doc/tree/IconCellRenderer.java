/*
 * Renders a table cell as a label whose icon is chosen from the NAME entry of that row's map in
 * the MapTableModel; the cell value itself is not shown.
 */
package com.hg.doc.tree;

import com.sollatec.swing.Icons;
import com.sollatec.swing.MapTableModel;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class IconCellRenderer implements TableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value,boolean is,boolean has,int row, int col) {
        JLabel label = new JLabel();
        // Only selected rows get an opaque label with the selection background; the others stay
        // transparent over the table.
        if (is == true) {
            label.setOpaque(true);
            label.setBackground(Icons.getSelectionBackground());
        }
        MapTableModel mtm = (MapTableModel) table.getModel();
        HashMap row1 = (HashMap) mtm.rows.get(row);
        label.setIcon(Icons.getFileTypeIcon(row1.get("NAME").toString()));
        return label;
    }
}
