/*
 * Selects the rows that match one XPath from the current document's data, yielding an empty row
 * set when no document state is bound.
 */
package com.hg.doc.func;

import com.app.doc.DocData;
import com.app.doc.QueryConfig;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocXSet extends Function
{

    public FuncDocXSet()
    {
        minParam = 1;
        maxParam = 1;
        // The single xpath argument is required and is used as given, with no resolution against
        // the current row.
        defParams.add(new DefParam("xpath", 12));
    }

    protected Object calculate(HashMap argVals)
        throws HgException
    {
        DocData doc;
        doc = QueryConfig.currentState(conn, blkExp);
        if(doc == null)
            return new RowSet();
        else
            return doc.selectRows(MapUtil.getString(argVals, "xpath", ""));
    }
}
