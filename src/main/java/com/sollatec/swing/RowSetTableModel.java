package com.sollatec.swing;

import java.util.Map;

import javax.swing.table.AbstractTableModel;

import com.hg.data.RowSet;
import com.hg.util.HgException;

/**
 * Table model over a row set: one column per field, edits written back into the rows.
 * columnTitles maps a field name to the title shown for it; readOnlyColumns lists the column
 * indexes that cannot be edited.
 */
public class RowSetTableModel extends AbstractTableModel {
	/**
	 * The fields are public and read on every call. After replacing rowSet or changing its fields,
	 * the table needs fireTableStructureChanged.
	 */
	public RowSet rowSet;
	public Map columnTitles;
	public int[] readOnlyColumns;

	public RowSetTableModel(RowSet rowSet) {
		this.rowSet = rowSet;
	}

	public int getRowCount() {
		return rowSet.size();
	}

	public int getColumnCount() {
		return rowSet.fieldSize();
	}

	public String getColumnName(int column) {
		String name = rowSet.fieldAt(column).name;
		// A title that is missing or null falls back to the field name.
		if (columnTitles != null && columnTitles.get(name) != null)
			return columnTitles.get(name).toString();
		return name;
	}

	public Object getValueAt(int row, int column) {
		try {
			return rowSet.getCellValue(row, column);
		} catch (HgException e) {
			return null;
		}
	}

	public boolean isCellEditable(int row, int column) {
		// null means every column can be edited.
		if (readOnlyColumns != null) {
			for (int i = 0; i < readOnlyColumns.length; i++)
				if (readOnlyColumns[i] == column)
					return false;
		}
		return true;
	}

	/**
	 * A ComboItem chosen in a cell editor is stored by its key; ComboItemRenderer shows its text.
	 */
	public void setValueAt(Object value, int row, int column) {
		try {
			rowSet.setCellValue(row, column, value instanceof ComboItem ? ((ComboItem) value).key : value);
			// The table is notified only after a successful write; on failure the error is only
			// shown.
			fireTableCellUpdated(row, column);
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}
}
