/*
 * Fills a row's column from a sequence when the column is empty, converting the sequence value to
 * that field's type; isChanged compares the column's text in two rows.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

/**
 * Fills an empty column with the next value of a sequence.
 */
public class AutoIncrement {
	public String column;
	public SequenceDef sequence;

	public AutoIncrement(String column, SequenceDef sequence) {
		this.column = column;
		this.sequence = sequence;
	}

	public void apply(SqlConnection conn, Row row) throws HgException {
		// Only an empty text draws a value, so a column that already has one keeps it and the
		// sequence is not advanced.
		if (row.getString(column, "").length() == 0) {
			row.set(column, ValueConverter.convert(sequence.nextValue(), row.getField(column).type));
		}
	}

	public boolean isChanged(Row oldRow, Row newRow) {
		return !oldRow.getString(column, "").equals(newRow.getString(column, ""));
	}
}
