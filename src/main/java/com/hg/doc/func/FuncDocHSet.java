/*
 * Lists the children of one node in the document context's heading outline as a two-column row
 * set: each child's trimmed heading text (TXT) and its comma-separated one-based position path
 * (INX). The context's heading list of zero-based positions both locates the node and forms the
 * path prefix.
 */
package com.hg.doc.func;

import com.app.doc.DocContext;
import com.app.doc.OutlineNode;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.func.Function;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FuncDocHSet extends Function
{

    public FuncDocHSet()
    {
        minParam = 0;
        maxParam = 0;
    }

    protected Object calculate(HashMap argVals)
        throws HgException
    {
        List headings;
        List fields;
        RowSet rs;
        fields = new ArrayList();
        fields.add(new Field("TXT"));
        fields.add(new Field("INX"));
        rs = new RowSet(fields);
        headings = DocContext.getContext(conn).getHeadings();
        // With no outline, the row set is empty but still has both columns.
        if(headings == null)
            return rs;
        StringBuffer stripped;
        OutlineNode p;
        int i;
        List heads = DocContext.getContext(conn).getHeadingList();
        stripped = new StringBuffer();
        int headingPosition[] = new int[heads.size()];
        // An empty position list keeps the top-level headings, so their paths are just "1", "2"
        // and so on.
        if(headingPosition.length > 0)
        {
            for(i = 0; i < heads.size(); i++)
            {
                headingPosition[i] = ((Integer)heads.get(i)).intValue();
                if(i > 0)
                    stripped.append(",");
                stripped.append(headingPosition[i] + 1);
            }

            if(stripped.length() > 0)
                stripped.append(",");
            // Example: positions [0, 2] give the prefix "1,3," and the node reached through them;
            // its children get the paths "1,3,1" and "1,3,2".
            p = OutlineNode.findNode(headings, headingPosition);
            headings = p.children;
        }
        for(i = 0; i < headings.size(); i++)
        {
            Row nRow = rs.add(i);
            nRow.set(0, ((OutlineNode)headings.get(i)).heading.toString().trim());
            nRow.set(1, (new StringBuffer(String.valueOf(stripped.toString()))).append(i + 1).toString());
        }

        return rs;
    }
}
