/*
 * Resizable element whose model is a GroupReport. It fetches its rows by passing a SqlConnection
 * to the model's fetchRows, and copies itself by cloning the model into a new node.
 */
package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;

public class GroupNode extends ResizableElement {

    public RowSet fetchGroupRowSet(SqlConnection conn) throws HgException
    {
        return ((ReportBase)model).fetchRows(conn);
    }

    public GroupNode(DocBuilder doc, DocData parent) {
        this(doc, new GroupReport(parent));

    }

    public GroupNode(DocBuilder doc, GroupReport parent) {
        super(doc, parent);
    }

    protected ResizableElement createCopy() {
        return new GroupNode(app, (GroupReport) model.clone());
    }

    protected String getIconName() {
        return "group";
    }


}
