/*
 * A resizable element with the crosstable icon, backed by a CheckboxElement model. query casts
 * that model to ReportBase and hands row fetching to it, so the model must also be a ReportBase or
 * the cast throws.
 */
package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;

public class CrossTableItem extends ResizableElement {
	public CrossTableItem(DocBuilder frame, CheckboxElement model) {
		super(frame, model);
	}

	public RowSet query(SqlConnection conn) throws HgException {
		return ((ReportBase) model).fetchRows(conn);
	}

	public CrossTableItem(DocBuilder frame, DocData node) {
		this(frame, new CheckboxElement(node));
	}

	protected ResizableElement createCopy() {
		return new CrossTableItem(app, (CheckboxElement) model.clone());
	}

	protected String getIconName() {
		return "crosstable";
	}

}
