/*
 * Returns the row set that the current document state holds for a named object, or an empty row
 * set when no state exists.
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

public class FuncDocSet extends Function
{

    public FuncDocSet()
    {
        minParam = 1;
        maxParam = 2;
        defParams.add(new DefParam("obj", 12));
        defParams.add(new DefParam("qry", 12));
    }

    protected Object calculate(HashMap argVals)
        throws HgException
    {
        DocData state;
        state = QueryConfig.currentState(conn, blkExp);
        // obj is required. qry is read as a boolean that defaults to false and is passed on to
        // getRowSet.
        if(state == null)
            return new RowSet();
        else
            return state.getRowSet(conn, MapUtil.getString(argVals, "obj", ""), MapUtil.getBoolean(argVals, "qry", false));
    }
}
