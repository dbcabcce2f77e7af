/*
 * Looks up a value for a named object through the current document state, which also receives the
 * connection, and returns an empty string when no state exists.
 */
package com.hg.doc.func;

import com.app.doc.DocData;
import com.app.doc.QueryConfig;
import com.hg.sql.DefParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocVal extends Function
{

    public FuncDocVal()
    {
        minParam = 0;
        maxParam = 3;
        defParams.add(new DefParam("obj", 12));
        defParams.add(new DefParam("val", 12));
        defParams.add(new DefParam("def", 12));
    }

    protected Object calculate(HashMap argVals)
        throws HgException
    {
        DocData state;
        state = QueryConfig.currentState(conn, blkExp);
        // All three arguments are optional and default to empty strings, so a call with none still
        // reaches lookupValue.
        if(state == null)
            return "";
        else
            return state.lookupValue(conn, MapUtil.getString(argVals, "obj", ""), MapUtil.getString(argVals, "val", ""), MapUtil.getString(argVals, "def", ""));
    }
}
