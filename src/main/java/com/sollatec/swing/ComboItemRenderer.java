package com.sollatec.swing;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * ComboItem格式渲染器
 *
 */
public class ComboItemRenderer extends DefaultTableCellRenderer {

    private JComboBox combo;

    public ComboItemRenderer(JComboBox combo) {
        this.combo = combo;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Scans the combo's items in order and shows the text of the first ComboItem whose key
        // equals the cell value; non-ComboItem entries are skipped, and if none match the label
        // keeps the default text.
        for (int i=0; i < combo.getItemCount(); i++) {
            if (!(combo.getItemAt(i) instanceof ComboItem))
                continue;
            ComboItem item = (ComboItem)combo.getItemAt(i);
            // item.key must not be null here, while a null cell value simply never matches.
            if (item.key.equals(value)) {
                label.setText(item.value);
                break;
            }
        }
        return label;
    }

}
