/*
 * Editor element wrapping a ReportBase model. Copies clone the model, the icon is always "table",
 * and queryRowSet has the model fetch its rows through the given SqlConnection.
 */
package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;

public class TableItemEditor extends ResizableElement {

    public TableItemEditor(DocBuilder p, ReportBase b) {
        super(p, b);
    }

    public RowSet queryRowSet(SqlConnection c) throws HgException {
        return ((ReportBase) model).fetchRows(c);
    }

    public TableItemEditor(DocBuilder p, DocData d) {
        this(p, new ReportBase(d));
    }

    @Override
    protected ResizableElement createCopy() {
        return new TableItemEditor(app, (ReportBase) model.clone());
    }

    @Override
    protected String getIconName() {
        return "table";
    }
}
