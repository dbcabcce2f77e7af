/*
 * Renders a table header in which the listed column indices show a check box and every other
 * column shows its header text as a label. The header's mouse listener keeps the boxes and the
 * data in step. A click on a listed column flips that column's box and writes the new Boolean into
 * every row of the model at that column index, then refreshes the table. Each check box instance
 * is built once and reused on every paint, so its selected state persists between repaints.
 */
package com.sollatec.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ColumnCheckBoxRenderer implements TableCellRenderer {
    /**
     * Parallel to columns: checkBoxes[i] is the box for column columns[i], and the constructor
     * reads selected[i] for each one, so selected must be at least as long as columns.
     */
    final JCheckBox[] checkBoxes;
    final int[] columns;
    TableModel model;
    JTableHeader header;
    /**
     * One shared Dimension is the preferred size of every box and label, fixing the cell height at
     * 22 and leaving the width to the column.
     */
    private Dimension checkBoxSize = new Dimension(0, 22);

    public ColumnCheckBoxRenderer(JTable table, int[] columns,
            boolean[] selected) {
        this.model = table.getModel();
        this.columns = columns;
        header = table.getTableHeader();
        checkBoxes = new JCheckBox[columns.length];
        for (int i = 0; i < checkBoxes.length; i++) {
            JCheckBox checkBox = checkBoxes[i] = new JCheckBox();
            checkBox.setSelected(selected[i]);
            checkBox.setBorderPainted(true);
            checkBox.setPreferredSize(checkBoxSize);
        }
        // Any click counts. The header's column index is matched against columns and is also the
        // model column written, so clicking column 2 sets every row of column 2 to the new value
        // before the table is refreshed.
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 0) {
                    int column = header.columnAtPoint(e.getPoint());
                    for (int i = 0; i < columns.length; i++) {
                        if (column == columns[i]) {
                            boolean selected = !checkBoxes[i].isSelected();
                            checkBoxes[i].setSelected(selected);
                            for (int j = 0; j < model.getRowCount(); j++) {
                                model.setValueAt(new Boolean(selected), j,
                                        column);
                            }
                            header.getTable().updateUI();
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * A new int[1] is zero-filled, so both short constructors put a single check box on column 0.
     * It starts selected as given here, and unselected in the next constructor.
     */
    public ColumnCheckBoxRenderer(JTable table, boolean selected) {
        this(table, new int[1], new boolean[] { selected });
    }

    public ColumnCheckBoxRenderer(JTable table) {
        this(table, new int[1], new boolean[1]);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // The header value must be a String or null for this cast. It is used only as label text
        // for columns without a check box, and a new label is built on each call.
        String text = (String) value;
        JComponent component = null;
        for (int i = 0; i < columns.length; i++) {
            if (column == columns[i]) {
                component = checkBoxes[i];
                break;
            }
        }
        if (component == null) {
            JLabel label = new JLabel(text);
            component = label;
            component.setPreferredSize(checkBoxSize);
        }
        component.setForeground(header.getForeground());
        component.setBackground(header.getBackground());
        component.setFont(header.getFont());
        // The look-and-feel focus border is used when the cell has focus and one is defined;
        // otherwise the plain header cell border is used.
        Border border = null;
        if (hasFocus) {
            border = UIManager.getBorder("TableHeader.focusCellBorder");
        }
        if (border == null) {
            border = UIManager.getBorder("TableHeader.cellBorder");
        }
        component.setBorder(border);
        return component;
    }
}
