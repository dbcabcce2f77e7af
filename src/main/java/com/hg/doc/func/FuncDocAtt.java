/*
 * Exposes one attribute of a named object in the document state for the current connection and
 * block as a query function, and yields an empty string when no state is bound.
 */
package com.hg.doc.func;

import com.app.doc.DocData;
import com.app.doc.QueryConfig;
import com.hg.sql.DefParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocAtt extends Function
{

    public FuncDocAtt()
    {
        minParam = 1;
        maxParam = 3;
        defParams.add(new DefParam("obj", 12));
        defParams.add(new DefParam("att", 12));
        defParams.add(new DefParam("def", 12));
    }

    /**
     * obj is required. A missing att reads the "text" attribute, and a missing def falls back to
     * an empty string.
     */
    protected Object calculate(HashMap argVals)
        throws HgException
    {
        DocData state;
        state = QueryConfig.currentState(conn, blkExp);
        if(state == null)
            return "";
        else
            return state.lookup(MapUtil.getString(argVals, "obj", ""), MapUtil.getString(argVals, "att", "text"), MapUtil.getString(argVals, "def", ""));
    }
}
