/*
 * Resizable element whose model is a SelectElement. It fetches rows through the model's fetchRows
 * and copies itself by cloning the model. A child inserted into it without a query gets one that
 * selects from this node's pageRowSet.
 */
package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;

public class PageSetNode extends ResizableElement { 

    public RowSet fetchRowSet(SqlConnection conn) throws HgException
    {
        return ((ReportBase)model).fetchRows(conn);
    }

    public PageSetNode(DocBuilder doc, DocData parent) {
        this(doc, new SelectElement(parent));

    }

    public PageSetNode(DocBuilder doc, SelectElement parent) {
        super(doc, parent);
    }

    protected ResizableElement createCopy() {
        return new PageSetNode(app, (SelectElement) model.clone());
    }

    protected String getIconName() {
        return "pageset";
    }

    public void insertItem(ResizableElement child)
    {
        super.insertItem(child);
        // a child without a query reads from the page row set
        Object attr = child.model.getAttribute("sql");
        // Null or empty counts as no query; a child with any sql text keeps it.
        if (attr == null || attr.toString().length() == 0) 
        {
            child.model.setAttribute("sql",
                    new StringBuffer("select * from ").append(FileDialogs.buildAttrExpr(app, model.name, "pageRowSet", false)).toString());
        }
    }
}
